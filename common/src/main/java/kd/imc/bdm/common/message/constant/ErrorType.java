/*
 * Result codes of the cloud interfaces. Callers compare a response's code with SUCCESS's code, so
 * any other code counts as failure, not only FAIL's.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 接口返回码
 */
public enum ErrorType {

    SUCCESS("0000", "成功"),
    FAIL("9999", "失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
