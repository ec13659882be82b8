package com.alnolia.common.util;

import java.util.Locale;

public class TimeFormatUtil {

    /**
     * @return "mm:ss" for the given seconds (65 gives "01:05"); minutes go past 59 as needed
     */
    public static String formatSeconds(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
