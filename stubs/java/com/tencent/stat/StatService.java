// Stand-in for Tencent MTA statistics (com.tencent.stat), which can't be had here.
// No statistics service is reachable: events are accepted and dropped.
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

/**
 * Event statistics.
 */
public class StatService {

    /**
     * Would start reporting to the statistics service; there is none here, so nothing starts and
     * the answer is false.
     */
    public static boolean startStatService(Context context, String appKey, String requiredSdkVersion) {
        return false;
    }

    /** A counted event with key-value properties. Dropped. */
    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
    }

    /** Start of a timed event; paired with trackCustomEndEvent by id and labels. Dropped. */
    public static void trackCustomBeginEvent(Context context, String eventId, String... labels) {
    }

    /** End of a timed event. Dropped. */
    public static void trackCustomEndEvent(Context context, String eventId, String... labels) {
    }
}
