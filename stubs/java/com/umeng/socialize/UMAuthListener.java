// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Result of a third-party sign-in request (UMShareAPI.getPlatformInfo).
 */
public interface UMAuthListener {
    /** action code passed with a user-info request */
    int ACTION_GET_PROFILE = 2;

    void onStart(SHARE_MEDIA platform);

    /** The platform signed the user in; data holds the user's id and credentials. */
    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);
}
