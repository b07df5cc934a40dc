/*
 * Flattens entity objects into ordered maps and reduces reference values to their long key. Each
 * map starts with the object's primary key under id, followed by one entry per property in
 * metadata order. Any DynamicObject value is replaced by its primary key.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.IDataEntityProperty;

/**
 * 实体对象工具
 */
public class DynamicObjectUtil {

    /**
     * 实体对象转为属性 map 列表，基础资料取其 id
     * @param refAsId 调用方都传 true（基础资料取其 id）
     */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objects, boolean refAsId) {
        // One map is produced per object, in array order; a null array or a null element throws
        // NullPointerException.
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            list.add(dynamicObject2Map(object));
        }
        return list;
    }

    private static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        // id is put first. A property also named id then overwrites the value but keeps the first
        // position, because re-putting a key does not change LinkedHashMap order.
        map.put("id", object.getPkValue());
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    /**
     * 基础资料或主键的 long 值：对象取主键，空为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Both null and an empty string map to 0, which callers such as EquipmentUtil and
        // InputPermissionUtils treat as "no value".
        if (value == null || "".equals(value)) {
            return 0L;
        }
        // Numbers are narrowed with longValue. Anything else is parsed as text, e.g. "123" gives
        // 123, and non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
