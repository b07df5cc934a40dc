/*
 * Maps SMS configuration bill status letters to descriptions, from in review to approved or
 * rejected.
 */
package kd.imc.bdm.common.enums;

/**
 * 短信配置单据状态（billstatus）
 */
public enum SmsBillStatusEnum {

    AUDITTING("B", "审核中"),
    AUDIT_SUCCESS("C", "审核通过"),
    AUDIT_FAIL("D", "审核不通过");

    private final String statusText;
    private final String description;

    SmsBillStatusEnum(String statusText, String description) {
        this.statusText = statusText;
        this.description = description;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * 状态值的描述，未知状态为 null
     */
    public static String getDescription(String statusText) {
        // Looks up a description by status letter, so "C" gives 审核通过. A null argument or an
        // unlisted letter such as "A" returns null rather than throwing, because the comparison
        // starts from the constant's own value.
        for (SmsBillStatusEnum status : values()) {
            if (status.statusText.equals(statusText)) {
                return status.description;
            }
        }
        return null;
    }
}
