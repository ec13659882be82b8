// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
// Written from the app's callers: the platforms the share panel and the sign-in flow name.
package com.umeng.socialize.bean;

/**
 * Share / sign-in platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA,
    QQ,
    QZONE,
    MORE
}
