/*
 * Makes request serial numbers: random version-4 UUIDs written as 32 hex characters, with the
 * dashes removed.
 */
package kd.imc.bdm.common.util;

/**
 * 唯一标识
 */
public class UUID {

    /**
     * 请求流水号
     */
    public static String next() {
        return randomUUID();
    }

    /**
     * 去掉横线的随机 UUID
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
