/*
 * Holds login-type string constants for the e-tax bureau; the class cannot be instantiated.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 电子税局登录方式
 */
public class AllEleLonType {

    // 自动登录
    public static final String AUTO_LOGIN = "auto";

    private AllEleLonType() {
    }
}
