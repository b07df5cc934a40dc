/*
 * Converts a goods unit price to its tax-exclusive value.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 开票项工具
 */
public class GoodsUtil {

    /**
     * 不含税单价：含税单价除以（1+税率），保留 8 位小数；不含税单价原样返回；无单价为 null
     *
     * @param price          单价
     * @param taxRate        税率（如 0.13），空为 0
     * @param isTaxInclusive 单价是否含税
     */
    public static BigDecimal calcPrices(BigDecimal price, String taxRate, boolean isTaxInclusive) {
        if (price == null) {
            return null;
        }
        if (!isTaxInclusive) {
            return price;
        }
        BigDecimal rate = StringUtils.isBlank(taxRate) ? BigDecimal.ZERO : new BigDecimal(taxRate);
        // E.g. price 113 at rate 0.13 gives 113 / 1.13 = 100.00000000, which stripTrailingZeros
        // turns into 1E+2, so callers that print it should use toPlainString.
        return price.divide(BigDecimal.ONE.add(rate), 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
