/*
 * Maps payee strategies to codes: "1" for a chosen payee and "2" for manual entry; there is no
 * reverse lookup.
 */
package kd.imc.bdm.common.enums;

/**
 * 收款人策略，编码与策略表单的下拉项一致
 */
public enum PayeeStrategyEnum {

    /** 指定收款人 */
    APPOINT_PAYEE("1"),
    /** 手工录入收款人 */
    PERSON_EDIT("2");

    private final String code;

    PayeeStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
