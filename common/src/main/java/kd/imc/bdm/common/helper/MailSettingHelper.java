/*
 * Backs a custom mail setting form. SMTP credentials are checked by opening and closing a real
 * connection. Template previews are produced by replacing each known placeholder with a fixed
 * sample value, and getShowTemplate only forwards to replacePlaceholder.
 */
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

/**
 * 自定义邮件配置：邮箱服务器连接测试与模板预览
 */
public class MailSettingHelper {

    /**
     * 模板占位符 -> 预览用的示例值
     */
    private static final Map<String, String> PLACEHOLDER_SAMPLES = new LinkedHashMap<>(8);

    static {
        // No key contains another, so the order in which replacements run does not change the
        // result.
        PLACEHOLDER_SAMPLES.put("${buyername}", "示例单位");
        PLACEHOLDER_SAMPLES.put("${invoicecode}", "482123530786");
        PLACEHOLDER_SAMPLES.put("${invoiceno}", "94117473");
        PLACEHOLDER_SAMPLES.put("${issuetime}", "2023-08-01");
        PLACEHOLDER_SAMPLES.put("${totalamount}", "100");
    }

    private MailSettingHelper() {
    }

    /**
     * 以 SMTP 登录邮箱服务器
     * @return 连接失败的原因，成功时为空串
     */
    public static String testMailServer(String userName, String password, String serverAddress, int port, boolean ssl) {
        Properties props = new Properties();
        // Authentication is always requested; the ssl flag turns implicit SSL on or off for the
        // connection.
        props.put("mail.smtp.host", serverAddress);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        // try-with-resources closes the transport whether connect succeeds or fails, so a test
        // leaves no connection open.
        try (Transport transport = Session.getInstance(props).getTransport("smtp")) {
            transport.connect(serverAddress, port, userName, password);
            return "";
        } catch (MessagingException e) {
            // Only messaging failures become a message; an empty result means login succeeded, and
            // any other exception propagates to the caller.
            return "邮箱服务器连接失败：" + e.getMessage();
        }
    }

    /**
     * 占位符替换为示例值，用于预览
     */
    public static String replacePlaceholder(String text) {
        if (text == null) {
            return "";
        }
        String result = text;
        // Each placeholder is replaced wherever it occurs, e.g. "尊敬的${buyername}" becomes
        // "尊敬的示例单位". A placeholder not in the map, such as ${other}, is left as written.
        for (Map.Entry<String, String> sample : PLACEHOLDER_SAMPLES.entrySet()) {
            result = result.replace(sample.getKey(), sample.getValue());
        }
        return result;
    }

    /**
     * 自定义正文的预览内容
     */
    public static String getShowTemplate(String mailBody) {
        return replacePlaceholder(mailBody);
    }
}
