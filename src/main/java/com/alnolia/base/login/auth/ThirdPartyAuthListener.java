package com.alnolia.base.login.auth;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Progress of a third-party sign-in (the social SDK's authorisation).
 */
public interface ThirdPartyAuthListener {
    void onStart();

    /**
     * @param type   the platform signed in with
     * @param values the platform's user info and credentials
     */
    void onComplete(SHARE_MEDIA type, Map<String, String> values);

    void onCancel();

    void onError(Throwable error);
}
