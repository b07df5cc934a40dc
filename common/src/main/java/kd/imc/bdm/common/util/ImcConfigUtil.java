/*
 * Reads parameter rows from invsm_param_configuration, keyed by config_type and config_key,
 * querying the database on every call. The enum overload resolves its type and key through
 * CacheKeyEnum, and RequestUtils uses the two-string overload to find the cloud URL.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 参数配置读取（invsm_param_configuration）
 */
public class ImcConfigUtil {

    private static final String CONFIG_ENTITY = "invsm_param_configuration";

    private ImcConfigUtil() {
    }

    /**
     * 取枚举所指的配置值，不存在时返回 null
     */
    public static String getValue(CacheKeyEnum cacheKey) {
        return getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
    }

    /**
     * 取某一类型的全部配置
     * @param configType 配置类型
     * @return config_key -> config_value，无配置时为空 map
     */
    public static Map<String, String> getValue(String configType) {
        DynamicObjectCollection rows = QueryServiceHelper.query(CONFIG_ENTITY, "config_key,config_value",
                new QFilter[] { new QFilter("config_type", "=", configType) });
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : rows) {
            // If one type has several rows with the same key, a later row in query order replaces
            // the earlier one.
            map.put(row.getString("config_key"), row.getString("config_value"));
        }
        return map;
    }

    /**
     * 取单个配置值，不存在时返回 null
     */
    public static String getValue(String configType, String configKey) {
        // Only config_value is selected, and the row must match both type and key; no match yields
        // null rather than an empty string.
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG_ENTITY, "config_value",
                new QFilter[] { new QFilter("config_type", "=", configType), new QFilter("config_key", "=", configKey) });
        return row == null ? null : row.getString("config_value");
    }
}
