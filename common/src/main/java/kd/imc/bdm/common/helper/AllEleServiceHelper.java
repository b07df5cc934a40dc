/*
 * Wraps the cloud e-tax login call and turns the service's error code into an AllEleResponseDTO.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 数电服务（云端）
 */
public class AllEleServiceHelper {

    private AllEleServiceHelper() {
    }

    /**
     * 电子税局账号登录（或校验登录、认证状态）
     */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> eleLogin(String taxNo, AllEleLoginRequestDTO request) {
        // The request object becomes the JSON body with taxNo added; its request_path travels in
        // the body and also selects the interface.
        JSONObject data = (JSONObject) JSON.toJSON(request);
        data.put("taxNo", taxNo);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), request.getRequest_path(), data);
        AllEleResponseDTO<AllEleLoginResponseDTO> result = new AllEleResponseDTO<>();
        result.setSuccess(ErrorType.SUCCESS.getCode().equals(response.getErrorCode()));
        // The description is set whether or not the call succeeded, so on success it holds
        // whatever message the service returned.
        result.setDescription(response.getErrorMsg());
        // Data is parsed only on success; on failure it stays null.
        if (result.getSuccess()) {
            result.setData(JSON.parseObject(response.getRespData(), AllEleLoginResponseDTO.class));
        }
        return result;
    }
}
