/*
 * Static string helpers for display: blank checks, padding of one- or two-character labels, HTML
 * stripping, duration and date formatting, and split and join. The two date formats are shared
 * static SimpleDateFormat instances that use the default locale and time zone.
 */
package com.alnolia.yiplayer.util;

import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StringUtil {
    static private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    static private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static public String defaultText = "";

    static public boolean isBlank(String text) {
        // Whitespace-only strings count as blank, as does null.
        return text == null || "".equals(text.trim());
    }

    /**
     * "a" becomes " a " and "ab" becomes "a b", so both come out three characters long; longer,
     * blank or null text is returned unchanged.
     */
    static public String padShortText(String text) {
        if (!isBlank(text)) {
            if (text.length() == 1) {
                text = " " + text + " ";
            } else if (text.length() == 2) {
                text = text.substring(0, 1) + " " + text.substring(1);
            }
        }

        return text;
    }

    static public String stripHtml(String html) {

        // Blank or null input, or a parse failure, returns the argument unchanged.
        if (!isBlank(html)) {
            try {
                Spanned spann = Html.fromHtml(html);
                if (spann != null) {
                    html = spann.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return html;
    }

    /**
     * Treats duration as seconds. Example: 3725 gives 1 hour, 3725 % 3600 = 125 gives 2 minutes,
     * and 125 % 60 = 5 seconds, so the result is "01:02:05". Hours of 100 or more print in full,
     * e.g. 360000 gives "100:00:00".
     */
    static public String formatDuration(int duration) {
        // The shortcut returns what the general path would also give for 0.
        if (duration == 0) {
            return "00:00:00";
        }

        String time = "";
        int hours = duration / 60 / 60;
        duration = duration % 3600;
        int minutes = duration / 60;
        duration = duration % 60;
        int seconds = duration;

        String strHour = String.format("%d", hours);
        String strMinutes = String.format("%d", minutes);
        String strSeconds = String.format("%d", seconds);

        if (hours < 10) {
            strHour = "0" + hours;
        }
        if (minutes < 10) {
            strMinutes = "0" + minutes;
        }
        if (seconds < 10) {
            strSeconds = "0" + seconds;
        }

        time = strHour + ":" + strMinutes + ":" + strSeconds;

        return time;
    }

    /**
     * String.split already drops trailing empty strings; removeEmptyEntries also drops
     * whitespace-only pieces elsewhere, but kept pieces are not trimmed. Example: "a, ,b," split
     * on "," gives [a, " ", b], or [a, b] when removing empties. Null input throws rather than
     * returning an empty list.
     */
    public static List<String> split(final String input, final String regex,
                                     final boolean removeEmptyEntries) throws Exception {
        List<String> list = new ArrayList<String>();
        if (null != input) {
            String[] str = input.split(regex);
            for (int i = 0; i < str.length; i++) {
                if (removeEmptyEntries && "".equals(str[i].trim())) {
                    continue;
                }
                list.add(str[i]);
            }
        } else {
            throw new Exception("Invalid parameter: input is NULL.");
        }
        return list;
    }

    /**
     * 格式“HH:mm:ss”输出日期时间
     */
    static public String formatTime(Date date) {
        // A null date formats as "".
        return date != null ? timeFormat.format(date) : "";
    }

    static public String formatDateTime(Date date) {
        return date != null ? dateTimeFormat.format(date) : "";
    }

    public static String join(String[] values) {
        // Uses a single space as the separator.
        return join(values, " ");
    }

    public static String join(String[] values, String separator) {
        String text = null;
        StringBuilder sb = null;

        if (values != null) {
            sb = new StringBuilder();
            // Each element is followed by the separator, and a null element appends "null".
            for (int i = 0; i < values.length; i++) {
                sb.append(values[i]).append(separator);
            }

            if (sb.length() > 0) {
                // Deletes the trailing separator: {"a","b"} gives "a b". Null input returns null,
                // and an empty array returns "".
                sb.setLength(sb.length() - String.valueOf(separator).length());
            }

            text = sb.toString();
        } else {
            if (sb != null) {
                text = sb.toString();
            }
        }

        return text;
    }
}
