/*
 * Maps reviewer strategies to codes: "1" for a chosen reviewer and "2" for manual entry; there is
 * no reverse lookup.
 */
package kd.imc.bdm.common.enums;

/**
 * 复核人策略，编码与策略表单的下拉项一致
 */
public enum ReviewerStrategyEnum {

    /** 指定复核人 */
    APPOINT_REVIEWER("1"),
    /** 手工录入复核人 */
    PERSON_EDIT("2");

    private final String code;

    ReviewerStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
