// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image (by url) attached to shared content.
 */
public class UMImage {

    public UMImage(Context context, String url) {
    }
}
