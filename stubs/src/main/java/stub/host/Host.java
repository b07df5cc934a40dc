// Host driver of the stand-in: opens a form by its id with its plug-ins (as the schema's form
// metadata names them), delivers what a user does (click, item click, value change, confirm
// answer, custom event, client callback), runs operations and scheduled tasks. It prints nothing;
// the view and the store are there to read.
package stub.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.ext.form.control.", "kd.bos.list."};

    private Host() {
    }

    public static FormView open(String formId) {
        return open(formId, null);
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return open(parameter, null);
    }

    /** Opens a form as the host does: plug-ins, listeners, data created or loaded, then bound. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = Schema.form(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("form not in schema: " + parameter.getFormId());
        }
        FormView view = new FormView(parameter, meta, parent);
        JSONArray plugins = meta.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(plugins.getString(i))
                        .getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugins().forEach(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.plugins().forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.showErrorNotification(preOpen.getCancelMessage());
            view.close();
            return view;
        }
        String entity = meta.getString("entity") == null ? parameter.getFormId() : meta.getString("entity");
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.model().setData(BusinessDataServiceHelper.loadSingle(pk, entity));
        } else {
            BizDataEventArgs created = new BizDataEventArgs(view);
            view.plugins().forEach(p -> p.createNewData(created));
            view.model().setData(created.getDataEntity() != null ? (DynamicObject) created.getDataEntity()
                    : BusinessDataServiceHelper.newDynamicObject(entity));
            view.plugins().forEach(p -> p.afterCreateNewData(event));
        }
        view.plugins().forEach(p -> p.beforeBindData(event));
        view.plugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }

    /** A click on a control, delivered to the plug-ins that listen to it. */
    public static void click(FormView view, String key) {
        EventObject event = new EventObject(view.getControl(key));
        view.listeners("click", key).forEach(p -> p.click(event));
    }

    /** A click on a toolbar item, delivered to the plug-ins that listen to the toolbar. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(view.getControl(toolbarKey), itemKey, itemKey);
        view.listeners("itemClick", toolbarKey).forEach(p -> p.itemClick(event));
    }

    /** A value typed into a field; the model fires propertyChanged. */
    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The answer to the last confirm the view showed. */
    public static void confirm(FormView view, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, view.confirm().getCallBackId(), result);
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (view.confirm().getPlugin() == null || view.confirm().getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        view.plugins().forEach(p -> p.customEvent(event));
    }

    public static void clientCallBack(FormView view, String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(view, name);
        view.plugins().forEach(p -> p.clientCallBack(event));
    }

    /** Runs an operation of the form; "save" stores the form's data. */
    public static OperationResult operate(FormView view, String operationKey) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            DynamicObject data = view.getModel().getDataEntity();
            Store.save(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }

    /** Runs a scheduled task as the host's scheduler does. */
    public static void runTask(AbstractTask task, Map<String, Object> params) {
        task.execute(RequestContext.get(), params);
    }
}
