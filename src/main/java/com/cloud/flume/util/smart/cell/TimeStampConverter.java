/*
 * Recognises a timestamp string in one of several numeric or textual layouts and adds it to the
 * pack under "_time" as a 19-digit nanosecond count. TSFormat.find tries the enum constants in
 * declaration order; each matches call first filters by length, then derives a nanosecond value,
 * either by right-padding digits or by parsing with a Joda pattern after the constant's clear
 * hook, and stores it in that constant's nano field. convertTo then reads that stored value, so
 * find and convertTo run as one step under the class lock. Values outside the accepted range are
 * rejected, letting a string fall through to later constants.
 */
package com.cloud.flume.util.smart.cell;

import com.cloud.flume.util.smart.Cell;
import com.cloud.flume.util.smart.DataPack;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeStampConverter extends Cell {


    @Override
    public boolean analyse(String str, DataPack pack) throws ParseException {
        // convertTo reads the nano value that this find left in the returned constant. The
        // constants are shared by every converter, so no other find may run in between.
        synchronized (TSFormat.class) {
            final TSFormat tsFormat = TSFormat.find(str);
            if(tsFormat!=null){
                final String nanoStr = tsFormat.convertTo(TSFormat.NANO);
                pack.add("_time",nanoStr);
                return true;
            }
            return false;
        }
    }

    /**
     * Constants carry either an exact digit count (numeric layouts) or a pattern with a minimum
     * and maximum string length; find returns the first constant in this order whose matches
     * succeeds, so for an input two layouts accept, the earlier constant wins.
     */
    private static enum TSFormat {
        SECONDS(10),
        MILLIS(13),
        MICROS(16),
        NANO(19),
        /**
         * Accepts 24 or 25 characters, e.g. "2014-05-13T16:53:20+08:00" (25) cleared to
         * "...+0800", or an offset already written as "+0800" (24).
         */
        ATOM__ISO_8601__RFC_3339__W3C("yyyy-MM-dd'T'HH:mm:ssZ", 24, 25) {
            /**Drops the offset's ':' so that an offset like "+08:00" parses with "Z"*/
            @Override
            protected String clear(String str) {
                StringBuilder sb = new StringBuilder(str);
                // The offset starts after the 19 characters of "yyyy-MM-ddTHH:mm:ss".
                for (int j = sb.length() - 1; j >= 19; j--) {
                    if (sb.charAt(j) == ':') {
                        sb.deleteCharAt(j);
                        break;
                    }
                }
                return sb.toString();
            }
        },
        HTTP_COOKIES__RFC_850("E, dd-MMM-yy HH:mm:ss Z", 30, 33),
        RFC_822__RFC_1036__RFC_1123__RFC_2822__RSS("E, dd MMM yy HH:mm:ss Z", 29, 32),
        /**
         * A 24-character input such as "2014-05-13T16:53:20.123Z" first reaches ATOM, whose parse
         * fails and yields 0, and is only accepted here once clear has rewritten its ending.
         */
        CUS_1("yyyy-MM-dd'T'HH:mm:ss.SSSZ", 24, 24) {
            /**結尾的'Z'替換為"+0000"*/
            @Override
            protected String clear(String str) {
                if (str.charAt(str.length() - 1) == 'Z') {
                    return str.substring(0, str.length() - 1) + "+0000";
                } else {
                    return str;
                }
            }
        },
        /**
         * Exactly 20 characters, e.g. "2014-05-13T16:53:20Z", reusing CUS_1's handling of a
         * trailing 'Z'.
         */
        CUS_2("yyyy-MM-dd'T'HH:mm:ssZ", 20, 20) {
            @Override
            protected String clear(String str) {
                return CUS_1.clear(str);
            }
        },
        /**
         * 19 or 20 characters depending on a one- or two-digit day, e.g. "May 3 16:53:20 2014".
         */
        CUS_3("MMM d HH:mm:ss yyyy", 19, 20),
        /**
         * Same pattern as CUS_3 for inputs without a year, e.g. "May 3 16:53:20" (14 characters);
         * clear appends the current calendar year before parsing.
         */
        CUS_4(CUS_3.formatStr, 14, 15) {
            @Override
            protected String clear(String str) {
                return str + " " + Calendar.getInstance().get(Calendar.YEAR);
            }
        },
        CUS_5("dd-MM-yyyy HH:mm:ss", 19, 19),
        CUS_6("yyyy/MM/dd HH:mm:ss", 19, 19),
        CUS_7("yyyy-MM-dd HH:mm:ss.SSSZ", 28, 28),
        CUS_8("yyyy-MM-dd HH:mm:ss.SSSSSS", 26, 26),
        CUS_9("d/MMM/yyyy:HH:mm:ss Z", 25, 26),
        CUS_10("yyMMdd HH:mm:ss", 15, 15),
        CUS_11("yyyy-MM-dd H:mm:ss",18,19);

        private final String formatStr;//时间格式
        /**
         * One formatter per thread, created on first use from formatStr; null for numeric
         * constants.
         */
        private final ThreadLocal<DateTimeFormatter> format;
        private final int digit;//数字格式的情况下，确定时间的长度
        private final int[] strDigit;//字符串格式的情况下，确定时间最短和最长的长度
        private final boolean isNumFormat;
        /**
         * Result of the latest matches call on this constant; every converter shares it, because
         * each enum constant is a single instance.
         */
        private long nano;

        /**
         * digitRegion must hold exactly two values, the shortest and longest accepted input
         * length.
         */
        TSFormat(String formatStr, int... digitRegion) {
            if (digitRegion.length != 2) {
                throw new IllegalArgumentException();
            }
            this.formatStr = formatStr;
            this.strDigit = digitRegion;
            this.format = new ThreadLocal<DateTimeFormatter>() {
                @Override
                protected DateTimeFormatter initialValue() {
                    return DateTimeFormat.forPattern(TSFormat.this.formatStr);
                }
            };
            this.digit = -1;
            isNumFormat = false;
        }

        TSFormat(int digit) {
            this.digit = digit;
            this.format = null;
            this.formatStr = null;
            this.strDigit = null;
            isNumFormat = true;
        }

        /**
         * @return 非null表示找到，null表示没找到
         */
        public static TSFormat find(String str) throws ParseException {
            for (TSFormat value : TSFormat.values()) {
                if (value.matches(str)) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Numeric targets cut or pad the 19-digit value, e.g. 1400000000123000000 to MILLIS gives
         * "1400000000123"; pattern targets print the value in milliseconds. With NANO as target an
         * in-range value already has 19 digits and is returned as is.
         */
        public String convertTo(TSFormat tsFormat) {
            String res;
            if (tsFormat.format != null) {
                long mills = nano / 1000000;
                res = tsFormat.format.get().print(mills);
            } else {
                res = convertDigit(String.valueOf(nano), tsFormat.digit);
            }
            return res;
        }

        private boolean matches(String str) throws ParseException {
            if (isNumFormat) {
                if (str.length() != digit || !isNumberArr(str)) {
                    return false;
                }
                // Digits are right-padded to NANO's 19, e.g. seconds "1400000000" becomes
                // 1400000000000000000.
                nano = new BigInteger(convertDigit(str, NANO.digit)).longValue();
                // Only values strictly between 1e18 and 2e18 (2001 to 2033) count as a match. The
                // same bounds apply to parsed strings.
                if (!(nano > 1000000000000000000L && nano < 2000000000000000000L)) {
                    return false;
                }
            } else {
                // Pattern layouts only parse inputs whose length lies within strDigit, both ends
                // inclusive.
                if (str.length() < strDigit[0]||str.length()>strDigit[1]) {
                    return false;
                }
                // clear may change the length, so the check above applies to the raw input, not to
                // the rewritten one.
                str = clear(str);
                // Milliseconds are scaled by 1,000,000 to the same nanosecond scale as the numeric
                // branch.
                nano = tryParseMillis(str) * 1000000;
                if (!(nano > 1000000000000000000L && nano < 2000000000000000000L)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 0 where str does not fit the pattern, so that it fails the range check.
         */
        private long tryParseMillis(String str) {
            try {
                return format.get().parseMillis(str);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        private boolean isNumberArr(String str) {
            for (char c : str.toCharArray()) {
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            return true;
        }

        /**
         * Right-pads with '0' or truncates to the given length without rounding, e.g.
         * "1400000000987654321" to 13 gives "1400000000987".
         */
        private String convertDigit(String timeStr, int digit) {
            int len = timeStr.length();
            String res;
            if (len < digit) {
                StringBuilder padding = new StringBuilder();
                for (int j = 0; j < digit - len; j++) {
                    padding.append("0");
                }
                res = timeStr + padding.toString();
            } else if (len > digit) {
                res = timeStr.substring(0, digit);
            } else {
                res = timeStr;
            }
            return res;
        }

        /**
         * 预处理钩子，可以在此把特殊处理的东西drop掉后统一用最简方法处理
         */
        protected String clear(String str) {
            return str;
        }
    }
}
