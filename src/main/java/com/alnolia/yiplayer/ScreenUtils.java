package com.alnolia.yiplayer;

import android.app.Activity;
import android.content.Context;

/**
 * Screen size and navigation-bar queries for the player widgets.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean hasNavigationBar(Activity activity) {
        return NavigationBarUtil.getInstance().hasSoftNavigationBar(activity);
    }

    /**
     * True on devices whose navigation bar must stay visible in fullscreen; no device is listed.
     */
    public static boolean shouldKeepNavigationBar() {
        return false;
    }
}
