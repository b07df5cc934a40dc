// Stand-in for the host platform's form view: records what the plug-ins do (notifications,
// messages, confirms, forms shown, urls opened, visible and enabled keys, data returned to the
// parent, closing) so that a test or the example can read it.
package stub.host;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormView implements IListView {

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final FormView parent;
    private final String pageId;
    private final FormModel model = new FormModel(this);
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> listeners = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormView> formsShown = new ArrayList<>();
    private final List<FormShowParameter> parametersShown = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private List<DynamicObject> listRows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection currentRow = new ListSelectedRowCollection();

    FormView(FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.parameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString();
        this.meta = meta;
        this.parent = parent;
        this.status = parameter.getStatus();
    }

    JSONObject meta() {
        return meta;
    }

    /** The entity of the form's data: the metadata's "entity", else the form id. */
    String entityName() {
        return meta.getString("entity") == null ? parameter.getFormId() : meta.getString("entity");
    }

    FormModel model() {
        return model;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void listen(String event, AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            listeners.computeIfAbsent(event + ":" + key, k -> new ArrayList<>()).add(plugin);
        }
    }

    List<AbstractFormPlugin> listeners(String event, String key) {
        return listeners.getOrDefault(event + ":" + key, new ArrayList<>());
    }

    /** What was shown, in order: "tip:", "error:", "success:", "message:", "confirm:", "loading:" and the text. */
    public List<String> shown() {
        return shown;
    }

    /** The last thing shown, or null. */
    public String lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The forms the plug-ins opened (each opened with its plug-ins when the schema knows it). */
    public List<FormView> formsShown() {
        return formsShown;
    }

    public List<FormShowParameter> parametersShown() {
        return parametersShown;
    }

    public List<String> urls() {
        return urls;
    }

    public List<String> clientCallBacks() {
        return clientCallBacks;
    }

    public ConfirmCallBackListener confirm() {
        return confirm;
    }

    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether a key was last set visible (null: never set). */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Whether a key was last set enabled (null: never set). */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** The rows a list shows: its entity's rows under the filters its plug-ins set. */
    public List<DynamicObject> listRows() {
        return listRows;
    }

    /**
     * The user selects rows of the list by their ids; the first is the current row. A list without
     * multiple selection keeps only the last, which is then the current row.
     */
    public void select(Object... pks) {
        selectedRows.clear();
        currentRow.clear();
        for (Object pk : pks) {
            if (parameter instanceof ListShowParameter && !((ListShowParameter) parameter).isMultiSelect()) {
                selectedRows.clear();
            }
            selectedRows.add(listRow(pk));
        }
        if (pks.length > 0) {
            currentRow.add(selectedRows.get(0));
        }
    }

    /** A selected row with the bill number and status (properties billno, billstatus) the list shows. */
    private ListSelectedRow listRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject obj = Schema.hasEntity(entityName()) ? Store.load(entityName(), pk) : null;
        if (obj != null && obj.containsProperty("billno")) {
            row.setBillNo(obj.getString("billno"));
        }
        if (obj != null && obj.containsProperty("billstatus")) {
            row.setBillStatus(obj.getString("billstatus"));
        }
        return row;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return currentRow;
    }

    @Override
    public void clearSelection() {
        select();
    }

    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            event.getCustomQFilters().add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        listRows = Rows.find(entityName(), event.getCustomQFilters().toArray(new kd.bos.orm.query.QFilter[0]), null, -1);
    }

    @Override
    public String getBillFormId() {
        return entityName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject types = meta.getJSONObject("controls");
            String type = types == null ? null : types.getString(k);
            Control control = type == null ? new Control() : Host.newControl(type);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip:" + message);
    }

    /**
     * The duration is ignored: the tip is recorded as the one-argument overload records it, where
     * the host shows it for that long.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success:" + message);
    }

    /**
     * The duration is ignored here as well; only the text is recorded.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        shown.add("message:" + message);
    }

    /**
     * The message type is dropped; only the text and any non-empty detail, after a line break, are
     * recorded.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        shown.add("message:" + message + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    /**
     * Records the text and keeps the listener but never calls it, where the host calls it when the
     * user answers; a test answers through confirm(). Detail, options and type are dropped.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        shown.add("confirm:" + message);
        confirm = listener;
    }

    /**
     * Button names are ignored.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    /**
     * Unlike the host, which opens any form it is given, a form that Host.meta knows nothing of is
     * only recorded in parametersShown, with no view or plug-ins.
     */
    @Override
    public void showForm(FormShowParameter shownParameter) {
        parametersShown.add(shownParameter);
        if (Host.meta(shownParameter) != null) {
            formsShown.add(Host.open(shownParameter, this));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * The host lets a beforeClosed plug-in cancel the close; here every plug-in runs and the view
     * closes anyway, then only parent plug-ins whose class name matches the callback's get
     * closedCallBack.
     */
    @Override
    public void close() {
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin plugin : parent.plugins()) {
                if (plugin.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /**
     * Only recorded for isVisible and isEnabled; no control changes state.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return Host.operate(this, operationKey);
    }

    @Override
    public void showLoading(LocaleString message) {
        shown.add("loading:" + message);
    }

    /**
     * Does nothing: the loading entry stays in shown, where the host takes its loading mask down.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The delay is ignored and the name is only recorded; nothing here fires the callback later,
     * unlike the host, which calls it back after the given milliseconds.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    /**
     * Empty, where the host sends the changed view to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }
}
