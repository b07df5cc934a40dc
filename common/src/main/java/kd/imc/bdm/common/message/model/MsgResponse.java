/*
 * Immutable result of a cloud interface call: an error code, its message, and the response data as
 * raw text that callers parse as JSON themselves.
 */
package kd.imc.bdm.common.message.model;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 云端接口响应
 */
public class MsgResponse {

    private final String errorCode;
    private final String errorMsg;
    private final String respData;

    public MsgResponse(String errorCode, String errorMsg, String respData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.respData = respData;
    }

    /**
     * The message is SUCCESS's name, so getErrorMsg returns "成功" rather than null.
     */
    public static MsgResponse valueOfSuccess(String respData) {
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), respData);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getRespData() {
        return respData;
    }
}
