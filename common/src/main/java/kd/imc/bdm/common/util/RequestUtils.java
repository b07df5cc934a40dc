/*
 * Posts one JSON request per call to the cloud endpoint read from configuration, at base URL plus
 * "/" plus funcId, with a 10 s connect timeout and a 30 s socket timeout, and wraps the reply in a
 * MsgResponse. The reply's errcode and description become the code and the message. Its data is
 * kept as a string, and objects or arrays are serialised back to JSON.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 云端服务请求：地址取自设置 bdm_invoice_cloud / url，请求体为 {requestId, data}
 */
public class RequestUtils {

    private static final Log LOGGER = LogFactory.getLog(RequestUtils.class);

    public static MsgResponse doRequest(String requestId, String funcId, Object data) {
        // The base URL is read from the database on every request; if no row exists, this is null.
        String url = ImcConfigUtil.getValue("bdm_invoice_cloud", "url");
        JSONObject body = new JSONObject();
        body.put("requestId", requestId);
        body.put("data", data);
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json; charset=utf-8");
        try {
            String result = HttpUtil.doPost(url + "/" + funcId, null, headers,
                    new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON), 10000, 30000);
            // Only IOException is turned into a FAIL response; errors while parsing the reply
            // reach the caller.
            JSONObject reply = JSON.parseObject(result);
            Object respData = reply.get("data");
            return new MsgResponse(reply.getString("errcode"), reply.getString("description"),
                    respData == null ? null : respData instanceof String ? (String) respData : JSON.toJSONString(respData));
        } catch (IOException e) {
            LOGGER.error("请求云端失败" + funcId, e);
            return new MsgResponse(ErrorType.FAIL.getCode(), e.getMessage(), null);
        }
    }
}
