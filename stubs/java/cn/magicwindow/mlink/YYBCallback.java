// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow.mlink;

import android.content.Context;

/**
 * Answer of MLink.checkYYB: onSuccess when a link left by an app-store install was routed,
 * onFailed when none was waiting.
 */
public interface YYBCallback {
    void onFailed(Context context);

    void onSuccess();
}
