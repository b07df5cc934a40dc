package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉框工具
 */
public class ComboEditUtil {

    /**
     * 按 显示名称 -> 值 填充下拉项
     * @param replace true 时替换原有下拉项，false 时追加在原有下拉项之后
     */
    public static void fillComboEdit(ComboEdit comboEdit, java.util.Map<String, String> captionValues, boolean replace) {
        List<ComboItem> items = replace ? new ArrayList<>() : new ArrayList<>(comboEdit.getComboItems());
        captionValues.forEach((caption, value) -> items.add(new ComboItem(new LocaleString(caption), value)));
        comboEdit.setComboItems(items);
    }

    /**
     * 无增值税特殊管理时可选的优惠政策类型
     */
    private static final String[] DEFAULT_PRIVILEGE_TYPES = {"免税", "不征税", "普通零税率"};

    /**
     * 优惠政策下拉框的默认选项
     */
    public static List<ComboItem> setDefaultComboItems(ComboEdit comboEdit) {
        List<ComboItem> items = new ArrayList<>(DEFAULT_PRIVILEGE_TYPES.length);
        for (String type : DEFAULT_PRIVILEGE_TYPES) {
            items.add(new ComboItem(new LocaleString(type), type));
        }
        return items;
    }
}
