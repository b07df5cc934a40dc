/*
 * Immutable key for detecting duplicate invoicing-item rows. Two instances are equal when all four
 * fields match, and nulls count as equal values. Because equals and hashCode use the same fields,
 * instances can be used in hash sets and maps. The shorter constructors leave the trailing fields
 * null.
 */
package kd.imc.bdm.formplugin.goodsinfo.message;

import java.util.Objects;

/**
 * 开票项明细的重复校验标识：来源类型、名称、规格型号、商品编码相同即为同一明细
 */
public class GoodsInfoItemMessage {
    private final String sourceType;
    private final String name;
    private final String modelUnit;
    private final String modelCode;

    /**
     * Model unit and model code stay null, so this key equals only other keys built with the same
     * source type and name and no unit or code.
     */
    public GoodsInfoItemMessage(String sourceType, String name) {
        this(sourceType, name, null, null);
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit) {
        this(sourceType, name, modelUnit, null);
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit, String modelCode) {
        this.sourceType = sourceType;
        this.name = name;
        this.modelUnit = modelUnit;
        this.modelCode = modelCode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    public String getModelUnit() {
        return modelUnit;
    }

    public String getModelCode() {
        return modelCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoodsInfoItemMessage)) {
            return false;
        }
        GoodsInfoItemMessage that = (GoodsInfoItemMessage) o;
        // Objects.equals compares nulls safely, so keys ("1", "pen", null, null) and ("1", "pen",
        // null, null) are equal, but ("1", "pen", "box", null) is not equal to either.
        return Objects.equals(sourceType, that.sourceType) && Objects.equals(name, that.name)
                && Objects.equals(modelUnit, that.modelUnit) && Objects.equals(modelCode, that.modelCode);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps equal keys in the same hash bucket.
        return Objects.hash(sourceType, name, modelUnit, modelCode);
    }

    @Override
    public String toString() {
        return "GoodsInfoItemMessage{sourceType=" + sourceType + ", name=" + name + ", modelUnit=" + modelUnit
                + ", modelCode=" + modelCode + '}';
    }
}
