/*
 * Maps enterprise qualification codes to display names, and getByName turns a display name back
 * into its constant by exact comparison.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业资质（tobaccomark）
 */
public enum EnterpriseQualificationEnum {

    TOBACCO_PRODUCE("1", "卷烟生产企业"),
    TOBACCO_WHOLESALE("2", "卷烟批发企业");

    private final String code;
    private final String name;

    EnterpriseQualificationEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按名称查找，无匹配返回 null
     */
    public static EnterpriseQualificationEnum getByName(String name) {
        // Returns null for a null or unmatched name, so callers must check the result before
        // calling getCode.
        for (EnterpriseQualificationEnum item : values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
