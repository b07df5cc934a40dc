/*
 * Maps buyer (invoice title) types to their type codes; only the enterprise type is defined, with
 * code "1".
 */
package kd.imc.bdm.common.constant;

/**
 * 发票抬头（购方）类型
 */
public enum InvoiceBuyerTypeEnum {
    /** 企业 */
    company("1");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
