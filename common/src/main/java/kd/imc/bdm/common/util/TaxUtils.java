package kd.imc.bdm.common.util;

/**
 * 税号与企业工具
 */
public class TaxUtils {

    /**
     * 组织所属企业的企业信息（bdm_enterprise_info），组织未绑定企业或无企业信息时为 null
     */
    public static kd.bos.dataentity.entity.DynamicObject getEpInfoByOrg(kd.bos.dataentity.entity.DynamicObject org) {
        long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epInfoId == 0L) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bdm_enterprise_info",
                new kd.bos.orm.query.QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * 组织所属企业的企业信息，组织不存在时为 null
     */
    public static kd.bos.dataentity.entity.DynamicObject getEpInfoByOrg(Long orgId) {
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        return org == null ? null : getEpInfoByOrg(org);
    }

    /**
     * 企业资质是否为卷烟企业（1、2）
     */
    public static boolean isTobaccoMark(String epQualification) {
        return "1".equals(epQualification) || "2".equals(epQualification);
    }

    /**
     * 企业税号是否已许可授权：向云端许可服务查询，应答成功才算已授权
     * @param epInfoId 企业（bdm_enterprise_baseinfo）id
     */
    public static boolean isEnterpriseAuth(Long epInfoId) {
        if (epInfoId == null || epInfoId == 0L) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject epInfo = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(epInfoId, "bdm_enterprise_baseinfo");
        if (epInfo == null) {
            return false;
        }
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("taxno", epInfo.getString("number"));
        kd.imc.bdm.common.message.model.MsgResponse resp = RequestUtils.doRequest(UUID.next(), "EnterpriseAuth", data);
        return kd.imc.bdm.common.message.constant.ErrorType.SUCCESS.getCode().equalsIgnoreCase(resp.getErrorCode());
    }
}
