// Stand-in for Tencent MTA statistics (com.tencent.stat), which can't be had here.
// No crash report is sent anywhere and no crash handler is installed (Bugly, which is served,
// does the app's crash reporting).
package com.tencent.stat;

import android.content.Context;

/**
 * Crash-report switches.
 */
public class StatCrashReporter {
    private static StatCrashReporter instance;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) {
            instance = new StatCrashReporter();
        }
        return instance;
    }

    public void setJavaCrashHandlerStatus(boolean enabled) {
    }

    public void setJniNativeCrashStatus(boolean enabled) {
    }
}
