// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
package com.umeng.socialize;

/**
 * Options handed to UMShareAPI.setShareConfig.
 */
public class UMShareConfig {
    private boolean needAuthOnGetUserInfo;

    /** Whether a user-info request asks the platform to authorise again each time. */
    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        this.needAuthOnGetUserInfo = need;
        return this;
    }
}
