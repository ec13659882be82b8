/*
 * Reads the display size in pixels from the application context's resources, fetched anew on each
 * call.
 */
package com.alnolia.common.util;

public class ScreenUtil {

    public static int getScreenWidth() {
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
