/*
 * Manages SMS setting records whose signature and message template must both be approved by an SMS
 * gateway. submitAndAudit sends whichever part is not yet approved, stores the ids the gateway
 * returns and marks the record as auditing. Later, querySmsAuditResult fetches results for those
 * ids and updateSmsSettingStatus folds them into the record's status fields. Gateway endpoints
 * come from the bdm_sms configuration through getSmsSettingParam. Both flows count any code other
 * than success as a failure.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.bo.SmsSettingParamBO;
import kd.imc.bdm.common.enums.SmsBillStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 短信配置：签名与模板提交短信网关审核，按审核结果更新单据
 */
public class SmsSettingHelper {

    private static final Log LOGGER = LogFactory.getLog(SmsSettingHelper.class);

    /**
     * 一次最多提交审核的单据数
     */
    private static final int MAX_SUBMIT_AUDIT_SIZE = 10;

    /**
     * 网关审核状态：审核中、通过、驳回（dxqm_status、dxnr_status 存同样的值）
     */
    private static final String AUDITING = "0";
    /**
     * Only these values are compared; any other stored status leaves billstatus unchanged in
     * updateSmsSettingStatus.
     */
    private static final String APPROVED = "1";
    private static final String REJECTED = "2";

    private SmsSettingHelper() {
    }

    /**
     * 短信网关的接口，取自参数配置 bdm_sms
     */
    public static SmsSettingParamBO getSmsSettingParam() {
        // Each endpoint is read by its key; a key missing from the configuration leaves that
        // endpoint null.
        Map<String, String> config = ImcConfigUtil.getValue("bdm_sms");
        SmsSettingParamBO param = new SmsSettingParamBO();
        param.setSmsSignatureAdd(config.get("signature_add"));
        param.setSmsModuleAdd(config.get("module_add"));
        param.setSmsSignatureApproveGets(config.get("signature_approve_gets"));
        param.setSmsModuleApproveGets(config.get("module_approve_gets"));
        return param;
    }

    /**
     * 查询审核结果
     * @param funcId 查询接口
     * @param keyName 结果中的编号字段（签名 sid，模板 smscode）
     * @param ids 待查询的编号
     * @return 编号 -> 审核结果（status、reason）；没有编号（不查询）或查询失败时为空
     */
    public static Map<String, JSONObject> querySmsAuditResult(SmsSettingParamBO param, String funcId, String keyName,
            List<String> ids) {
        // An empty id list returns at once without calling the gateway.
        if (ids.isEmpty()) {
            return new HashMap<>();
        }
        JSONObject data = new JSONObject();
        // All ids go in one request under the caller's key name, e.g. {"sid": ["a", "b"]}.
        data.put(keyName, ids);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), funcId, data);
        Map<String, JSONObject> results = new HashMap<>(ids.size());
        // A failure is only logged and an empty map is returned, so callers see no new result for
        // any record rather than an error.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            LOGGER.error("查询短信审核结果失败:" + response.getErrorMsg());
            return results;
        }
        JSONArray items = JSON.parseArray(response.getRespData());
        // The null check lets empty response data produce an empty map.
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Results are keyed by each item's own id field. A later item with the same id
            // replaces an earlier one, and an id missing from the reply has no entry.
            results.put(item.getString(keyName), item);
        }
        return results;
    }

    /**
     * 按签名、模板的审核结果更新单据：任一驳回为审核不通过，都通过为审核通过，否则仍在审核中
     */
    public static void updateSmsSettingStatus(Map<String, JSONObject> smsSignatureMap,
            Map<String, JSONObject> smsModuleMap, DynamicObject smsSetting) {
        // A record whose id has no entry keeps its saved status, so new results are merged with
        // what was stored before.
        JSONObject signature = smsSignatureMap.get(smsSetting.getString("dxqmid"));
        if (signature != null) {
            smsSetting.set("dxqm_status", signature.getString("status"));
        }
        JSONObject module = smsModuleMap.get(smsSetting.getString("dxnrid"));
        if (module != null) {
            smsSetting.set("dxnr_status", module.getString("status"));
        }
        String signatureStatus = smsSetting.getString("dxqm_status");
        String moduleStatus = smsSetting.getString("dxnr_status");
        // A rejection of either part outranks approval; e.g. signature "1" with template "2" gives
        // audit fail.
        if (REJECTED.equals(signatureStatus) || REJECTED.equals(moduleStatus)) {
            List<String> reasons = new ArrayList<>(2);
            // Reason texts come only from results fetched in this call. A rejection stored earlier
            // with no new result adds no text, so failreason can end up empty.
            if (REJECTED.equals(signatureStatus) && signature != null) {
                reasons.add("短信签名:" + signature.getString("reason"));
            }
            if (REJECTED.equals(moduleStatus) && module != null) {
                reasons.add("短信内容:" + module.getString("reason"));
            }
            smsSetting.set("failreason", String.join("；", reasons));
            smsSetting.set("billstatus", SmsBillStatusEnum.AUDIT_FAIL.getStatusText());
        } else if (APPROVED.equals(signatureStatus) && APPROVED.equals(moduleStatus)) {
            smsSetting.set("failreason", "");
            smsSetting.set("billstatus", SmsBillStatusEnum.AUDIT_SUCCESS.getStatusText());
        }
    }

    /**
     * 未通过审核的签名（模板内容开头【】中的文字）和模板提交网关审核，单据置为审核中并保存；网关拒绝时抛出异常
     */
    public static void submitAndAudit(DynamicObject smsSetting) {
        SmsSettingParamBO param = getSmsSettingParam();
        String content = smsSetting.getString("formworkcontent");
        String reason = smsSetting.getString("applyreason");
        // A part already approved is not sent again, so resubmitting after a template rejection
        // keeps the approved signature. Each part that is sent gets a new gateway id and status
        // "0".
        if (!APPROVED.equals(smsSetting.getString("dxqm_status"))) {
            JSONObject data = new JSONObject();
            // The signature is the text inside a leading 【】: "【示例】您的发票…" sends "示例", and content
            // without the brackets sends "".
            data.put("sign", getSignature(content));
            data.put("reason", reason);
            smsSetting.set("dxqmid", submit(param.getSmsSignatureAdd(), data).getString("sid"));
            smsSetting.set("dxqm_status", AUDITING);
        }
        if (!APPROVED.equals(smsSetting.getString("dxnr_status"))) {
            JSONObject data = new JSONObject();
            data.put("content", content);
            data.put("reason", reason);
            smsSetting.set("dxnrid", submit(param.getSmsModuleAdd(), data).getString("smscode"));
            smsSetting.set("dxnr_status", AUDITING);
        }
        // Set even when both parts were already approved and nothing was sent.
        smsSetting.set("billstatus", SmsBillStatusEnum.AUDITTING.getStatusText());
        // Saved only after both submissions. If either one throws, nothing is saved, though fields
        // set before the throw stay on the in-memory object.
        SaveServiceHelper.save(new DynamicObject[] {smsSetting});
    }

    private static JSONObject submit(String funcId, JSONObject data) {
        // Any code other than success throws with the gateway's message; otherwise the response
        // data is parsed as a JSON object.
        MsgResponse response = RequestUtils.doRequest(UUID.next(), funcId, data);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
        return JSON.parseObject(response.getRespData());
    }

    private static String getSignature(String content) {
        // Content must start with 【 and contain 】. The signature runs from index 1 to the first 】,
        // so "【】x" yields "".
        if (StringUtils.isEmpty(content) || !content.startsWith("【") || content.indexOf('】') < 0) {
            return "";
        }
        return content.substring(1, content.indexOf('】'));
    }

    /**
     * 提交审核的单据数超过上限时提示并返回 true
     */
    public static boolean checkSubmitAuditSize(AbstractFormPlugin plugin, int size) {
        // Exactly 10 is allowed, and 11 shows the message; callers stop submitting when this
        // returns true.
        if (size > MAX_SUBMIT_AUDIT_SIZE) {
            plugin.getView().showMessage(String.format("一次最多提交%d条短信配置审核", MAX_SUBMIT_AUDIT_SIZE));
            return true;
        }
        return false;
    }
}
