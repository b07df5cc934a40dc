/*
 * Builds ComboItem lists from strings. Each map entry becomes one item, with the key as the
 * caption and the map value as the value; the collection form first maps each string to itself.
 * TaxRateUtil calls the package-private converters to fill the privilege-type dropdown.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉框工具
 */
public class ComboEditUtil {

    /**
     * 按 显示名称 -> 值 填充下拉项
     * @param replace 调用方都传 true：替换原有下拉项
     */
    public static void fillComboEdit(ComboEdit comboEdit, Map<String, String> captionValues, boolean replace) {
        comboEdit.setComboItems(toComboItems(captionValues));
    }

    /**
     * 优惠政策下拉框的默认选项：无增值税特殊管理时可选的类型
     */
    public static List<ComboItem> setDefaultComboItems(ComboEdit comboEdit) {
        return toComboItems(TaxRateUtil.ZERO_RATE_TYPES);
    }

    /**
     * 显示名称与值相同的下拉项（重复的只留一项）
     */
    static List<ComboItem> toComboItems(Collection<String> values) {
        // The LinkedHashMap keeps first-seen order and collapses duplicates, e.g. [免税, 不征税, 免税]
        // gives two items, 免税 then 不征税.
        Map<String, String> captionValues = new LinkedHashMap<>();
        values.forEach(value -> captionValues.put(value, value));
        return toComboItems(captionValues);
    }

    /**
     * 按 显示名称 -> 值 生成下拉项
     */
    static List<ComboItem> toComboItems(Map<String, String> captionValues) {
        // Item order follows the map's iteration order, so pass a LinkedHashMap to keep a chosen
        // order.
        List<ComboItem> items = new ArrayList<>(captionValues.size());
        captionValues.forEach((caption, value) -> items.add(new ComboItem(new LocaleString(caption), value)));
        return items;
    }
}
