/*
 * Uniform result of a call: an error code and description, a flag saying whether the platform was
 * actually reached, and an untyped payload. The constructors that take an ErrorCode copy its code
 * and message, and success() compares errcode against LqptErrorCode.SUCCESS.
 */
package kd.imc.bdm.lqpt.model.response;

import kd.bos.exception.ErrorCode;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;

/**
 * lqpt响应类
 */
public class LqptResponse {

    // 错误码，"0000"为成功
    private String errcode;
    // 错误描述
    private String description;
    // 是否已请求到平台
    private boolean requestLq;
    // 响应数据
    private Object data;

    public LqptResponse() {
    }

    /**
     * requestLq stays false here; use the two-argument form to record that the platform was
     * reached.
     */
    public LqptResponse(ErrorCode errorCode) {
        this(errorCode.getCode(), errorCode.getMessage());
    }

    public LqptResponse(ErrorCode errorCode, boolean requestLq) {
        this(errorCode.getCode(), errorCode.getMessage());
        this.requestLq = requestLq;
    }

    public LqptResponse(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    /**
     * A null errcode, as the no-argument constructor leaves it, gives false without throwing,
     * because equals is called on the success code rather than on errcode.
     */
    public boolean success() {
        return LqptErrorCode.SUCCESS.getCode().equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequestLq() {
        return requestLq;
    }

    public void setRequestLq(boolean requestLq) {
        this.requestLq = requestLq;
    }

    /**
     * The payload is typed as Object, so callers must cast it to the response class they expect.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
