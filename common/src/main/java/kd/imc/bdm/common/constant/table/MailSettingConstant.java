/*
 * Groups the stored values of three mail setting options: which mailbox sends invoices, the
 * template style and the scheme status. Each enum exposes only its string through getValue and
 * none offers a reverse lookup, so a stored value is matched by comparing it with getValue.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 邮件配置（bdm_mail）常量
 */
public class MailSettingConstant {

    private MailSettingConstant() {
    }

    /**
     * 发送发票的邮箱
     */
    public enum SendInvoiceOption {
        // 系统邮箱
        SYSTEM_MAIL("0"),
        // 自定义邮箱
        CUSTOM_MAIL("1");

        private final String value;

        SendInvoiceOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 邮件模板样式
     */
    public enum MailTempOption {
        // 自定义样式
        CUSTOM_STYLE("1");

        private final String value;

        MailTempOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 方案状态
     */
    public enum Status {
        // 禁用
        DISABLE("0"),
        // 启用
        ENABLE("1");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
