/*
 * Utility with one static helper that uppercases a string's first character; null, empty or
 * already-uppercase input comes back unchanged.
 */
package kd.imc.bdm.lqpt.utils;

/**
 * lqpt通用工具
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 首字母大写
     */
    public static String toUpperFirstOne(String str) {
        if (str == null || str.isEmpty() || Character.isUpperCase(str.charAt(0))) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
}
