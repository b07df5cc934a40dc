/*
 * Reads and writes enterprise permission records in bdm_invoice_permission. checkAuth asks whether
 * the tax number's enterprise has a record with authstate 1. savePermission makes sure the
 * organisation's enterprise has one record, and points that record at the organisation.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 企业授权记录（bdm_invoice_permission）
 */
public class InputPermissionUtils {

    /**
     * 税号对应企业是否已认证（授权状态为 1）
     */
    public static boolean checkAuth(String taxNo) {
        // A blank tax number returns false without querying.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        QFilter filter = new QFilter("epinfo.number", "=", taxNo).and("authstate", "=", "1");
        return QueryServiceHelper.exists("bdm_invoice_permission", filter.toArray());
    }

    /**
     * 保存组织所属企业的授权记录：没有时新建（未认证），已有时更新其组织
     */
    public static void savePermission(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // A missing organisation, or one without an enterprise, gives 0, and nothing is saved.
        long epInfoId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epInfoId == 0L) {
            return;
        }
        // All properties, entries included, are loaded before the record is changed and saved.
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("bdm_invoice_permission",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_invoice_permission"),
                new QFilter("epinfo", "=", epInfoId).toArray());
        if (permission == null) {
            permission = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
            permission.set("epinfo", epInfoId);
            // New records start with authstate 0. Existing records keep their authstate and only
            // their org changes, so the last organisation saved for an enterprise is the one
            // recorded.
            permission.set("authstate", "0");
        }
        permission.set("org", orgId);
        SaveServiceHelper.save(new DynamicObject[] {permission});
    }
}
