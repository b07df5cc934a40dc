/*
 * Creates or edits a bdm_scheme_setting record that ties a filter over sim_original_bill to a
 * split rule, a merge rule and a priority. The "id" custom parameter decides the mode throughout.
 * With an id, afterCreateNewData loads that record and stashes its filter JSON through
 * SchemeHelper.setLocal; without one, a fresh CH_ code is generated. beforeBindData points the
 * grid at sim_original_bill, and afterBindData then drops entry columns and restores the stashed
 * filter. The save button validates fields, checks permissions and the per-org limit, writes the
 * record, logs edits and returns "success" to the opening list.
 */
package kd.imc.bdm.formplugin.split;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcLogHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;

public class SchemeSettingPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Listening on the whole toolbar lets itemClick receive btn_save. Both lookups are routed
        // to this plugin, and the event type decides which beforeF7Select overload runs.
        this.addItemClickListeners(new String[] { "toolbarap" });
        // 基础资料
        BasedataEdit basedataEdit = this.getView().getControl("mergerule");
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        basedataEdit.addBeforeF7SelectListener(this);
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        filterGrid.setEntityNumber("sim_original_bill");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // This runs in both modes, before an edited record's splitrulecode is set into the
        // splitrule field.
        SplitRuleHelper.bindSplitRuleByOrg(this, "splitrule");
        // 获取打开页面时传入的参数, 用于展示数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The page is treated as edit when an id is passed. The id param must then parse as a
        // long, or this throws.
        if (customParams != null && customParams.get("id") != null) {
            long id = Long.parseLong(customParams.get("id") + "");
            // The code is locked when editing, and save checks code uniqueness only for new
            // schemes.
            this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
            // 当id为1000000的时候，是默认方案不允许修改
            if (id == 1000000L) {
                // The data-source combo is refilled with a single "全部来源" item valued "-1", and the
                // form turns read-only with no save button.
                Map<String, String> sourceComboMap = new HashMap<String, String>();
                sourceComboMap.put("全部来源", "-1");
                ComboEdit sourceCombo = getControl("datasource");
                ComboEditUtil.fillComboEdit(sourceCombo, sourceComboMap, true);
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(false, new String[] { "btn_save" });
            }
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bdm_scheme_setting",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_scheme_setting"), filter.toArray());
            // Matching properties are copied first. The calls below then overwrite the fields
            // whose form value differs from storage, for example status "0" becomes a checked
            // statusbox.
            ModelUtil.setModelValueFromDynamicObject(scheme, this);
            this.getModel().setValue("statusbox", scheme.getString("status").equals("0"));
            this.getModel().setValue("splitrule", scheme.get("splitrulecode"));
            // priority2 is stored as an int but shown as text. save() refuses non-integer input
            // and parses it back with Integer.parseInt.
            this.getModel().setValue("priority", scheme.get("priority2") + "");
            // afterBindData reads this back with getLocal and applies it to the grid, which is how
            // an edited scheme shows its stored conditions.
            SchemeHelper.setLocal(scheme.getString("filter_tag"));
        } else {
            // New schemes receive the next CH_ code from getID, and save still checks it for
            // uniqueness within the org.
            this.getModel().setValue("number", getID());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        Iterator<Map<String, Object>> iterator = fieldColumns.iterator();
        // Columns from the sim_original_bill_item entry are removed, while columns whose
        // entryEntity is anything else stay selectable.
        while (iterator.hasNext()) {
            Map<String, Object> fieldColumn = iterator.next();
            String entryEntity = (String) fieldColumn.get("entryEntity");
            if ("sim_original_bill_item".equals(entryEntity)) {
                iterator.remove();
            }
        }
        filterGrid.setFilterColumns(fieldColumns);
        String filterStr = SchemeHelper.getLocal();
        // When nothing was stashed, the grid keeps its empty state.
        if (StringUtils.isNotBlank(filterStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,
                    FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_save".equals(evt.getItemKey())) {
            save();
        }
    }

    private void save() {
        // The id parameter separates edit (flag -1) from new (flag 1). The flag later decides
        // whether org is written, so an edited scheme keeps its original org.
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        int flag;
        if (id != null) {
            // orgId stays 0 for the default scheme or when no record is found, and the modify
            // permission is then checked against org 0.
            long orgId = 0;
            // 默认方案不查询所属组织
            if (!(id.toString().equals("1000000"))) {
                String.valueOf(RequestContext.get().getOrgId());
                QFilter filter = new QFilter("id", "=", id);
                DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingle("bdm_scheme_setting", "org", new QFilter[] { filter });
                if (dynamicObject != null) {
                    orgId = dynamicObject.getDynamicObject("org").getLong("id");
                }
            }
            PermissionHelper.checkPermission("bdm", "bdm_scheme_setting", orgId,
                    ImcPermItemEnum.ITEM_MODIFY);
            flag = -1;
        } else {
            PermissionHelper.checkPermission("bdm", "bdm_scheme_setting", ImcPermItemEnum.ITEM_NEW);
            flag = 1;
        }

        // From here orgId is the current org, not the record's org. It is used for the code
        // filter, the count limit, the org of a new scheme and the split-rule name lookup.
        long orgId = RequestContext.get().getOrgId();
        // 方案编码
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification("请按要求填写\"方案编码\"。方案编码不能为空。", 2000);
            return;
        }
        // This number-and-org filter is used only by the uniqueness check for a new scheme further
        // down.
        QFilter filter = new QFilter("number", "=", number);
        filter.and("org", "=", orgId);
        // 方案名称
        String name = (String) this.getModel().getValue("name");
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification("请按要求填写\"方案名称\"。方案名称不能为空。", 2000);
            return;
        }
        // GBK length counts a Chinese character as two, so at most ten Chinese characters or
        // twenty ASCII characters fit.
        if (GBKUtils.getGBKLength(name) > 20) {
            this.getView().showTipNotification("请按要求填写\"方案名称\"。方案名称长度不能超过20（一个汉字两个字符长度）。", 2000);
            return;
        }

        // 拆分规则
        String splitRuleCode = (String) this.getModel().getValue("splitrule");
        if (StringUtils.isBlank(splitRuleCode)) {
            this.getView().showTipNotification("请按要求填写\"拆分规则\"。请选择拆分规则。", 2000);
            return;
        }

        Object mergerule = this.getModel().getValue("mergerule");
        // mergerule holds an object value, so the Object overload of isBlank is used.
        if (StringUtils.isBlank(mergerule)) {
            this.getView().showTipNotification("请按要求填写\"合并规则\"。请选择合并规则。", 2000);
            return;
        }

        String priority = (String) this.getModel().getValue("priority");
        if (StringUtils.isBlank(priority)) {
            this.getView().showTipNotification("请按要求填写\"优先级\"。优先级不能为空。", 2000);
            return;
        }
        // An optional sign plus at most nine digits always fits in an int, so the later
        // Integer.parseInt cannot overflow. For example "+12" and "-5" pass, while "1.5" and
        // "1234567890" are refused.
        if (!priority.matches("[+-]?\\d{1,9}")) {
            this.getView().showTipNotification("请按要求填写\"优先级\"。优先级须为整数。", 2000);
            return;
        }

        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // A scheme is saved only with at least one filter row; otherwise control falls through to
        // the tip at the end.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            String filterStr = SerializationUtils.toJsonString(filterCondition);
            // Only the JSON string goes into filter_tag. The builder is run against the grid
            // entity's metadata, and its output is not kept.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber()),
                    filterCondition);
            builder.buildFilter();

            DynamicObject scheme;
            if (id != null) {
                // An edit writes the form's values into the record loaded from cache and stamps
                // modifier and modifydate.
                scheme = BusinessDataServiceHelper.loadSingleFromCache(id, "bdm_scheme_setting");
                ModelUtil.getModelValue2DynamicObject(scheme, this);
                scheme.set("modifier", RequestContext.get().getUserId());
                scheme.set("modifydate", new Date());

            } else {
                // 同组织下方案编码唯一性校验
                if (QueryServiceHelper.exists("bdm_scheme_setting", filter.toArray())) {
                    this.getView().showTipNotification("当前方案编码已存在。", 2000);
                    return;
                }
                // The ten-per-org limit is checked again at save time, because the list's check
                // ran before the form opened.
                filter = new QFilter("org", "=", orgId);
                DynamicObjectCollection list =
                        QueryServiceHelper.query("bdm_scheme_setting", "id", filter.toArray());
                if (list.size() >= 10) {
                    this.getView().showTipNotification("最多允许10个自定义方案。", 2000);
                    return;
                }

                scheme = ModelUtil.getModelValue2DynamicObject("bdm_scheme_setting", this);
                scheme.set("creater", RequestContext.get().getUserId());
                scheme.set("createdate", new Date());
            }

            scheme.set("filter_tag", filterStr);
            // A checked statusbox is stored as "0" and an unchecked one as "1", matching how
            // afterCreateNewData reads it.
            scheme.set("status", ((Boolean) this.getModel().getValue("statusbox")) ? "0" : "1");
            if (flag == 1) {
                scheme.set("org", orgId);
            }
            scheme.set("splitrulecode", splitRuleCode);
            // The rule is looked up by current org and code, and its name is copied so the record
            // holds both code and name.
            scheme.set("splitrulename", SplitRuleHelper.getRuleByCode(orgId, splitRuleCode).get("name"));
            scheme.set("priority2", Integer.parseInt(priority));
            scheme.set("mergerule", this.getModel().getValue("mergerule"));

            if (id != null) {
                // The stored version is reloaded so the log can compare it with the edited object.
                // The log is written before the save overwrites it.
                DynamicObject source = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bdm_scheme_setting");
                String desc = String.format("组织[%s]，编码[%s]修改：[%s]", source.getDynamicObject("org").get("name"),
                        source.getString("number"), ImcLogHelper.compareDynamic(source, scheme));

                ImcLogHelper.addLog("bdm", "bdm_scheme_setting", "修改方案配置", desc);
            }

            SaveServiceHelper.save(new DynamicObject[] { scheme });
            // "success" is the exact value SchemeSettingListPlugin.closedCallBack checks before
            // showing its notice and reloading.
            this.getView().returnDataToParent("success");
            this.getView().close();
            return;
        }
        this.getView().showTipNotification("请按要求填写\"匹配条件\"。至少设置一条过滤条件。", 2000);
    }

    private String getID() {
        long orgId = RequestContext.get().getOrgId();
        QFilter filter = new QFilter("org", "=", orgId);
        // 方案编码固定以CH_开头
        filter.and("number", "like", "CH_%");
        // The highest digits after "CH_" are incremented, e.g. "CH_07" gives "CH_08". Codes typed
        // with other characters after "CH_" are skipped.
        DynamicObjectCollection list = QueryServiceHelper.query("bdm_scheme_setting", "number", filter.toArray(),
                "number");
        // In LIKE the underscore matches any one character, so the regex does the exact check.
        // Starting at 1 means an org with no matching code gets CH_02. Padding is at least two
        // digits, so CH_09 gives CH_10 and CH_99 gives CH_100.
        int number = 1;
        for (DynamicObject row : list) {
            String numberStr = row.getString("number");
            if (numberStr.matches("CH_\\d{1,9}")) {
                number = Math.max(number, Integer.parseInt(numberStr.substring(3)));
            }
        }
        return String.format("CH_%02d", number + 1);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only mergerule gets a filter; for any other control an empty list is set.
        if ("mergerule".equals(key)) {
            list.add(ImcBaseDataHelper.getMergeRuleFilter(RequestContext.get().getOrgId()));
        }
        evt.setCustomQFilters(list);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Filter-grid lookups on operators and merge-rule strategies get filters built from the
        // current org id, and other referenced entities are left unfiltered.
        if ("bdm_operator_info".equals(event.getRefEntityId())) {
            event.addCustomQFilter(ImcBaseDataHelper.getOperatorFilter(RequestContext.get().getOrgId()));
        } else if ("bdm_merge_rule_strategy".equals(event.getRefEntityId())) {
            event.addCustomQFilter(ImcBaseDataHelper.getMergeRuleFilter(RequestContext.get().getOrgId()));
        }
    }

}
