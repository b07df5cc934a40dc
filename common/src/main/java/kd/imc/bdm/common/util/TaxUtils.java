/*
 * Finds an organization's enterprise info, tells whether an enterprise qualification code is one
 * of the two tobacco codes, and asks a remote service whether an enterprise's tax number is
 * authorized. The org lookup by id loads the bdm_org row and passes it to the object overload.
 * That overload reads the epinfo reference id and loads the bdm_enterprise_info row whose epinfo
 * field matches it. The authorization check loads the bdm_enterprise_baseinfo row and sends its
 * number as taxno in an EnterpriseAuth request, with a fresh serial from UUID.next(). It then
 * compares the reply's error code with the success code.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseQualificationEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 税号与企业工具
 */
public class TaxUtils {

    /**
     * 组织所属企业的企业信息（bdm_enterprise_info），组织未绑定企业或无企业信息时为 null
     */
    public static DynamicObject getEpInfoByOrg(DynamicObject org) {
        long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        // A 0 id is taken as no bound enterprise, so the query is skipped and null is returned.
        if (epInfoId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_info",
                new QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * 组织所属企业的企业信息，组织不存在时为 null
     */
    public static DynamicObject getEpInfoByOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        return org == null ? null : getEpInfoByOrg(org);
    }

    /**
     * 企业资质是否为卷烟企业（卷烟生产企业、卷烟批发企业）
     */
    public static boolean isTobaccoMark(String epQualification) {
        // The constant codes are the receivers, so a null qualification gives false instead of
        // throwing.
        return EnterpriseQualificationEnum.TOBACCO_PRODUCE.getCode().equals(epQualification)
                || EnterpriseQualificationEnum.TOBACCO_WHOLESALE.getCode().equals(epQualification);
    }

    /**
     * 企业税号是否已许可授权：向云端许可服务查询，应答成功才算已授权
     * @param epInfoId 企业（bdm_enterprise_baseinfo）id
     */
    public static boolean isEnterpriseAuth(Long epInfoId) {
        if (epInfoId == null || epInfoId == 0L) {
            return false;
        }
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(epInfoId, "bdm_enterprise_baseinfo");
        if (epInfo == null) {
            return false;
        }
        JSONObject data = new JSONObject();
        data.put("taxno", epInfo.getString("number"));
        MsgResponse resp = RequestUtils.doRequest(UUID.next(), "EnterpriseAuth", data);
        // The success code is the receiver and case is ignored, so a null error code in the reply
        // gives false.
        return ErrorType.SUCCESS.getCode().equalsIgnoreCase(resp.getErrorCode());
    }
}
