/*
 * Sends CA certificate apply and renew requests to the cloud service through RequestUtils. Each
 * request gets a fresh request id from UUID.next() and a JSON body keyed by name, taxno and
 * publicperson. Transport failures come back as a MsgResponse with the FAIL code rather than as an
 * exception.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * CA 证书服务（云端）
 */
public class CAService {

    /**
     * 申请 CA 证书
     */
    public static MsgResponse caApply(String epName, String taxNo, String publicPerson) {
        JSONObject data = new JSONObject();
        data.put("name", epName);
        data.put("taxno", taxNo);
        data.put("publicperson", publicPerson);
        return RequestUtils.doRequest(UUID.next(), "CaApply", data);
    }

    /**
     * CA 证书续期
     */
    public static MsgResponse caUpdate(String taxNo) {
        JSONObject data = new JSONObject();
        data.put("taxno", taxNo);
        return RequestUtils.doRequest(UUID.next(), "CaUpdate", data);
    }
}
