/*
 * Measures text length in GBK bytes and rejects values whose byte length exceeds a limit.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

import kd.bos.exception.KDBizException;

/**
 * GBK 字节长度工具
 */
public class GBKUtils {

    /**
     * GBK 编码下的字节长度（一个汉字两个字节），null 为 0
     */
    public static Integer getGBKLength(String value) {
        // ASCII characters take one byte and common Chinese characters take two, so "ab税" measures
        // 4.
        return value == null ? 0 : value.getBytes(Charset.forName("GBK")).length;
    }

    /**
     * GBK 字节长度超过 maxLength 时抛出异常
     */
    public static void checkLength(String value, String name, int maxLength) {
        // A length equal to maxLength passes, and null counts as 0.
        if (getGBKLength(value) > maxLength) {
            throw new KDBizException(String.format("%s长度不能超过%d（一个汉字两个字符长度）", name, maxLength));
        }
    }
}
