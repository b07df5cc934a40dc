/*
 * Converts between Date and yyyy-MM-dd text: format passes null through, and stringToDate turns
 * blank text into null.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 按 yyyy-MM-dd 格式化，null 返回 null
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * 按指定格式格式化，null 返回 null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 解析 yyyy-MM-dd，空串返回 null
     * @throws KDBizException 格式不符，信息中带原文
     */
    public static Date stringToDate(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // Only the trimmed text is parsed, e.g. " 2024-01-05 " gives 5 January at midnight in
            // the default time zone; the exception message keeps the untrimmed input.
            return new SimpleDateFormat(YYYY_MM_DD).parse(str.trim());
        } catch (ParseException e) {
            throw new KDBizException("日期格式错误:" + str);
        }
    }
}
