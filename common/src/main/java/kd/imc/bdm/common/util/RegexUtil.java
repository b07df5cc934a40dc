/*
 * Format-only checks for identity card numbers and e-mail addresses; null always gives false, and
 * no check digit is verified.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegexUtil {

    private static final Pattern ID_CARD = Pattern.compile("^\\d{15}$|^\\d{17}[0-9Xx]$");
    /**
     * An e-mail must have a local part, an @, one or more dot-separated labels, and a final
     * letters-only label of at least two characters.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 身份证号：15 位数字，或 17 位数字加一位数字或 X
     */
    public static boolean isIDCard(String idCard) {
        return idCard != null && ID_CARD.matcher(idCard).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
