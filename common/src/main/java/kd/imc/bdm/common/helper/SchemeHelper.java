/*
 * Supports filter grids on scheme forms that select original bills. A fixed list of bill fields
 * limits which columns the grid offers, and the grid's condition is stored as JSON. A per-thread
 * slot carries that JSON from the data-loading event to the later binding event of the same
 * request.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * 方案（开票方案、开票人策略、开票项）的过滤条件：原始单据上可作条件的字段
 */
public class SchemeHelper {

    /**
     * 同一请求内由加载数据的事件交给绑定数据的事件的过滤条件（json）
     * 交接：同一线程上先 setLocal 后 getLocal，getLocal 取出即清除，不会留给该线程处理的下一个请求
     */
    private static final ThreadLocal<String> LOCAL = new ThreadLocal<>();

    /**
     * 原始单据（sim_original_bill）上可作条件的字段
     */
    private static final String[] FIELD_KEYS = {"billno", "billsource", "buyername", "buyertaxno", "invoiceamount",
        "invoicetype", "jqbh", "goodsname", "spbm", "materialtype.name"};

    /**
     * 暂存过滤条件，供随后的 getLocal 取用
     */
    public static void setLocal(String filter) {
        // Overwrites any value left on this thread by an earlier setLocal.
        LOCAL.set(filter);
    }

    /**
     * 取出并清除暂存的过滤条件，没有时为 null
     */
    public static String getLocal() {
        // Clearing after the read means a second call in the same request returns null, so only
        // one consumer ever receives the value.
        String filter = LOCAL.get();
        LOCAL.remove();
        return filter;
    }

    /**
     * 可作条件的字段，可修改的新列表
     */
    public static List<String> getFieldKeys() {
        // Each call returns a fresh list, so callers can add or remove keys without touching the
        // shared array.
        return new ArrayList<>(Arrays.asList(FIELD_KEYS));
    }

    /**
     * 过滤表格取实体的字段，只留下给定的字段
     */
    public static void initializeFilterGrid(FilterGrid filterGrid, List<String> fieldKeys, String entityNumber) {
        filterGrid.setEntityNumber(entityNumber);
        // Columns whose fieldName is not in fieldKeys are dropped; the kept columns stay in the
        // grid's order, not in the order of fieldKeys.
        List<Map<String, Object>> columns = filterGrid.getFilterColumns().stream()
                .filter(column -> fieldKeys.contains(column.get("fieldName"))).collect(Collectors.toList());
        filterGrid.setFilterColumns(columns);
    }

    /**
     * 过滤表格中的条件（json），没有条件时为空串
     */
    public static String getFilterStr(FilterGrid filterGrid) {
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // A missing condition and a condition with no rows both count as empty, so an untouched
        // grid yields "" rather than a JSON object.
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return "";
        }
        return SerializationUtils.toJsonString(filterCondition);
    }
}
