/*
 * Callback contract through which the password, third-party and session login flows each report a
 * success flag and the raw result text.
 */
package com.alnolia.base.login.callback;

public interface LoginCallback {
    void onLoginResult(boolean isSuccess, String resultData);

    void onThirdPartyResult(boolean isSuccess, String resultData);

    void onSessionResult(boolean isSuccess, String resultData);
}
