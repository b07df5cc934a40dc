/*
 * Turns a comma-separated list of selected field keys into the invoice file name shown to users.
 * Each key is mapped to its display label and the labels are joined with a separator that the
 * caller supplies.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票文件名字段选择
 */
public class FieldSelectHelper {

    /**
     * 可选字段标识 -> 显示名称
     */
    private static final Map<String, String> FIELD_NAMES = new HashMap<>(4);

    static {
        FIELD_NAMES.put("invoicecode", "发票代码");
        FIELD_NAMES.put("invoiceno", "发票号码");
    }

    private FieldSelectHelper() {
    }

    /**
     * 已选字段（逗号分隔的字段标识）按分隔符拼成显示的文件名，如 "invoicecode,invoiceno" + "_" 为 "发票代码_发票号码"
     */
    public static String getShowFileNameBySelected(String selected, String separator) {
        if (StringUtils.isBlank(selected)) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (String key : selected.split(",")) {
            // A key without a label is kept as written, so "invoiceno,billno" with "-" gives
            // "发票号码-billno"; ",," between keys yields an empty label between two separators.
            names.add(FIELD_NAMES.getOrDefault(key, key));
        }
        return String.join(separator, names);
    }
}
