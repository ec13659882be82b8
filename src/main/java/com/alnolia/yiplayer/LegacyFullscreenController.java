/*
 * Hides the status bar with window flags only and keeps the visibility state in its own boolean.
 * init lays the window over the whole screen unless translucent status was requested. hide and
 * show change the window fullscreen flag only when the fullscreen bit is set, which immersive also
 * carries. Either way they then notify the listener and update the state.
 */
package com.alnolia.yiplayer;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreenController extends FullscreenController {

    /**
     * Starts true: the bars count as visible until hide runs.
     */
    private boolean shown = true;

    protected LegacyFullscreenController(Activity activity, View view, int flags) {
        super(activity, view, flags);
    }

    @Override
    public void init() {
        // lay the window out over the whole screen
        if ((flags & FLAG_TRANSLUCENT_STATUS) == 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void hide() {
        if ((flags & FLAG_FULLSCREEN) != 0) {
            // Set the fullscreen flag
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The listener runs before shown changes, so a listener that calls isShown still sees the
        // old value.
        listener.onVisibilityChanged(false);

        shown = false;
    }

    @Override
    public void show() {
        if ((flags & FLAG_FULLSCREEN) != 0) {
            // Clear the fullscreen flag
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        listener.onVisibilityChanged(true);

        shown = true;
    }
}
