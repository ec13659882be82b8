/*
 * Describes one sticker, which is either bundled as resources or fetched from a url, and tracks
 * its download state.
 */
package com.alnolia.xijing.edit.model.entity;

import android.text.TextUtils;

import java.io.File;

public class StickerEntity {
    public static final int STATE_NOT_DOWNLOADED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;
    public int material_id;
    public String poster;
    public int posterResId;

    public int picResId;

    public String url;
    public boolean selected;
    public String fileName;
    public int state;

    public String getFileName() {
        // Derives and caches the name from the url's last path segment, so "x/y/s.zip" gives
        // "s.zip"; a name that is already set is kept.
        if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(url)) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    public void updateState(String stickerDir) {
        // Both resource ids positive means bundled, so no file check is made. Otherwise the url's
        // last segment must exist as a regular file in stickerDir.
        if (posterResId > 0 && picResId > 0) {
            state = STATE_DOWNLOADED;
        } else if (!TextUtils.isEmpty(url)) {
            String bubbleName = url.substring(url.lastIndexOf("/") + 1);
            File file = new File(stickerDir, bubbleName);
            if (file.exists() && file.isFile()) {
                state = STATE_DOWNLOADED;
            } else {
                state = STATE_NOT_DOWNLOADED;
            }
        } else {
            state = STATE_NOT_DOWNLOADED;
        }
    }


}
