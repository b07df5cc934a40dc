/*
 * Requests device invoicing limits from the cloud service by device number. The tax-device call
 * checks the response and returns the parsed component reply. The LY server call returns the raw
 * response, which the caller checks.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 设备限额同步（云端）
 */
public class SynchronizationQuotaHelper {

    private SynchronizationQuotaHelper() {
    }

    /**
     * 税控组件（UKey、税控盘、金税盘）限额：返回组件应答 {errcode, description, sjd}
     * @throws MsgException 云端请求失败或未返回组件应答
     */
    public static JSONObject synEntityUKeyQuota(String devNo) {
        MsgResponse resp = RequestUtils.doRequest(UUID.next(), "EntityUKeyQuota", devNoData(devNo));
        // Any code other than success throws with the gateway message, and nothing is parsed in
        // that case.
        if (!ErrorType.SUCCESS.getCode().equalsIgnoreCase(resp.getErrorCode())) {
            throw new MsgException("同步限额失败：" + resp.getErrorMsg());
        }
        JSONObject reply = JSON.parseObject(resp.getRespData());
        // Empty response data parses to null and is treated as a failure that names the device.
        if (reply == null) {
            throw new MsgException("同步限额失败：未返回设备" + devNo + "的限额");
        }
        return reply;
    }

    /**
     * LY服务器限额：respData 为 [{invoiceType, limit}]
     */
    public static MsgResponse synLyServerQuota(String devNo) {
        // Nothing is checked here, so the caller must test getErrorCode before reading
        // getRespData.
        return RequestUtils.doRequest(UUID.next(), "LyServerQuota", devNoData(devNo));
    }

    private static JSONObject devNoData(String devNo) {
        // Both requests send the same body, {"devno": devNo}.
        JSONObject data = new JSONObject();
        data.put("devno", devNo);
        return data;
    }
}
