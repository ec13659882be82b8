package com.alnolia.common.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Formats a duration in milliseconds with the given pattern, in UTC so that no time-zone
     * offset is added. The format passed in is not changed.
     */
    public static String formatDuration(long durationMs, DateFormat format) {
        DateFormat utc = (DateFormat) format.clone();
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(durationMs));
    }
}
