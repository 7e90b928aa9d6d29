/*
 * Static helpers that format millisecond durations as zero-padded clock text, test and recase
 * strings, cut substrings around marker strings, format the current time with a SimpleDateFormat
 * pattern, and build random codes. Each method works on its own arguments and keeps no mutable
 * state. The only shared values are encoding-name constants, which are computed once when the
 * class loads.
 */
package com.normelor.receive;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringUtils {

    public static final String GB2312 = "GB2312";
    public static final String SHIFT_JIS = "SJIS";

    private static final String EUC_JP = "EUC_JP";
    private static final String UTF8 = "UTF8";
    private static final String ISO88591 = "ISO8859_1";

    /**
     * Read once during class initialisation and kept for the life of the class.
     */
    private static final String PLATFORM_DEFAULT_ENCODING =
        Charset.defaultCharset().name();
    /**
     * True when the platform default charset name equals SJIS or EUC_JP, ignoring case.
     */
    private static final boolean ASSUME_SHIFT_JIS =
        SHIFT_JIS.equalsIgnoreCase(PLATFORM_DEFAULT_ENCODING) ||
        EUC_JP.equalsIgnoreCase(PLATFORM_DEFAULT_ENCODING);

    /**
     * Private so the class is used only through its static members.
     */
    private StringUtils() {
    }

    /**
     * Parses ms as whole milliseconds and truncates it to seconds, then splits that into hours,
     * minutes and seconds, padding each part to two digits. Example: "3725000" gives 3725 s, which
     * is 1 hour with 125 s left, then 2 minutes and 5 s, so the result is "01:02:05". Hours of 100
     * or more keep all their digits. A non-numeric string makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static String getTimeMS(String ms) {
        int totalSeconds = Integer.valueOf(ms) / 1000;  // 秒
        int hourCount = totalSeconds / 3600;
        // Seconds left over after the whole hours; later split into minutes and seconds.
        int secondsInHour = totalSeconds - hourCount * 60 * 60;
        int minuteCount = secondsInHour / 60;
        String hours = hourCount + "";
        String minutes = minuteCount + "";
        String seconds = (secondsInHour - minuteCount * 60) + "";
        if(hours.length()==1){
            hours = "0" + hours;
        }
        if(minutes.length()==1){
            minutes = "0" + minutes;
        }
        if(seconds.length()==1){
            seconds = "0" + seconds;
        }
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Only null or zero length counts as empty, so a string of spaces is not empty here.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Trims before testing, so "  " gives false here even though isEmpty("  ") is also false.
     */
    public static boolean isNotEmpty(String str) {
        if (str == null) {
            return false;
        }
        if (str.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello"; null
     * and "" both give "".
     */
    public static String getConvert(String str) {
        if (isEmpty(str)) {
            return "";
        }
        String first = str.substring(0, 1);
        String after = str.substring(1);
        first = first.toUpperCase();
        after = after.toLowerCase();
        return first + after;
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute, and
     * leaves out the hours part and its colon when hours is zero. Example: 3725000 gives
     * "01:02:05", while 65000 gives "01:05". Minutes and seconds always take two digits.
     */
    public static String getDurationText(long duration) {
        StringBuilder sbDuration = new StringBuilder();
        int hours = (int) (duration / (60 * 60 * 1000));
        int minutes = (int) (((duration % (60 * 60 * 1000)) / (60 * 1000)));
        int seconds = (int) (((duration % (60 * 1000)) / 1000));
        if (hours > 0) {
            if (hours < 10) {
                sbDuration.append("0");
            }
            sbDuration.append(String.valueOf(hours));
            sbDuration.append(":");
        }
        if (minutes > 0) {
            if (minutes < 10) {
                sbDuration.append("0");
            }
            sbDuration.append(String.valueOf(minutes));
            sbDuration.append(":");
        } else {
            sbDuration.append("00:");
        }
        if (seconds > 0) {
            if (seconds < 10) {
                sbDuration.append("0");
            }
            sbDuration.append(String.valueOf(seconds));
        } else {
            sbDuration.append("00");
        }
        return sbDuration.toString();
    }

    /**
     * <p>
     * 字符串截取
     * </p>
     * 
     * @param s            原字符串
     * @param startString  截取开始的子字符串
     * @param endString    截取结束的子字符串
     */
    public static String subString(String s, String startString,
            String endString) {
        // Both markers are found by their first occurrence, and the end marker is searched from
        // the start of s, not from after startString.
        int start = s.indexOf(startString);
        int end = s.indexOf(endString);
        if (start < 0) {
            // A missing marker gives back a message string rather than a substring, so callers
            // can't tell the two apart by type.
            return "字符串 :---->" + s + "<---- 中不存在 " + startString + ", 无法截取目标字符串";
        }
        if (end < 0) {
            return "字符串 :---->" + s + "<---- 中不存在 " + endString + ", 无法截取目标字符串";
        }

        // Cuts from the start marker up to the end marker, then drops the start marker. Example: s
        // "a[xy]b" with "[" and "]" gives "[xy" and then "xy".
        return s.substring(start, end).substring(startString.length());
    }

    /**
     * <p>
     * 取起始子字符串之后的第二个字符
     * </p>
     * 
     * @param s            原字符串
     */
    public static String subString(String s, String startString) {
        int start = s.indexOf(startString);
        // Takes startString plus the two characters after it and keeps only the last one. Example:
        // s "id=ab" with "id" gives "id=a" and then "a". s must hold at least two characters after
        // the first startString.
        String ss = s.substring(start, start + startString.length() + 2);
        return ss.substring(ss.length() - 1, ss.length());

    }

    /**
     * <p>
     * 前几个字符串
     * </p>
     * 
     * @param s            原字符串
     */
    public static String subString(String s, String startString,
            int sublength) {
        if (isEmpty(s)) {
            return "";
        } else {
            // The prefix before the first startString; its length plus one serves as a one-based
            // start index. startString must occur in s.
            String startString1 = s.substring(0, s.indexOf(startString));
            int cut_start_index = startString1.length() + 1;
            int cut_end_index = cut_start_index + sublength;
            // Clamps the end so only the characters remaining from the marker are taken. Example:
            // s "abXcdef", marker "X", sublength 3 gives start 3, end 6 and substring(2,5), which
            // is "Xcd". With sublength 10, 10 > 7-3+1, so end becomes 5+3=8 and the result is
            // "Xcdef".
            if (sublength > (s.length() - cut_start_index + 1)) {
                cut_end_index = s.length() - cut_start_index + 1;
                cut_end_index += cut_start_index;
            }
            return s.substring(cut_start_index - 1, cut_end_index - 1);

        }
    }

    /**
     * <p>
     * 获取当前系统时间(yyyy-MM-dd/yyyyMMdd/yyyyMM/HH:mm:ss)
     * </p>
     * 
     * @param format    样式格式
     * @return 返回当前系统时间的字符串
     */
    public static String getCurrentDate(String format) {
        // Formats the current moment with the given pattern, e.g. "yyyyMMdd".
        return getFormatDateTime(new Date(), format);
    }

    public static String getFormatDateTime(Date date, String format) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between callers. The default locale and time zone apply.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * <p>
     * 创建随机字符串
     * </p>
     * 
     * @param numberFlag    是否只是数字
     * @param length        数字长度
     * @return String
     */
    public static String createRandom(boolean numberFlag, int length) {
        // Builds length characters from the alphabet and retries the whole string until it holds
        // at least two digits. With numberFlag every character is a digit, so one pass is enough.
        // length must be at least 2 for the loop to finish.
        boolean retry = true;
        // The letter set leaves out l and o.
        String chars = numberFlag ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
        int charsLength = chars.length();
        String text = "";
        while (retry) {
            int charCount = 0;
            text = "";
            for (int n = 0; n < length; n++) {
                // Math.random() is below 1, so the index stays within 0..charsLength-1.
                int randomIndex = (int) (Math.floor(Math.random() * charsLength));
                char tempChar = chars.charAt(randomIndex);
                if ('0' <= tempChar && tempChar <= '9') {
                    charCount++;
                }
                text += chars.charAt(randomIndex);
            }
            if (charCount >= 2) {
                retry = false;
            }
        }
        return text;
    }
}
