// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
package com.umeng.socialize.media;

/**
 * A web link to share: url, title, description and thumbnail.
 */
public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
