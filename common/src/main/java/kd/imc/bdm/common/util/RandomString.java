/*
 * Generates random strings from uppercase letters, digits, or both, using one SecureRandom shared
 * by all calls.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public class RandomString {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomString() {
    }

    /**
     * @param length 长度
     * @param letters 含字母
     * @param digits 含数字
     */
    public static String nextString(int length, boolean letters, boolean digits) {
        // With both flags true, the pool holds 36 characters, each picked uniformly. With both
        // flags false, the pool is empty and nextInt(0) throws IllegalArgumentException, unless
        // length is 0, in which case an empty string is returned.
        String chars = (letters ? LETTERS : "") + (digits ? DIGITS : "");
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
