package kd.imc.bdm.common.constant;

/**
 * 发票抬头（购方）类型
 */
public enum InvoiceBuyerTypeEnum {
    company("1", "企业");

    private final String typeCode;
    private final String typeName;

    InvoiceBuyerTypeEnum(String typeCode, String typeName) {
        this.typeCode = typeCode;
        this.typeName = typeName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTypeName() {
        return typeName;
    }
}
