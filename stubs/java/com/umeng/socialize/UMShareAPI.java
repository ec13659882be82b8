// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
// Sign-in answers as a platform does that lets the user in: onStart, then onComplete with a user id
// and an access token that the stand-in makes fresh for each sign-in. It knows no identities:
// the app's login server decides who the platform's user is.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
     * Asks the platform for the user's info: the listener gets onStart, then onComplete with the
     * platform's "uid" and "accessToken".
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        Map<String, String> data = new HashMap<>();
        data.put("uid", UUID.randomUUID().toString().replace("-", ""));
        data.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
        listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, data);
    }

    /** Hands on a platform client's answer; no request is ever pending here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
