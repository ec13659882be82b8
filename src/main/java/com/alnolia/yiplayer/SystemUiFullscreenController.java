/*
 * Hides the system bars with View system UI flags instead of window flags. The constructor builds
 * three masks from the requested flags and the API level. hide and show only apply a mask. The
 * state and the listener are updated from the visibility callback that init registers, so before
 * init, isShown stays true and no change is reported. Any set bit of fullscreenMask in a callback
 * counts as hidden.
 */
package com.alnolia.yiplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(11)
public class SystemUiFullscreenController extends LegacyFullscreenController {

    private boolean visible = true;

    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener =
            new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Bits still set from fullscreenMask mean the bars are hidden. Below API 16
                    // the window flags are added as well.
                    if ((visibility & fullscreenMask) != 0) {
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            activity.getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        listener.onVisibilityChanged(false);

                        // The system bars are hidden.
                        visible = false;
                    } else {
                        // Reapplies showFlags so the layout flags stay set once the bars come
                        // back.
                        view.setSystemUiVisibility(showFlags);

                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            activity.getWindow().setFlags(0,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        listener.onVisibilityChanged(true);

                        // The system bars are visible again.
                        visible = true;
                    }
                }
            };

    /**
     * Base masks give only low-profile dimming. With FLAG_IMMERSIVE on API 19 and a navigation
     * bar, hideFlags gains both layout flags, FULLSCREEN, HIDE_NAVIGATION and IMMERSIVE.
     * fullscreenMask then covers LOW_PROFILE, FULLSCREEN and HIDE_NAVIGATION.
     */
    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;

    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    private int fullscreenMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected SystemUiFullscreenController(Activity activity, View view, int flags) {
        super(activity, view, flags);

        if ((flags & FullscreenController.FLAG_FULLSCREEN) != 0
            && android.os.Build.VERSION.SDK_INT >= 16) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

            fullscreenMask |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // FLAG_IMMERSIVE holds the fullscreen bit too, so passing only FLAG_FULLSCREEN (0x2 & 0x6
        // = 0x2) also enters this branch.
        if ((flags & FullscreenController.FLAG_IMMERSIVE) != 0
            && ScreenUtils.hasNavigationBar(activity) && Build.VERSION.SDK_INT >= 16
            && !ScreenUtils.shouldKeepNavigationBar()) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            if (android.os.Build.VERSION.SDK_INT >= 19) {
                // From API 19 this keeps the navigation bar hidden when the user touches the
                // screen.
                hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            fullscreenMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void init() {
        view.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
    }

    @Override
    public void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public boolean isShown() {
        return visible;
    }
}
