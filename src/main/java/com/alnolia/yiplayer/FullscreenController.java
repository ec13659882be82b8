/*
 * Picks and drives a way of hiding the system bars for an activity's view. create returns
 * SystemUiFullscreenController on API 11 and above and LegacyFullscreenController below. Callers
 * then use init, hide, show or toggle. Subclasses report each visibility change through the shared
 * listener field.
 */
package com.alnolia.yiplayer;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullscreenController {

    public static final int FLAG_TRANSLUCENT_STATUS = 0x1;

    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Holds the FLAG_FULLSCREEN bit as well, so any test for the fullscreen bit also matches
     * immersive: 0x6 & 0x2 = 0x2.
     */
    public static final int FLAG_IMMERSIVE = FLAG_FULLSCREEN | 0x4;

    private static VisibilityListener emptyListener = new VisibilityListener() {

        @Override
        public void onVisibilityChanged(boolean visible) {}

    };

    protected Activity activity;

    protected View view;

    protected int flags;

    protected VisibilityListener listener = emptyListener;

    protected FullscreenController(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    public static FullscreenController create(Activity activity, View view, int flags) {
        FullscreenController controller;

        if (Build.VERSION.SDK_INT >= 11) {
            controller = new SystemUiFullscreenController(activity, view, flags);
        } else {
            controller = new LegacyFullscreenController(activity, view, flags);
        }

        return controller;
    }

    public abstract void init();

    public abstract boolean isShown();

    public abstract void hide();

    public abstract void show();

    /**
     * The choice follows the subclass's own isShown, which may lag until that subclass records the
     * change.
     */
    public void toggle() {
        if (isShown()) {
            hide();
        } else {
            show();
        }
    }

    public void setListener(VisibilityListener l) {
        // Null falls back to the shared no-op listener, so subclasses can call listener without a
        // null check.
        listener = l != null ? l : emptyListener;
    }

    public static interface VisibilityListener {

        void onVisibilityChanged(boolean visible);

    }
}
