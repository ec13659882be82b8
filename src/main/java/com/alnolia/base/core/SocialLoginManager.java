/*
 * Starts a Weixin, QQ or Sina sign-in through the Umeng SDK from one shared instance and relays
 * the SDK's start and completion events to a caller's ThirdPartyAuthListener. Each login stores
 * its listener in a single field, and the one SDK listener forwards to whichever listener is
 * stored at the time the answer arrives. The host activity must pass its onActivityResult to
 * handleActivityResult so the SDK can deliver the platform client's answer.
 */
package com.alnolia.base.core;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.base.login.auth.ThirdPartyAuthListener;
import com.alnolia.common.util.AppContext;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Third-party sign-in through the Umeng social SDK. The platform's answer goes to the listener of
 * the latest sign-in until clearLoginCallback.
 */
public class SocialLoginManager {

    private static SocialLoginManager instance;

    /**
     * Replaced by every login and set to null by clearLoginCallback; while null, the SDK's events
     * are dropped.
     */
    private ThirdPartyAuthListener loginCallback;

    /**
     * One SDK listener shared by every login; only onStart and onComplete are forwarded, each read
     * from loginCallback at call time.
     */
    private final UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            if (loginCallback != null) {
                loginCallback.onStart();
            }
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (loginCallback != null) {
                loginCallback.onComplete(platform, data);
            }
        }
    };

    private SocialLoginManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SocialLoginManager getInstance() {
        if (instance == null) {
            instance = new SocialLoginManager();
        }
        return instance;
    }

    public void loginWithWeixin(Activity activity, ThirdPartyAuthListener listener) {
        login(activity, SHARE_MEDIA.WEIXIN, listener);
    }

    public void loginWithQq(Activity activity, ThirdPartyAuthListener listener) {
        login(activity, SHARE_MEDIA.QQ, listener);
    }

    public void loginWithSina(Activity activity, ThirdPartyAuthListener listener) {
        login(activity, SHARE_MEDIA.SINA, listener);
    }

    private void login(Activity activity, SHARE_MEDIA platform, ThirdPartyAuthListener listener) {
        // Set before the request so that the SDK's onStart already finds the new listener; a
        // second login replaces the first listener, so any later answer goes to the newer caller.
        loginCallback = listener;
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, authListener);
    }

    /**
     * Hands the platform client's answer to the SDK; the host activity forwards its
     * onActivityResult here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the application context rather than an activity, so the host activity does not have
        // to be passed in.
        UMShareAPI.get(AppContext.getContext()).onActivityResult(requestCode, resultCode, data);
    }

    public void clearLoginCallback() {
        loginCallback = null;
    }
}
