/*
 * Groups three enums for enterprise fields: the receiving channel, the digital issuing channel and
 * the enterprise role. Each enum pairs a stored code with a display name, and each can map a
 * display name back to its constant by a linear scan over values().
 */
package kd.imc.bdm.common.constant;

/**
 * 企业信息常量
 */
public class EnterpriseConstant {

    /**
     * 收票通道（authtype）
     */
    public enum AuthTypeEnum {
        /**
         * Only one constant is defined, so getByName returns it for that exact name and null for
         * any other name.
         */
        NATURAL_SYSTEM_AUTH("2", "乐企平台");

        private final String code;
        private final String name;

        AuthTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * 按名称查找，无匹配返回 null
         */
        public static AuthTypeEnum getByName(String name) {
            // equals is called on the stored name, so a null argument fails every match and
            // returns null instead of throwing.
            for (AuthTypeEnum item : values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 数电开票渠道（issuechannel）
     */
    public enum IssueChannelEnum {
        /**
         * Has the same code and name as the receiving-channel constant but belongs to a separate
         * type, so values of the two enums are never interchangeable.
         */
        NATURAL_SYSTEM_AUTH("2", "乐企平台");

        private final String code;
        private final String name;

        IssueChannelEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * 按名称查找，无匹配返回 null
         */
        public static IssueChannelEnum getByName(String name) {
            for (IssueChannelEnum item : values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 企业角色（enterpriserole）：1 接入单位，2 使用单位
     */
    public enum EnterpriseRoleEnum {
        ACCESS_UNIT("1", "接入单位"),
        USER_UNIT("2", "使用单位");

        private final String code;
        private final String name;

        EnterpriseRoleEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * 按名称查找，无匹配返回 null
         */
        public static EnterpriseRoleEnum getByName(String name) {
            // Matching is exact: "使用单位" returns USER_UNIT, while the same name with a trailing
            // space returns null.
            for (EnterpriseRoleEnum item : values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
