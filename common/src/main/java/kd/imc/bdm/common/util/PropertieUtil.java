package kd.imc.bdm.common.util;

/**
 * 实体属性工具
 */
public class PropertieUtil {

    /**
     * 实体全部属性名，逗号分隔
     * @param includeEntry 是否包含分录
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean includeEntry) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.entity.property.IDataEntityProperty property : type.getProperties()) {
            if (includeEntry || !type.getEntryNames().contains(property.getName())) {
                names.add(property.getName());
            }
        }
        return String.join(",", names);
    }

    /**
     * 实体全部属性名，逗号分隔
     */
    public static String getAllPropertiesSplitByComma(String entityName) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.entity.property.IDataEntityProperty property : kd.bos.entity.EntityMetadataCache
                .getDataEntityType(entityName).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }
}
