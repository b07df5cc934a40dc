/*
 * Talks to the cloud authorization service through RequestUtils.doRequest, tagging each call with
 * a fresh UUID.next() id and, except in setDefault, the current tenant id. An activation code
 * import writes the returned client credentials into one e-invoice account per known tax number,
 * creating the account when it is missing. Other methods check tenant authorization, find
 * enterprises still lacking an account, send activation mail, flag the enterprises mailed, and
 * push an account's default business as "1", "2" or "3". Service failures surface as a
 * KDBizException, or, for the query and mail calls, as a returned flag or response.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 数电授权：激活码导入、租户授权、激活邮件（云端授权服务），默认账号设置
 */
public class AllEleAuthHelper {

    // 激活码导入
    private static final String ACTIVE = "ALLE_ACTIVE";
    // 租户授权查询
    private static final String TENANT_AUTH = "ALLE_TENANT_AUTH";
    // 发送激活邮件
    private static final String AUTH_EMAIL = "ALLE_AUTH_EMAIL";
    // 设置默认账号
    private static final String SET_DEFAULT = "ALLE_SET_DEFAULT";
    // 开票管理
    private static final String OUTPUT = "1";
    // 收票管理
    private static final String INPUT = "2";
    // 开票管理+收票管理
    private static final String OUTPUT_INPUT = "3";

    private AllEleAuthHelper() {
    }

    /**
     * 导入激活码，保存授权信息及授权的企业账号
     * @param activeCode 激活码，为空时按租户已有授权更新
     * @throws KDBizException 授权服务拒绝或请求失败
     */
    public static AllEleActiveProcessDTO saveAuthAndEpInfo(String activeCode) {
        JSONObject data = new JSONObject();
        data.put("tenantId", RequestContext.get().getTenantId());
        data.put("activeCode", activeCode);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), ACTIVE, data);
        // Any error code other than success aborts before the database is touched, using the
        // service's message as the exception text.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
        // The response data is read for taxNos plus clientId, clientSecret, encKey, tenantNo and
        // companyOuNo; the same credentials are written to the account of every tax number.
        JSONObject auth = JSON.parseObject(response.getRespData());
        JSONArray taxNos = auth.getJSONArray("taxNos");
        int success = 0;
        for (int i = 0; i < taxNos.size(); i++) {
            String taxNo = taxNos.getString(i);
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id",
                    new QFilter("number", "=", taxNo).toArray());
            // Tax numbers without an enterprise record are skipped and not counted; getDescription
            // gives the user the matching explanation.
            if (epInfo == null) {
                continue;
            }
            // Loads every property rather than just id, because the object is saved back whole.
            // When no account matches, a new one is built and linked to the tax number and
            // enterprise.
            DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true),
                    new QFilter("taxno", "=", taxNo).toArray());
            if (account == null) {
                account = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
                account.set("taxno", taxNo);
                account.set("epinfo", epInfo);
            }
            account.set("clientid", auth.getString("clientId"));
            account.set("clientsecret", auth.getString("clientSecret"));
            account.set("encryptkey", auth.getString("encKey"));
            account.set("tenantno", auth.getString("tenantNo"));
            account.set("companyouno", auth.getString("companyOuNo"));
            // Each account is saved on its own, so an exception partway through leaves the earlier
            // tax numbers already updated.
            SaveServiceHelper.save(new DynamicObject[]{account});
            success++;
        }
        // For example, 3 tax numbers with 1 unknown enterprise give totalQueryNum 3 and successNum
        // 2.
        AllEleActiveProcessDTO dto = new AllEleActiveProcessDTO();
        dto.setTotalQueryNum(taxNos.size());
        dto.setSuccessNum(success);
        return dto;
    }

    /**
     * 导入结果说明
     */
    public static String getDescription() {
        return "未导入的税号在系统中没有企业信息，请先维护企业信息后点击更新。";
    }

    /**
     * 租户是否已取得授权
     */
    public static boolean isTenantAuthed() {
        JSONObject data = new JSONObject();
        data.put("tenantId", RequestContext.get().getTenantId());
        MsgResponse response = RequestUtils.doRequest(UUID.next(), TENANT_AUTH, data);
        // Only the error code decides the result and the response data is ignored, so any failure
        // reported by the service reads as not authorized.
        return ErrorType.SUCCESS.getCode().equals(response.getErrorCode());
    }

    /**
     * 数电账号列表中是否已有授权信息
     */
    public static boolean isListExistAuthInfo() {
        // Returns true once any e-invoice account row has a client id, which the activation import
        // sets.
        return QueryServiceHelper.exists("bdm_einvoice_account", new QFilter("clientid", "is not null", null).toArray());
    }

    /**
     * 可申请升级数电的企业：用户有权限且尚无数电账号的企业 id
     */
    public static Set<Long> needShowEpIdSet() {
        // Collects every existing account tax number first, then keeps the enterprises among the
        // user's permitted tax numbers that have none. For example, permitted A, B and C with an
        // account only for A gives the ids of B and C.
        Set<String> accountTaxNos = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bdm_einvoice_account", "taxno", new QFilter[0])) {
            accountTaxNos.add(account.getString("taxno"));
        }
        Set<Long> epIds = new HashSet<>();
        for (DynamicObject epInfo : QueryServiceHelper.query("bdm_enterprise_baseinfo", "id,number",
                new QFilter("number", "in", OrgHelper.getUserHasPermTaxNo()).toArray())) {
            if (!accountTaxNos.contains(epInfo.getString("number"))) {
                epIds.add(epInfo.getLong("id"));
            }
        }
        return epIds;
    }

    /**
     * 标记企业已发送激活邮件
     */
    public static void markEnterpriseIsAllSendEmail(List<String> taxNoList) {
        // Loads all properties so the whole records can be saved back with the flag set; tax
        // numbers without an enterprise record are simply not found.
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo", true),
                new QFilter("number", "in", taxNoList).toArray());
        for (DynamicObject epInfo : epInfos) {
            epInfo.set("isallsendemail", Boolean.TRUE);
        }
        SaveServiceHelper.save(epInfos);
    }

    /**
     * 发送激活邮件
     */
    public static MsgResponse sendAuthEmail(String email, List<String> taxNoList) {
        // Returns the raw response so the caller can decide whether the send succeeded. Nothing is
        // flagged here, so markEnterpriseIsAllSendEmail has to be called separately.
        JSONObject data = new JSONObject();
        data.put("tenantId", RequestContext.get().getTenantId());
        data.put("email", email);
        data.put("taxNos", taxNoList);
        return RequestUtils.doRequest(UUID.next(), AUTH_EMAIL, data);
    }

    /**
     * 默认业务是否包含开票管理
     */
    public static boolean isOutputBusiness(String defaultBusiness) {
        // "1" and "3" give true; "2" and null give false.
        return OUTPUT.equals(defaultBusiness) || OUTPUT_INPUT.equals(defaultBusiness);
    }

    /**
     * 默认业务是否包含收票管理
     */
    public static boolean isInputBusiness(String defaultBusiness) {
        // "2" and "3" give true; null gives false rather than an exception.
        return INPUT.equals(defaultBusiness) || OUTPUT_INPUT.equals(defaultBusiness);
    }

    /**
     * 在云端设置电子税局账号的默认业务
     * @throws KDBizException 设置失败
     */
    public static void setDefault(TenantAuthDTO tenantInfo, String account, String companyOuNo, String defaultBusiness) {
        // Starts from the tenant credentials serialized to JSON, so those fields travel as
        // top-level keys beside account, companyOuNo and defaultBusiness.
        JSONObject data = (JSONObject) JSON.toJSON(tenantInfo);
        data.put("account", account);
        data.put("companyOuNo", companyOuNo);
        data.put("defaultBusiness", defaultBusiness);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), SET_DEFAULT, data);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            // The message names the account, so a caller setting several accounts can tell which
            // one failed.
            throw new KDBizException(String.format("电子税局账号%s设置默认失败：%s", account, response.getErrorMsg()));
        }
    }
}
