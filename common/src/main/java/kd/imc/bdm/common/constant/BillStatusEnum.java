package kd.imc.bdm.common.constant;

/**
 * 单据（基础资料）状态
 */
public enum BillStatusEnum {
    AUDIT_SUCCESS("C", "已审核");

    private final String code;
    private final String name;

    BillStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
