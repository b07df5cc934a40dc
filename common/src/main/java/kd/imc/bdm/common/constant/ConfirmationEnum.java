/*
 * Yes/no pair, each with a stored value of 1 or 0 and a Chinese label.
 */
package kd.imc.bdm.common.constant;

/**
 * 是/否
 */
public enum ConfirmationEnum {

    YES("1", "是"),
    NO("0", "否");

    private final String value;
    private final String desc;

    ConfirmationEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按描述查找，无匹配返回 null
     */
    public static ConfirmationEnum getByDesc(String desc) {
        for (ConfirmationEnum item : values()) {
            if (item.desc.equals(desc)) {
                return item;
            }
        }
        return null;
    }
}
