// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
package com.umeng.socialize;

/**
 * App keys of the share / sign-in platforms, set once at start-up. No platform service is
 * reachable here, so the keys are only kept.
 */
public class PlatformConfig {
    private static String weixinId, weixinSecret;
    private static String qqId, qqKey;
    private static String sinaKey, sinaSecret, sinaRedirectUrl;

    public static void setWeixin(String appId, String appSecret) {
        weixinId = appId;
        weixinSecret = appSecret;
    }

    public static void setQQZone(String appId, String appKey) {
        qqId = appId;
        qqKey = appKey;
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        sinaKey = appKey;
        sinaSecret = appSecret;
        sinaRedirectUrl = redirectUrl;
    }
}
