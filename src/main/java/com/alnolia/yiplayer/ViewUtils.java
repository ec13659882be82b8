package com.alnolia.yiplayer;

import android.view.View;

/**
 * View position helpers for the controller's popups.
 */
public class ViewUtils {

    /**
     * The view's left edge in screen coordinates.
     */
    public static int getScreenX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }
}
