/*
 * Static date helpers for the key time limits and the time picker: the current time or an offset
 * time, the picker's year range, whether a millisecond timestamp string is older than a count of
 * minutes or hours, date ordering, and formatting. Each call builds its own Calendar or formatter.
 */
package com.taltefen.library.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 短期钥匙离线可用时长（分钟），也是钥匙列表的刷新间隔
     */
    public static final String PER_SHORT_TIME = "30";
    /**
     * 长期钥匙离线可用时长（小时）
     */
    public static final String PER_LONG_TIME = "72";

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 时间选择器可选的年份跨度
     */
    private static final int PICKER_YEARS = 10;

    public static Date getCurDate() {
        return new Date();
    }

    /**
     * 当前时间往后 minutes 分钟
     */
    public static Date getInitTime(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * 时间选择器的起始时间：今年 1 月 1 日 00:00:00
     */
    public static Calendar getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        // set(year, month, day, h, m, s) keeps the current milliseconds, so they are cleared here
        // to make the start exact.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 时间选择器的结束时间：PICKER_YEARS 年后的 12 月 31 日 23:59:59
     */
    public static Calendar getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR) + PICKER_YEARS, Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 距离 time（毫秒时间戳）是否已超过 minutes 分钟；无法解析时按已超过处理
     */
    public static boolean moreThanMinutes(String time, String minutes) {
        try {
            // Minutes become milliseconds, so "30" gives 1,800,000 ms. A timestamp in the future
            // gives a negative difference and so false, and the limit itself is not yet past.
            return System.currentTimeMillis() - Long.parseLong(time) > Long.parseLong(minutes) * 60 * 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * 距离 time（毫秒时间戳）是否已超过 hours 小时；无法解析时按已超过处理
     */
    public static boolean moreThanHours(String time, String hours) {
        try {
            // Same as above in hours: "72" gives 259,200,000 ms.
            return System.currentTimeMillis() - Long.parseLong(time) > Long.parseLong(hours) * 60 * 60 * 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * first 不晚于 second 时返回 true；任一为 null 返回 false
     */
    public static boolean isTimeAccess(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // compareTo returns 0 for equal times, so equal dates return true.
        return first.compareTo(second) <= 0;
    }

    /**
     * 毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateToString(long milliseconds) {
        // A new formatter is made on each call, in the default time zone and locale, so no
        // SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(TIME_PATTERN).format(new Date(milliseconds));
    }
}
