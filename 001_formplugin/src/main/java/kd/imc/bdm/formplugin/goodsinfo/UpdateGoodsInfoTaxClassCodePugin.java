/*
 * Runs one-off data updates from a dialog, chosen by the "updatetype" field. Pressing btnok
 * dispatches to one of four routines. Merge rules and split rules get control strategy "7",
 * audited status and an org-prefixed number. Goods info items are moved to share "2" with a
 * control strategy and, where they apply, org assignments. Any other type rewrites goods info tax
 * codes. The merge, split and goods info routines finish by saving an invsm_param_configuration
 * record through updateSuccess; the merge routine does this only when it found records.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

public class UpdateGoodsInfoTaxClassCodePugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String updatetype = (String) this.getView().getFormShowParameter().getCustomParam("updatetype");
        // The caller's parameter is copied only when it is non-blank; otherwise the field keeps
        // its default value.
        if (StringUtils.isNotBlank(updatetype)) {
            this.getModel().setValue("updatetype", updatetype);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.addClickListeners("btnok");
        super.addClickListeners("btncancel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // "splitRule" and "goodsinfo" must match exactly, while "mergerule" ignores case. Any
            // other value, including null, falls through to updateTaxCode.
            String updateType = (String) this.getModel().getValue("updatetype");
            if ("splitRule".equals(updateType)) {
                updateSplitRule();
            } else if ("mergerule".equalsIgnoreCase(updateType)) {
                updateMergeRule();
            } else if ("goodsinfo".equals(updateType)) {
                updateGoodsInfo();
            } else {
                updateTaxCode();
            }
        }
    }

    private void updateMergeRule() {
        DynamicObject[] dynamicObjects = updateMergeRules();
        // A null result means no rule matched the filter, so no count is shown.
        if (dynamicObjects == null) {
            return;
        }
        this.getView().showTipNotification(String.format("成功%s条数据更新", dynamicObjects.length), 2000);
    }

    /**
     * 更新MergeRule
     */
    public DynamicObject[] updateMergeRules() {
        //更新默认规则
        updateDefaultMergeRule();
        // Picks rules whose ctrlstrategy is a single space or null. Rules already processed carry
        // "7" or "5" and so are not loaded again on a repeat run. Because the default rule is
        // handled first, its strategy is already "5" here if updateDefaultMergeRule changed it.
        QFilter qFilter = new QFilter("ctrlstrategy", "=", ' ').or("ctrlstrategy", "=", null);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_merge_rule_strategy",
            PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true), qFilter.toArray());
        // Returning here also skips updateSuccess, so no completion marker is saved when nothing
        // matched.
        if (dynamicObjects.length == 0) {
            return null;
        }
        for (DynamicObject o : dynamicObjects) {
            o.set("ctrlstrategy", "7");
            o.set("name", o.getString("name"));
            o.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org = o.getDynamicObject("org");
            if (null != org) {
                // The org number plus "_" is put in front of the rule number, and the prefix is
                // removed from it first so a repeat run does not double it. Example: org "A01" and
                // number "R1" give "A01_R1"; a number that is already "A01_R1" becomes "R1" and
                // then "A01_R1" again.
                String orgNumber = org.getString("number") + "_";
                o.set("number", orgNumber + o.getString("number").replace(orgNumber, ""));
                o.set("createorg", org);
            }
            BaseDataServiceHelper.baseDataCtrlChangeHandler(o);
        }
        SaveServiceHelper.save(dynamicObjects);
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        updateSuccess(object, "merge_rule");
        return dynamicObjects;
    }

    public void updateDefaultMergeRule() {
        // The cached lookup only tests whether the fixed-id default record exists; a full
        // loadSingle follows so the record can be changed and saved.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdm_merge_rule_strategy", "",
            new QFilter("id", "=", 1610822718469790720L).toArray());
        if (object != null) {
            object = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "bdm_merge_rule_strategy");
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // Only when the creating org is not the root org does the record move to the root org
            // as creating, using and owning org with strategy "5". Otherwise it is left unsaved,
            // so repeat runs do nothing.
            if (DynamicObjectUtil.getDynamicObjectLongValue(object.get("createorg")) != rootOrgId) {
                object.set("createorg", rootOrgId);
                object.set("useorg", rootOrgId);
                object.set("org", rootOrgId);
                object.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(object);
                ImcSaveServiceHelper.save(object);
            }
        }
    }


    private void updateSplitRule() {
        DynamicObject[] dynamicObjects = updateSplitRuleFromPlugin();
        // No null check is needed: an empty load yields a zero-length array and the message
        // reports 0 rows.
        this.getView().showTipNotification(String.format("成功%s条数据更新", dynamicObjects.length), 2000);
    }

    public DynamicObject[] updateSplitRuleFromPlugin() {
        // Only split rules whose ctrlstrategy equals a single space are selected here.
        QFilter qFilter = new QFilter("ctrlstrategy", "=", ' ');
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_inv_split_rule_strate",
            PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true), qFilter.toArray());
        for (DynamicObject o : dynamicObjects) {
            o.set("ctrlstrategy", "7");
            o.set("name", o.getString("name"));
            o.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org = o.getDynamicObject("org");
            if (null != org) {
                String orgNumber = org.getString("number") + "_";
                o.set("number", orgNumber + o.getString("number").replace(orgNumber, ""));
                o.set("createorg", org);
            }
            BaseDataServiceHelper.baseDataCtrlChangeHandler(o);
        }
        SaveServiceHelper.save(dynamicObjects);
        // The default split rule is handled after the batch save. If the batch included it, its
        // "7" strategy and org-based create org are replaced by the root org and "5" whenever that
        // create org is not the root org.
        updateDefaultSplitRule();
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        updateSuccess(object, "split_rule");
        return dynamicObjects;
    }

    public void updateDefaultSplitRule() {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdm_inv_split_rule_strate", "",
            new QFilter("id", "=", 1L).toArray());
        if (object != null) {
            object = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "bdm_inv_split_rule_strate");
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (DynamicObjectUtil.getDynamicObjectLongValue(object.get("createorg")) != rootOrgId) {
                object.set("createorg", rootOrgId);
                object.set("useorg", rootOrgId);
                object.set("org", rootOrgId);
                object.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(object);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }

    /**
     * Stores config_key "update" with value "1" under the given config_type, which records that
     * this kind of update has run.
     */
    private void updateSuccess(DynamicObject object, String configType) {
        object.set("config_type", configType);
        object.set("config_key", "update");
        object.set("config_value", "1");
        ImcSaveServiceHelper.save(object);
    }


    private void updateTaxCode() {
        // Reads id and taxcode of every goods info with no filter, then runs one bdm_taxrate_code
        // lookup per row.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdm_goods_info", "id,taxcode",
            new QFilter[0]);
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong("taxcode"));
            DynamicObject taxRateCode = BusinessDataServiceHelper.loadSingle("bdm_taxrate_code", "id",
                qFilter.toArray());
            if (null != taxRateCode) {
                // Takes the taxcode as a string, drops its first character and parses the rest as
                // a long. For example, "12345" gives 2345. A one-character or non-numeric
                // remainder throws NumberFormatException and ends the loop; rows already written
                // stay updated.
                String taxCode = dynamicObject.getString("taxcode").substring(1);
                // The new object carries only id and taxcode, and is written with
                // SaveServiceHelper.update.
                DynamicObject goodsInfoUpdate = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
                goodsInfoUpdate.set("id", dynamicObject.get("id"));
                goodsInfoUpdate.set("taxcode", Long.parseLong(taxCode));
                SaveServiceHelper.update(new DynamicObject[]{goodsInfoUpdate});
                i++;
            }
        }
        this.getView().showTipNotification(i + "条数据更新成功", 2000);
    }

    private void updateGoodsInfo() {
        String ctrlstrategy = (String) this.getModel().getValue("ctrlstrategy");
        // The raw SQL count uses the same condition as the paging filter below: fshare differs
        // from '2'.
        String sql = "SELECT count(1) as count from t_bdm_goods_info where fshare != '2'";
        int count = 0;
        try (DataSet ds = DB.queryDataSet("getGoodsInfoCount", new DBRoute("taxc"), sql)) {
            if (ds != null) {
                count = ds.next().getLong("count").intValue();
            }
        }
        int pageSize = 5000;
        Map<Long, List<Long>> children = new HashMap<>(100);
        //一页页查询
        int totalPage = (count + pageSize - 1) / pageSize;
        for (int pageIndex = 0; pageIndex < totalPage; pageIndex++) {
            // Every page starts at offset 0. Each loop sets share to "2" on every record it visits
            // and saves the page at the end, so those records leave the share != "2" filter and
            // the next load returns the following batch. The first load fetches only keys ordered
            // by id; the second reloads those keys with all fields.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_goods_info", "",
                new QFilter("share", "!=", "2").toArray(), "id", 0, pageSize);
            dynamicObjects = BusinessDataServiceHelper.load(Stream.of(dynamicObjects)
                .map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("bdm_goods_info"));
            for (DynamicObject dynamicObject : dynamicObjects) {
                OrmLocaleValue name = (OrmLocaleValue) dynamicObject.get("name");
                //处理名称多语言
                if (name != null && StringUtils.isBlank(name.getLocaleValue())) {
                    dynamicObject.set("name", name.toString());
                }
                // The "private" choice maps to "7" and the "all" choice to "5". Every record in
                // the page gets that strategy, and the per-org logic below is skipped.
                if ("private".equals(ctrlstrategy) || "all".equals(ctrlstrategy)) {
                    //按所选控制策略统一设置
                    dynamicObject.set("share", "2");
                    dynamicObject.set("ctrlstrategy", "private".equals(ctrlstrategy) ? "7" : "5");
                    BaseDataServiceHelper.baseDataCtrlChangeHandler(dynamicObject);
                    continue;
                }
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                String share = dynamicObject.getString("share");
                String shareOrgs = dynamicObject.getString("shareorgstext_tag");
                // A record with share "0" and no share orgs becomes private, with strategy "7".
                if ("0".equals(share) && StringUtils.isBlank(shareOrgs)) {
                    dynamicObject.set("share", "2");
                    dynamicObject.set("ctrlstrategy", "7");
                    BaseDataServiceHelper.baseDataCtrlChangeHandler(dynamicObject);
                    continue;
                }
                List<Long> dataIds = new ArrayList<>();
                dataIds.add(Long.parseLong(dynamicObject.getPkValue().toString()));
                if (StringUtils.isBlank(shareOrgs)) {
                    // Child-org lists are cached per org in the children map for the whole run, so
                    // one org is looked up once across all pages. When an org has no children, no
                    // assignment is made and the record only gets share "2".
                    List<Long> ids = children.get(orgId);
                    if (ids == null) {
                        ids = OrgHelper.getChildrenOrgIds(orgId, false);
                        children.put(orgId, ids);
                    }
                    if (!CollectionUtils.isEmpty(ids)) {
                        dynamicObject.set("ctrlstrategy", "2");
                        BaseDataServiceHelper.baseDataAddnewHandler(dynamicObject, orgId);
                        BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds, ids);
                    }
                    dynamicObject.set("share", "2");
                } else {
                    Set<Long> orgIds = new HashSet<>();
                    // Blank pieces are skipped and duplicates collapse in the set. For example,
                    // "101,,102,101" yields {101, 102}. A non-numeric piece throws
                    // NumberFormatException, which leaves earlier pages saved and this page
                    // unsaved.
                    String[] orgIdArr = shareOrgs.split(",");
                    for (String orgIdStr : orgIdArr) {
                        if (StringUtils.isNotBlank(orgIdStr)) {
                            orgIds.add(Long.parseLong(orgIdStr));
                        }
                    }
                    if (orgIds.size() > 0) {
                        dynamicObject.set("ctrlstrategy", "2");
                        BaseDataServiceHelper.baseDataAddnewHandler(dynamicObject, orgId);
                        BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds, new ArrayList<>(orgIds));
                    }
                    dynamicObject.set("share", "2");
                }
            }
            ImcSaveServiceHelper.save(dynamicObjects);
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        updateSuccess(object, "bdm_goods_info");
        this.getView().showTipNotification("更新开票项成功", 2000);
    }

}
