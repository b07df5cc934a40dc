// Host driver of the stand-in: opens a form by its id with its plug-ins (as the schema's form
// metadata names them), delivers what a user does (click, item click, value change, confirm
// answer, custom event, client callback), runs operations and scheduled tasks. It prints nothing;
// the view and the store are there to read.
package stub.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.fileservice.FileServiceFactory;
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
        JSONObject meta = Schema.form(formId);
        FormShowParameter parameter = meta != null && meta.getBooleanValue("list") ? new ListShowParameter()
                : new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return open(parameter, null);
    }

    /** Opens a form as the host does: plug-ins, listeners, data created or loaded, then bound. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject meta = meta(parameter);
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
        if (meta.getBooleanValue("list")) {
            view.model().setData(new DynamicObject());
            BizDataEventArgs created = new BizDataEventArgs(view);
            view.plugins().forEach(p -> p.createNewData(created));
            view.plugins().forEach(p -> p.afterCreateNewData(event));
            view.refresh();
            bind(view);
            return view;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.model().setData(BusinessDataServiceHelper.loadSingle(pk, view.entityName()));
            bind(view);
        } else {
            createAndBind(view);
        }
        return view;
    }

    /** The form's data created as the host creates it (createNewData, a new object, afterCreateNewData), then bound. */
    private static void createAndBind(FormView view) {
        EventObject event = new EventObject(view);
        BizDataEventArgs created = new BizDataEventArgs(view);
        view.plugins().forEach(p -> p.createNewData(created));
        view.model().setData(BusinessDataServiceHelper.newDynamicObject(view.entityName()));
        view.plugins().forEach(p -> p.afterCreateNewData(event));
        bind(view);
    }

    private static void bind(FormView view) {
        EventObject event = new EventObject(view);
        view.plugins().forEach(p -> p.beforeBindData(event));
        view.plugins().forEach(p -> p.afterBindData(event));
    }

    /** The metadata of a shown form; a list shown by a list parameter is the list of its bill form id. */
    static JSONObject meta(FormShowParameter parameter) {
        JSONObject meta = Schema.form(parameter.getFormId());
        if (meta == null && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            meta = Schema.form(((ListShowParameter) parameter).getBillFormId());
        }
        return meta;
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

    /** A click on a toolbar item, delivered to the plug-ins that listen to the toolbar (and, on a list, to its list plug-ins). */
    public static void itemClick(FormView view, String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(view.getControl(toolbarKey), itemKey);
        List<AbstractFormPlugin> targets = new ArrayList<>(view.listeners("itemClick", toolbarKey));
        // a list's own toolbar reaches every list plug-in of the list
        if (view.meta().getBooleanValue("list")) {
            view.plugins().stream().filter(p -> p instanceof AbstractListPlugin && !targets.contains(p)).forEach(targets::add);
        }
        targets.forEach(p -> p.itemClick(event));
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
        CustomEventArgs event = new CustomEventArgs(view.getControl(key), eventName, eventArgs);
        view.plugins().forEach(p -> p.customEvent(event));
    }

    public static void clientCallBack(FormView view, String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(view, name);
        view.plugins().forEach(p -> p.clientCallBack(event));
    }

    /** A click on a list row's hyperlink field; the row becomes the current one. */
    public static void hyperLink(FormView view, String fieldName, Object pk) {
        view.select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(view, fieldName);
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
    }

    /**
     * An F7 selection on a reference field (row -1 for a header field): the plug-ins narrow the
     * choice, the given ids that the choice allows are set once (a multi-reference takes them as a
     * list, a reference the last) and the after event raised. Returns the ids the choice allowed, or
     * null when a plug-in cancelled it.
     */
    public static List<Object> f7(FormView view, String key, int row, Object... pks) {
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, () -> key);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            return null;
        }
        EntityType schema = view.getModel().getDataEntity().getDataEntityType().getSchema();
        EntityType.Prop prop = schema.prop(key) != null ? schema.prop(key) : schema.entryHolding(key).entryType.prop(key);
        List<Object> allowed = new ArrayList<>();
        for (DynamicObject obj : Rows.find(prop.refEntity, before.getCustomQFilters().toArray(new QFilter[0]), null, -1)) {
            allowed.add(obj.getPkValue());
        }
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (allowed.stream().anyMatch(a -> Rows.compare(a, pk) == 0)) {
                chosen.add(new ListSelectedRow(pk));
                ids.add(pk);
            }
        }
        if (!ids.isEmpty()) {
            Object value = "mulref".equals(prop.kind) ? ids : ids.get(ids.size() - 1);
            if (row < 0) {
                view.getModel().setValue(key, value);
            } else {
                view.getModel().setValue(key, value, row);
            }
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, chosen);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
        return allowed;
    }

    /**
     * An F7 selection on a header reference column of a filter grid (its field name as the grid lists
     * it, e.g. mergerule.number): the grid's listeners narrow the choice. Returns the ids offered.
     */
    public static List<Object> filterF7(FormView view, String gridKey, String fieldName) {
        FilterGrid grid = view.getControl(gridKey);
        String refEntity = Schema.entity(grid.getEntityNumber()).prop(fieldName.substring(0, fieldName.indexOf('.'))).refEntity;
        BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(grid, refEntity);
        grid.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
        List<Object> offered = new ArrayList<>();
        for (DynamicObject obj : Rows.find(refEntity, before.getCustomQFilters().toArray(new QFilter[0]), null, -1)) {
            offered.add(obj.getPkValue());
        }
        return offered;
    }

    /**
     * Runs an operation as the host does: beforeDoOperation, the entity's operation plug-ins and
     * validators from the schema ("operations"), the operation itself for the entities that passed
     * (save stores, delete removes), and afterDoOperation with the result.
     */
    public static OperationResult operate(FormView view, String operationKey) {
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
        view.plugins().forEach(p -> p.beforeDoOperation(before));
        String entity = view.entityName();
        if ("refresh".equals(operationKey) && view.meta().getBooleanValue("list")) {
            view.refresh();
        } else if ("refresh".equals(operationKey)) {
            DynamicObject stored = Store.load(entity, view.getModel().getDataEntity().getPkValue());
            if (stored != null) {
                // a form's refresh reloads its stored data and binds it again
                view.model().setData(stored);
                bind(view);
            } else {
                // a form whose data is not stored is created anew (page cache kept) and bound again
                createAndBind(view);
            }
        }
        List<DynamicObject> entities = new ArrayList<>();
        if (view.meta().getBooleanValue("list")) {
            for (ListSelectedRow row : view.getSelectedRows()) {
                entities.add(Store.load(entity, row.getPrimaryKeyValue()));
            }
        } else {
            entities.add(view.getModel().getDataEntity());
        }
        runOperation(entity, operationKey, entities, result);
        if (!result.isSuccess()) {
            result.getMessages().forEach(m -> view.showErrorNotification(m));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(view, operationKey, result);
        view.plugins().forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operation service: validators, then the operation on the entities that passed them. */
    private static void runOperation(String entity, String operationKey, List<DynamicObject> entities,
            OperationResult result) {
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        JSONObject operations = Schema.operations(entity);
        JSONArray classes = operations == null ? null : operations.getJSONArray(operationKey);
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                Object handler = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                if (handler instanceof AbstractOperationServicePlugIn) {
                    ((AbstractOperationServicePlugIn) handler).onAddValidators(validators);
                } else {
                    validators.addValidator((AbstractValidator) handler);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        List<ExtendedDataEntity> checked = new ArrayList<>();
        entities.forEach(e -> checked.add(new ExtendedDataEntity(e)));
        List<DynamicObject> passed = new ArrayList<>(entities);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(checked.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            validator.getErrors().forEach((e, messages) -> {
                passed.remove(e.getDataEntity());
                result.getMessages().addAll(messages);
            });
        }
        if (!result.getMessages().isEmpty()) {
            result.setSuccess(false);
        }
        for (DynamicObject obj : passed) {
            if ("save".equals(operationKey) || "submit".equals(operationKey)) {
                Store.save(obj);
            } else if ("delete".equals(operationKey)) {
                Store.delete(entity, obj.getPkValue());
            }
        }
    }

    /**
     * A file uploaded through an upload button: its listeners hear beforeUpload with the file's name
     * and size, the file goes into the attachment file service, then afterUpload with its url.
     */
    public static String upload(FormView view, String buttonKey, String fileName, byte[] content) {
        Button button = view.getControl(buttonKey);
        Map<String, Object> info = new HashMap<>();
        info.put("name", fileName);
        info.put("size", content.length);
        BeforeUploadEvent before = new BeforeUploadEvent(button, new ArrayList<>(List.of(info)));
        button.getUploadListeners().forEach(l -> l.beforeUpload(before));
        String url = FileServiceFactory.getAttachmentFileService()
                .upload("attachment/" + view.getPageId() + "/" + fileName, content);
        UploadEvent after = new UploadEvent(button, new Object[] {url});
        button.getUploadListeners().forEach(l -> l.afterUpload(after));
        return url;
    }

    /** The user checks (or unchecks) a tree node; the tree's check listeners hear it. */
    public static void checkNode(FormView view, String treeKey, String nodeId, boolean checked) {
        kd.bos.form.control.TreeView tree = view.getControl(treeKey);
        if (checked) {
            tree.checkNodes(List.of(nodeId));
        } else {
            tree.uncheckNode(nodeId);
        }
        kd.bos.form.control.events.TreeNodeCheckEvent event =
                new kd.bos.form.control.events.TreeNodeCheckEvent(tree, nodeId, checked);
        tree.getTreeNodeCheckListeners().forEach(l -> l.treeNodeCheck(event));
    }

    /** The user drags a tree node under another node; the tree's drag listeners hear it. */
    public static void dragNode(FormView view, String treeKey, String nodeId, String targetParentId) {
        kd.bos.form.control.TreeView tree = view.getControl(treeKey);
        kd.bos.entity.tree.TreeNode node = tree.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node.getTreeNode(targetParentId, Integer.MAX_VALUE) == null) {
            tree.getRoot().deleteChildNode(nodeId);
            tree.getRoot().getTreeNode(targetParentId, Integer.MAX_VALUE).addChild(node);
        }
        kd.bos.form.control.events.TreeNodeDragEvent event =
                new kd.bos.form.control.events.TreeNodeDragEvent(tree, nodeId, targetParentId);
        tree.getTreeNodeDragListeners().forEach(l -> l.treeNodeDragged(event));
    }

    /** The user enters text in a search box; its listeners hear it. */
    public static void search(FormView view, String searchKey, String text) {
        kd.bos.form.control.Search search = view.getControl(searchKey);
        kd.bos.form.control.events.SearchEnterEvent event = new kd.bos.form.control.events.SearchEnterEvent(search, text);
        search.getEnterListeners().forEach(l -> l.search(event));
    }

    /** Runs a scheduled task as the host's scheduler does. */
    public static void runTask(AbstractTask task, Map<String, Object> params) {
        task.execute(RequestContext.get(), params);
    }
}
