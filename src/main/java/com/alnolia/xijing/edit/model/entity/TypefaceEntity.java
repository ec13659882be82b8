/*
 * Describes one downloadable typeface and its download state.
 */
package com.alnolia.xijing.edit.model.entity;

import android.text.TextUtils;

import java.io.File;

public class TypefaceEntity {

    public static final int STATE_EMPTY = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;

    public int resId;
    public boolean selected;

    public String name;
    public String url;
    public String poster;
    public String selected_pic;
    public int width;
    public int height;
    public String size;
    public int state;

    public void updateState(String typefaceDir) {
        // With an empty url the state is left unchanged. Otherwise it becomes downloaded only if
        // the url's last segment exists as a regular file in typefaceDir; "x/f.ttf", for example,
        // is looked up as "f.ttf".
        if (!TextUtils.isEmpty(url)) {
            String typefaceName = url.substring(url.lastIndexOf("/") + 1);
            File file = new File(typefaceDir, typefaceName);
            if (file.exists() && file.isFile()) {
                state = STATE_DOWNLOADED;
            } else {
                state = STATE_EMPTY;
            }
        }
    }
}
