/*
 * Each constant pairs a config type with a config key, and both are needed to locate one parameter
 * configuration entry; callers read them through the two getters.
 */
package kd.imc.bdm.common.enums;

/**
 * 参数配置（invsm_param_configuration）的类型与键
 */
public enum CacheKeyEnum {
    /**
     * 发票类型管理：过滤条件额外可选的字段，以逗号分隔
     */
    BDM_INVOICE_TYPE_MANAGE_FIELD("bdm_invoice_type_manage", "filter_field");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
