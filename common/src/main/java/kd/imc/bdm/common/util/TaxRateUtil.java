/*
 * Validates and offers VAT privilege types and rates for goods. Allowed types come from the tax
 * code's special-management text split on 、, or from ZERO_RATE_TYPES when that text is blank.
 * setRate and checkPrivilegeType then tie each type to a rate: zero-rate types to 0, and
 * simplified-levy types to the rate that levyRate reads from the type text. ComboEditUtil turns
 * the type lists into dropdown items.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.imc.bdm.common.constant.TaxRate;

/**
 * 税率与优惠政策
 */
public class TaxRateUtil {

    /**
     * 税率为 0 的优惠政策类型，也是无增值税特殊管理时可选的类型
     */
    static final List<String> ZERO_RATE_TYPES =
            Collections.unmodifiableList(Arrays.asList("免税", "不征税", "普通零税率"));

    /**
     * 优惠政策类型可选的税率（百分数）：零税率类型为 0%，简易征收为其征收率，其余没有
     */
    public static Set<String> setRate(String privilegeType) {
        // A type that is neither zero-rate nor a simplified levy with a readable rate gives an
        // empty set.
        Set<String> rates = new HashSet<>();
        if (ZERO_RATE_TYPES.contains(privilegeType)) {
            rates.add(TaxRate.ZERO_PERCENT.getPercent());
        } else {
            String levyRate = levyRate(privilegeType);
            if (levyRate != null) {
                // E.g. 按3%简易征收 gives {3%}.
                rates.add(levyRate + "%");
            }
        }
        return rates;
    }

    /**
     * 税率转为百分数：0.13 为 13%，已是百分数的原样返回
     */
    public static String convertPercentTaxRate(String taxRate) {
        // Null and blank input are returned as they are.
        if (StringUtils.isBlank(taxRate) || taxRate.endsWith("%")) {
            return taxRate;
        }
        // E.g. 0.13 becomes 13, which prints as 13%, and 0.015 gives 1.5%; non-numeric text throws
        // NumberFormatException.
        return new BigDecimal(taxRate).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 百分数转为税率的标准取值：13% 为 0.13，去掉末尾的 0；只有 10% 取标准取值 0.10
     */
    public static String percent2Point(String percent) {
        // E.g. 3% gives 0.03 and 13% gives 0.13; 10% strips to 0.1 and is replaced by
        // TaxRate.TEN_PERCENT's value. Null input fails on replace.
        String point = new BigDecimal(percent.replace("%", "")).movePointLeft(2).stripTrailingZeros().toPlainString();
        return "0.1".equals(point) ? TaxRate.TEN_PERCENT.getRateValue() : point;
    }

    /**
     * 按增值税特殊管理（以“、”分隔）填充优惠政策类型下拉框；为空时填默认选项
     */
    public static void fillPrivilegeType(String vatSpecialManagement, ComboEdit comboEdit) {
        // A blank text fills the dropdown with the zero-rate types.
        comboEdit.setComboItems(StringUtils.isBlank(vatSpecialManagement) ? ComboEditUtil.setDefaultComboItems(comboEdit)
                : ComboEditUtil.toComboItems(privilegeTypes(vatSpecialManagement)));
    }

    /**
     * 校验优惠政策类型与税率，通过时返回 null
     *
     * @param vatSpecialManagement 税收分类编码的增值税特殊管理
     * @param privilegeType        优惠政策类型
     * @param taxRate              税率（如 0.03）
     */
    public static String checkPrivilegeType(String vatSpecialManagement, String privilegeType, String taxRate) {
        List<String> allowed = StringUtils.isBlank(vatSpecialManagement) ? ZERO_RATE_TYPES
                : privilegeTypes(vatSpecialManagement);
        // The type is checked before the rate, so a disallowed type is reported even when the rate
        // is also wrong.
        if (!allowed.contains(privilegeType)) {
            return String.format("请按要求填写\"优惠政策内容\"。[%s]不在税收分类编码可享受的优惠政策中。", privilegeType);
        }
        // A null, blank or non-numeric rate gets the empty-rate message.
        if (!BigDecimalUtil.isNumber(taxRate)) {
            return "请按要求填写\"税率\"。税率不能为空。";
        }
        BigDecimal rate = new BigDecimal(taxRate);
        // compareTo ignores scale, so 0, 0.0 and 0.00 all pass.
        if (ZERO_RATE_TYPES.contains(privilegeType) && rate.compareTo(BigDecimal.ZERO) != 0) {
            return String.format("请按要求填写\"税率\"。优惠政策内容为%s时税率只能为0%%。", privilegeType);
        }
        String levyRate = levyRate(privilegeType);
        // The levy rate is a percent number, so 1.5 becomes 0.015; a rate of 0.015 passes, while
        // 0.03 fails with the 1.5% message.
        if (levyRate != null && rate.compareTo(new BigDecimal(levyRate).movePointLeft(2)) != 0) {
            return String.format("请按要求填写\"税率\"。优惠政策内容为%s时税率只能为%s%%。", privilegeType, levyRate);
        }
        // null means the check passed; any other result is the message to show.
        return null;
    }

    private static List<String> privilegeTypes(String vatSpecialManagement) {
        List<String> types = new ArrayList<>();
        // Empty pieces from doubled or trailing separators are dropped and each piece is trimmed,
        // e.g. 免税、、不征税 gives [免税, 不征税].
        for (String type : vatSpecialManagement.split("、")) {
            if (StringUtils.isNotBlank(type)) {
                types.add(type.trim());
            }
        }
        return types;
    }

    /**
     * 简易征收的征收率（百分数的数字）：按3%简易征收为 3，简易征收减按1.5%征收为 1.5；其余为 null
     */
    private static String levyRate(String privilegeType) {
        if (privilegeType == null || !privilegeType.contains("简易征收")) {
            return null;
        }
        if (privilegeType.contains("简易征收减按")) {
            // Any type containing 简易征收减按 maps to 1.5.
            return "1.5";
        }
        // Removing 按 and %简易征收 leaves the number, e.g. 按5%简易征收 gives 5; wording that leaves
        // non-numeric text gives null.
        String rate = privilegeType.replace("按", "").replace("%简易征收", "");
        return BigDecimalUtil.isNumber(rate) ? rate : null;
    }
}
