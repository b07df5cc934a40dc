/*
 * Maps each digital invoice interface to its request path identifier; only the login check is
 * defined.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电接口
 */
public enum AllEleInterfaceTypeEnum {

    // 登录校验
    LOGIN_CHECK("ALLE_LOGIN_CHECK");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
