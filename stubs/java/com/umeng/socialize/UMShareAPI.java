// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
// Sign-in answers as it does when the platform's client app isn't there: onStart, then onError.
// Nothing is ever reported as signed in.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Entry point of third-party sign-in.
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Asks the platform for the user's info. The platform's client can't be reached, so the
     * listener gets onStart and then onError.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                new IllegalStateException(platform + " client is not installed"));
    }

    /** Hands on a platform client's answer; no request is ever pending here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
