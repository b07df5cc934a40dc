package kd.imc.bdm.common.util;

/**
 * 实体对象工具
 */
public class DynamicObjectUtil {

    /**
     * 实体对象转为属性 map 列表
     * @param refAsId 基础资料取其 id（否则转为其属性 map）
     */
    public static java.util.List<java.util.Map<String, Object>> dynamicObjects2ListMap(
            kd.bos.dataentity.entity.DynamicObject[] objects, boolean refAsId) {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>(objects.length);
        for (kd.bos.dataentity.entity.DynamicObject object : objects) {
            list.add(dynamicObject2Map(object, refAsId));
        }
        return list;
    }

    private static java.util.Map<String, Object> dynamicObject2Map(kd.bos.dataentity.entity.DynamicObject object, boolean refAsId) {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("id", object.getPkValue());
        for (kd.bos.entity.property.IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                kd.bos.dataentity.entity.DynamicObject ref = (kd.bos.dataentity.entity.DynamicObject) value;
                value = refAsId ? ref.getPkValue() : dynamicObject2Map(ref, false);
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    /**
     * 基础资料或主键的 long 值：对象取主键，空为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
