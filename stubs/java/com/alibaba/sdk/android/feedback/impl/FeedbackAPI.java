// Stand-in for the Alibaba user-feedback SDK (com.alibaba.sdk.android.feedback), which can't be
// had here. Its feedback screen is a hosted web page that can't be reached, so none opens.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

/**
 * User feedback.
 */
public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";

    public static void init(Application app, String appKey, String appSecret) {
    }

    /** Would open the hosted feedback screen; the feedback service can't be reached here. */
    public static void openFeedbackActivity() {
        Log.w(TAG, "feedback service unreachable; no feedback screen opened");
    }
}
