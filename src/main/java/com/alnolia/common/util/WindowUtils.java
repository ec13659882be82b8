package com.alnolia.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers for screens that draw below a coloured status bar.
 */
public class WindowUtils {

    /**
     * Makes the first child of the content view fit the system windows, so that it is padded
     * below the status bar when the window is laid out behind it.
     */
    public static void setFitsSystemWindow(ViewGroup contentRoot) {
        if (contentRoot == null || contentRoot.getChildCount() == 0) {
            return;
        }
        View child = contentRoot.getChildAt(0);
        child.setFitsSystemWindows(true);
        child.requestApplyInsets();
    }

    public static void setupContentView(ViewGroup contentRoot) {
        setFitsSystemWindow(contentRoot);
    }

    /**
     * Colours the status bar white with the given alpha (0-255) and, when darkIcons is set, asks
     * for dark status bar icons (API 23 and later).
     */
    public static void setStatusBar(Activity activity, int alpha, boolean darkIcons) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int a = Math.max(0, Math.min(255, alpha));
        window.setStatusBarColor(Color.argb(a, 255, 255, 255));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
