/*
 * Unchecked exception for failed cloud message calls; getMessage and getErrorMsg return the same
 * text.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 业务消息异常
 */
public class MsgException extends RuntimeException {

    private final String errorMsg;

    public MsgException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
