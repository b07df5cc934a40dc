/*
 * Builds comma-separated select-field lists from an entity's metadata, such as the list
 * InputPermissionUtils passes to loadSingle.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IDataEntityProperty;

/**
 * 实体属性工具
 */
public class PropertieUtil {

    /**
     * 实体全部属性名，逗号分隔
     * @param includeEntry 是否包含分录
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean includeEntry) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Entry properties are skipped only when includeEntry is false, matched by name
            // against the type's entry names.
            if (includeEntry || !type.getEntryNames().contains(property.getName())) {
                names.add(property.getName());
            }
        }
        // Names keep metadata order, and an entity with no properties gives an empty string.
        return String.join(",", names);
    }

    /**
     * 实体全部属性名（含分录），逗号分隔
     */
    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, true);
    }
}
