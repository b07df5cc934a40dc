/*
 * Null-tolerant numeric checks used by validation code such as TaxRateUtil.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 是否为数字
     */
    public static boolean isNumber(String value) {
        if (value == null) {
            return false;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 0.13 " counts as a number; an empty or
            // blank string throws NumberFormatException and gives false.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 是否小于 0
     */
    public static boolean lessZero(BigDecimal value) {
        // null counts as not negative.
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }
}
