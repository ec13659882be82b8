/*
 * Detects whether the device relies on an on-screen navigation bar, caches that answer and the
 * bar's pixel height in one shared instance, and toggles the bar through a decor view's system UI
 * visibility flags. refresh must run with a non-null context before the other instance methods are
 * useful. Until then the cached flag is false, so hideNavigationBar and showNavigationBar return
 * at once and getNavigationBarHeight reports 0. QualityPopup adds the cached height to the x
 * position of its popup.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnolia.common.util.Logger;

@SuppressWarnings("deprecation")
public class NavigationBarUtil {

    private static final String TAG = "NavigationBarUtil";
    private boolean hasNavigationBar;
    private int navigationBarHeight;
    private static NavigationBarUtil instance = null;

    private NavigationBarUtil() {
    }

    public static NavigationBarUtil getInstance() {
        if (instance == null) {
            instance = new NavigationBarUtil();
        }
        return instance;
    }

    /**
     * A null context leaves both cached values as they were rather than resetting them.
     */
    public void refresh(Context context){
        if (context != null){
            hasNavigationBar = hasSoftNavigationBar(context);
            navigationBarHeight = calculateNavigationBarHeight(context);
        }
    }

    /**
     * True only when the device reports neither a permanent menu key nor a hardware back key;
     * either key alone is taken to mean there is no soft bar.
     */
    public boolean hasSoftNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Computed fresh on each call, unlike the cached getNavigationBarHeight. Returns 0 without
     * touching resources when no soft bar is detected; otherwise it reads the framework's
     * navigation_bar_height dimension as whole pixels.
     */
    public int calculateNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        if (hasSoftNavigationBar(context)) {
            Resources rs = context.getResources();
            int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = rs.getDimensionPixelSize(id);
        }
        return navigationBarHeight;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public void hideNavigationBar(View decorView) {
    	if (!hasNavigationBar || decorView == null) {
    		return;
    	}

    	Logger.debug(TAG, "hideNavigationBar");

        int uiOptions = decorView.getSystemUiVisibility();
        // Acts only when the hide-navigation bit is clear, so repeated calls do not rewrite the
        // flags. On KitKat or later all three flags are ORed in, giving hide-navigation,
        // fullscreen and immersive together; on older levels only the flags that level defines are
        // added.
        if ((uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    public void showNavigationBar(View decorView) {
    	if (!hasNavigationBar || decorView == null) {
    		return;
    	}

    	Logger.debug(TAG, "showNavigationBar");

        int uiOptions = decorView.getSystemUiVisibility();
        // Mirrors hideNavigationBar: it runs only when the hide-navigation bit is set, clears the
        // same three flags, and leaves any other visibility bits as they were.
        if ((uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
