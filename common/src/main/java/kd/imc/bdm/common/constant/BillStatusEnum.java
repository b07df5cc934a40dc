/*
 * Bill status codes; the only constant, AUDIT_SUCCESS, maps to the stored code C.
 */
package kd.imc.bdm.common.constant;

/**
 * 单据（基础资料）状态
 */
public enum BillStatusEnum {
    /** 已审核 */
    AUDIT_SUCCESS("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
