/*
 * Maps drawer strategies to codes: "1" for a chosen drawer and "2" for manual entry; there is no
 * reverse lookup.
 */
package kd.imc.bdm.common.enums;

/**
 * 开票人策略，编码与策略表单的下拉项一致
 */
public enum DrawerStrategyEnum {

    /** 指定开票人 */
    APPOINT_DRAWER("1"),
    /** 手工录入开票人 */
    PERSON_EDIT("2");

    private final String code;

    DrawerStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
