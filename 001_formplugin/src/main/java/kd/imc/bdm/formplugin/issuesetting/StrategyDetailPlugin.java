/*
 * Backs the form that creates or edits a "bdm_drawer_strategy" record, which holds the drawer,
 * payee and reviewer rules for a set of organisations at a given priority. When the form opens,
 * afterCreateNewData either loads the record named by the "id" custom parameter and marks edit
 * mode in the page cache, or fills in a generated number and the current user. beforeBindData
 * configures the filter grid, and afterBindData restores any filter that editStrategy stored
 * through SchemeHelper. On save, each field is validated and copied onto the strategy, conflicts
 * are rejected, the organisation rows are rebuilt and the record is saved, all while holding a
 * distributed lock.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.DrawerStrategyEnum;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.enums.ReviewerStrategyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;

public class StrategyDetailPlugin extends AbstractFormPlugin {

    /**
     * Model field keys shared by save, which reads them, and editStrategy, which writes them back
     * when a record is loaded.
     */
    private String KEY_NAME = "name";
    private String KEY_NUMBER = "number";
    private String KEY_CREATOR = "creator";
    private String KEY_ORGS = "orgs";
    private String KEY_PRIORITY = "priority";

    private String KEY_DRAWERSTRATEGY = "drawerstrategy";

    private String KEY_APPOINTDRAWER = "appointdrawer";

    private String KEY_DRAWER_EDIT = "draweredit";

    private String KEY_PAYEE = "payee";

    private String KEY_APPOINTPAYEE = "appointpayee";

    private String KEY_PAYEE_EDIT = "payeeedit";

    private String KEY_REVIEWER = "reviewer";

    private String KEY_APPOINTREVIEWER = "appointreviewer";

    private String KEY_REVIEWER_EDIT = "revieweredit";

    private static final Log LOGGER = LogFactory.getLog(StrategyDetailPlugin.class);

    /**
     * Serves as both the page-cache key and its value; the key being present means the form was
     * opened for an existing record, which decides which permission save checks.
     */
    private static final String EDIT = "EDIT";


    @Override
    public void registerListener(EventObject e) {
        // Only clicks on the "toolbarap" toolbar reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The grid is set up over the fields of "sim_original_bill" before binding, so
        // afterBindData can put a saved condition onto an already configured grid.
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any item key other than save or exit is ignored.
        switch (itemKey) {
            case "save":     //保存
                save();
                break;
            case "exit":     //退出
                this.getView().close();
                break;
            default:
                break;
        }
    }
    private void save() {

        // Edit mode checks the edit permission and new mode checks the new permission, both on the
        // same entity.
        if (StringUtils.isNotBlank(this.getPageCache().get(EDIT))) {
            PermissionHelper.checkPermission("bdm", "bdm_drawer_strategy", ImcPermItemEnum.ITEM_EDIT);
        } else {
            PermissionHelper.checkPermission("bdm", "bdm_drawer_strategy", ImcPermItemEnum.ITEM_NEW);
        }
            // 获得锁
        String lockKey = "DrawerStrategy";
        // One lock for all strategies, since the number and priority checks span every
        // organisation, so concurrent saves run one at a time. The wait is up to 10000 ms; on
        // timeout the user gets a retry message.
        try (DLock lock = DLock.create(lockKey)) {
            // If the lock is not obtained within 10 s, the else branch throws a KDBizException,
            // which the handler below shows as a tip.
            if (lock.tryLock(10000)) {
                Object number = this.getModel().getValue(KEY_NUMBER);
                DynamicObject strategy;
                Object pk = this.getModel().getValue("pk");
                // The model's "pk" holds 0 until the first save, when it is set to the saved id. A
                // second save from the same form therefore loads and updates that record instead
                // of inserting another one.
                if (!"0".equalsIgnoreCase(String.valueOf(pk))) {
                    strategy = BusinessDataServiceHelper.loadSingle(pk, "bdm_drawer_strategy");
                } else {
                    strategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
                    strategy.set("creator", RequestContext.get().getUserId());
                    strategy.set("createtime", new Date());
                }
                Object name = this.getModel().getValue(KEY_NAME);
                checkEmpty(name, "策略名称");
                strategy.set("name", name);
                strategy.set("number", number);

                //校验\保存方案编码判重
                QFilter filter = new QFilter("number", "=", number);
                // The duplicate-number check runs only for new records; an existing record's
                // number field is disabled, so it cannot change.
                if ("0".equalsIgnoreCase(String.valueOf(pk)) && QueryServiceHelper.exists("bdm_drawer_strategy", filter.toArray())) {
                    throw new KDBizException("当前方案编码已存在。");
                }
                HashMap<Object, Object> orgMap = new HashMap<>();
                // dealOrgs validates the selection and also fills orgMap, keyed by organisation
                // pk, which checkOrgsRepeatPriority uses later.
                DynamicObjectCollection itemsNew = dealOrgs(orgMap);
                Object priority = this.getModel().getValue(KEY_PRIORITY);
                checkEmpty(priority, "优先级");
                strategy.set("priority", priority);

                Object drawerStrategy = this.getModel().getValue(KEY_DRAWERSTRATEGY);
                dealDrawer(strategy, drawerStrategy);

                Object payee = this.getModel().getValue(KEY_PAYEE);
                dealPayee(strategy, payee);

                Object reviewer = this.getModel().getValue(KEY_REVIEWER);
                dealReviewer(strategy, reviewer);

                dealFilter(strategy);

                // Joins the three codes with commas. For example, codes 1, 2 and 3 give "1,2,3",
                // and editStrategy reads them back from characters 0, 2 and 4 of that
                // five-character string.
                String strategyStr = String.format("%s,%s,%s", drawerStrategy, payee, reviewer);
                strategy.set("drawerstrategy", strategyStr);
                //校验适用组织不能重复
                checkOrgsRepeatPriority(number, orgMap, priority);
                //编辑之前先删除所有子表信息
                Object pkValue = strategy.getPkValue();
                // For an existing record, the child rows currently stored are reloaded and deleted
                // by pk, so only the rows built below remain after the save.
                if (pkValue != null && !Objects.equals(pkValue, 0L)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "bdm_drawer_strategy");
                    DynamicObjectCollection collection = obj.getDynamicObjectCollection("item");
                    DeleteServiceHelper.delete(collection.getDynamicObjectType(), collection.stream().map(DataEntityBase::getPkValue).toArray());
                }
                //重新设置组织
                final DynamicObjectCollection dynamicObjectCollection = strategy.getDynamicObjectCollection("item");
                // Clears the in-memory rows so the saved organisations come only from the current
                // form selection.
                dynamicObjectCollection.clear();
                for (DynamicObject object : itemsNew) {
                    DynamicObject item = dynamicObjectCollection.addNew();
                    // Each row of the multi-select field wraps the organisation under
                    // "fbasedataid"; only its pk is stored in the row's useorg.
                    final DynamicObject sysOrg = object.getDynamicObject("fbasedataid");
                    item.set("useorg", sysOrg.getPkValue());
                }

                //保存单据
                DynamicObject result = (DynamicObject) ImcSaveServiceHelper.save(strategy);
                this.getModel().setValue("pk", result.getPkValue());
                this.getView().showSuccessNotification("保存成功", 3000);
            } else {
                throw new KDBizException("保存失败，请稍后再试");
            }
        }catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage(), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
        } catch (MsgException e) {
            getView().showErrorNotification(e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("strategySaveError:" +e.getMessage(), e);
            this.getView().showErrorNotification("保存策略失败，请稍后再试");
        }

    }

    private void checkOrgsRepeatPriority(Object number, HashMap<Object, Object> orgMap, Object priority) {
        // Excluding the strategy's own number keeps an edited record from conflicting with itself.
        // The parseInt relies on save having already validated the priority.
        QFilter allFilter = new QFilter("priority", "=", Integer.parseInt(String.valueOf(priority))).and("number", "!=", number);
        // Loads all properties so each strategy's "item" rows and their useorg values are
        // available.
        DynamicObject[] samePriorityStrategies = BusinessDataServiceHelper.load("bdm_drawer_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_drawer_strategy", true), allFilter.toArray());
        for (DynamicObject object : samePriorityStrategies) {
            DynamicObjectCollection items = object.getDynamicObjectCollection("item");
            for (DynamicObject item : items) {
                DynamicObject org = item.getDynamicObject("useorg");
                if (null == org) {
                    continue;
                }
                Object orgPk = org.getPkValue();
                //添加的组织出现了重复的
                if (orgMap.containsKey(orgPk)) {
                    throw new MsgException("组织" + ((DynamicObject) orgMap.get(orgPk)).getString("name") + "已经存在优先级为" + priority + "的开票人策略");
                }
            }
        }
    }

    private void dealFilter(DynamicObject strategy) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        //获得FilterGrid维护的条件信息
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // An empty grid stores "" in filter_tag, so editStrategy later reads it as blank and
        // afterBindData sets no condition.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {//如果进行了条件编辑
            String filterStr = SerializationUtils.toJsonString(filterCondition); //FilterCondition转为json字符串
            // The built filter is not kept; building it only checks that the condition fits the
            // grid's entity, and any exception goes to save's handlers.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber()), filterCondition);
            builder.buildFilter();
            //校验创建的过滤条件
            strategy.set("filter_tag", filterStr);
        } else {
            strategy.set("filter_tag", "");
        }
    }

    private void dealReviewer(DynamicObject strategy, Object reviewer) {
        checkEmpty(reviewer, "复核人");
        // There are three modes. An appointed person stores both the id and the name. Manual entry
        // stores only the text, limited to 20 by GBKUtils. Any other code clears both the id and
        // the text.
        if (ReviewerStrategyEnum.APPOINT_REVIEWER.getCode().equals(reviewer)) {
            Object appointReviewer = this.getModel().getValue(KEY_APPOINTREVIEWER);
            checkEmpty(appointReviewer, "指定复核人");
            strategy.set("reviewerid", appointReviewer);
            // The appointed value is a DynamicObject; its name is copied into the text field so
            // that "reviewer" holds a display name in every mode.
            appointReviewer = ((DynamicObject) appointReviewer).getString("name");
            strategy.set("reviewer", appointReviewer);
        } else if (ReviewerStrategyEnum.PERSON_EDIT.getCode().equals(reviewer)) {
            Object reviewerEdit = this.getModel().getValue(KEY_REVIEWER_EDIT);
            checkEmpty(reviewerEdit, "手工录入复核人");
            GBKUtils.checkLength(reviewerEdit.toString(), "手工录入复核人", 20);
            strategy.set("reviewer", reviewerEdit);
        } else {
            strategy.set("reviewerid", 0);
            strategy.set("reviewer", "");
        }
    }

    private void dealPayee(DynamicObject strategy, Object payee) {
        checkEmpty(payee, "收款人");
        // Uses the same three-mode pattern as dealReviewer, writing the payeeid and payee fields,
        // with a manual-entry limit of 20.
        if (PayeeStrategyEnum.APPOINT_PAYEE.getCode().equals(payee)) {
            Object appointPayee = this.getModel().getValue(KEY_APPOINTPAYEE);
            checkEmpty(appointPayee, "指定收款人");
            strategy.set("payeeid", appointPayee);
            appointPayee = ((DynamicObject) appointPayee).getString("name");
            strategy.set("payee", appointPayee);
        } else if (PayeeStrategyEnum.PERSON_EDIT.getCode().equals(payee)) {
            Object payeeEdit = this.getModel().getValue(KEY_PAYEE_EDIT);
            checkEmpty(payeeEdit, "手工录入收款人");
            GBKUtils.checkLength(payeeEdit.toString(), "手工录入收款人", 20);
            strategy.set("payee", payeeEdit);
        } else {
            strategy.set("payeeid", 0);
            strategy.set("payee", "");
        }
    }

    private void dealDrawer(DynamicObject strategy, Object drawerStrategy) {
        checkEmpty(drawerStrategy, "开票人");
        // Uses the same three-mode pattern as dealReviewer, but the id field is "DRAWERID" and the
        // manual-entry limit is 50 instead of 20.
        if (DrawerStrategyEnum.APPOINT_DRAWER.getCode().equals(drawerStrategy)) {
            Object appointDrawer = this.getModel().getValue(KEY_APPOINTDRAWER);
            checkEmpty(appointDrawer, "指定开票人");
            strategy.set("DRAWERID", appointDrawer);
            appointDrawer = ((DynamicObject) appointDrawer).getString("name");
            strategy.set("drawer", appointDrawer);
        } else if (DrawerStrategyEnum.PERSON_EDIT.getCode().equals(drawerStrategy)) {
            Object drawerEdit = this.getModel().getValue(KEY_DRAWER_EDIT);
            checkEmpty(drawerEdit, "手工录入开票人");
            GBKUtils.checkLength(drawerEdit.toString(), "手工录入开票人", 50);
            strategy.set("drawer", drawerEdit);
        } else {
            strategy.set("DRAWERID", 0);
            strategy.set("drawer", "");
        }
    }

    private DynamicObjectCollection dealOrgs(HashMap<Object, Object> orgMap) {
        Object orgs = this.getModel().getValue(KEY_ORGS);
        checkEmpty(orgs, "适用组织");
        // The cast follows checkEmpty, which rejects a null value or an empty multi-select
        // collection.
        DynamicObjectCollection orgCollections = (DynamicObjectCollection) orgs;
        for (DynamicObject org : orgCollections) {
            final DynamicObject sysOrg = org.getDynamicObject("fbasedataid");
            orgMap.put(sysOrg.getPkValue(), sysOrg);
        }
        return orgCollections;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The caller passes "id" only when opening an existing strategy; its absence means new
        // mode.
        Object id = parameter.getCustomParams().get("id");
        if (null != id) {
            this.getView().getPageCache().put(EDIT, EDIT);
            editStrategy(id);
        }  else {
            this.newStrategy();
        }
    }
    private void editStrategy(Object id) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(id, "bdm_drawer_strategy");
        this.getModel().setValue(KEY_NUMBER, strategy.get(KEY_NUMBER));
        this.getModel().setValue(KEY_NAME, strategy.get(KEY_NAME));
        this.getModel().setValue(KEY_CREATOR, strategy.get(KEY_CREATOR));
        // Number and creator can never be edited, in either mode, which is why save checks number
        // duplicates only for new records.
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER, KEY_CREATOR);
        DynamicObjectCollection collection = strategy.getDynamicObjectCollection("item");
        // Copies each row's organisation into a plain collection so it can be set as the
        // multi-select field's value.
        DynamicObjectCollection orgCollection = new DynamicObjectCollection();
        int rowIndex = 0;
        for (DynamicObject object : collection) {
            orgCollection.add(rowIndex++, object.getDynamicObject("useorg"));
        }
        this.getModel().setValue(KEY_ORGS, orgCollection);
        this.getModel().setValue(KEY_PRIORITY, strategy.get(KEY_PRIORITY));
        this.getModel().setValue("pk", strategy.getPkValue());
        String strategyStr = strategy.getString("drawerstrategy");
        // The codes are unpacked only when the stored string has exactly the five characters save
        // writes; otherwise the drawer, payee and reviewer fields stay blank.
        if (strategyStr.length() == 5) {
            this.getModel().setValue(KEY_DRAWERSTRATEGY, new String(new char[]{strategyStr.charAt(0)}));
            this.getModel().setValue(KEY_APPOINTDRAWER, strategy.get("DRAWERID"));
            this.getModel().setValue(KEY_DRAWER_EDIT, strategy.getString("drawer"));
            this.getModel().setValue(KEY_PAYEE, new String(new char[]{strategyStr.charAt(2)}));
            this.getModel().setValue(KEY_APPOINTPAYEE, strategy.get("payeeid"));
            this.getModel().setValue(KEY_PAYEE_EDIT, strategy.getString( "payee"));
            this.getModel().setValue(KEY_REVIEWER, new String(new char[]{strategyStr.charAt(4)}));
            this.getModel().setValue(KEY_APPOINTREVIEWER, strategy.get("reviewerid"));
            this.getModel().setValue(KEY_REVIEWER_EDIT, strategy.getString("reviewer"));
        }
        //设置FilterGrid的初始条件信息
        String filter = strategy.getString("filter_tag");
        // Stores the filter JSON through SchemeHelper so afterBindData can read it back with
        // getLocal and apply it to the grid.
        SchemeHelper.setLocal(filter);

    }
    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = null;
        String filterStr = SchemeHelper.getLocal();
        // A blank stored value leaves the grid without a condition.
        if (StringUtils.isNotBlank(filterStr)) {
            filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }
    private void newStrategy() {
        if (StringUtils.isBlank(this.getModel().getValue(KEY_NUMBER))) {
            // The generated number is "No" followed by a 14-digit timestamp, and it is kept only
            // when the field is still blank.
            String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            String number = "No" + format;
            this.getModel().setValue(KEY_NUMBER, number);
        }
        if (StringUtils.isBlank(this.getModel().getValue(KEY_CREATOR))) {
            this.getModel().setValue(KEY_CREATOR, RequestContext.get().getUserId());
        }
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER, KEY_CREATOR);
    }

    /**
     * The checks run in order. First a blank string fails, then any Integer outside 0 to 9 fails
     * with the priority message whatever name is passed (for example, 10 or -1). Then null fails,
     * and finally an empty multi-select collection fails.
     */
    private void checkEmpty(Object value, String name) {
        if (value instanceof String && StringUtils.isBlank(value)) {
            throw new KDBizException(String.format("%s必填", name));
        }
        // This check applies to every Integer value, so in practice it only bounds the priority.
        if (value instanceof Integer && ((Integer) value < 0 || (Integer) value >= 10)) {
            throw new KDBizException("优先级必须为0到9之间的整数");
        }
        if (null == value) {
            throw new KDBizException(name + "必填");
        }

        if (value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
            throw new KDBizException(name + "必填");
        }
    }
}
