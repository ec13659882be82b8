/*
 * Holds a material-detail reply: a status code, a message and a Data payload with the poster, the
 * uploader and a list of candidate video URLs. getMaterialUrl and getMaterialFileSize each sort
 * urls by rate, highest first, and take the first entry that has a non-empty url. Both getters
 * write the same two cached fields, so whichever runs first also fills the other's cache.
 */
package com.alnolia.xijing.reaction.model.entity;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MaterialDetailEntity {
    public int code;
    public String message;
    public Data data;

    public class Data {
        public int material_id;
        public String title;
        public String pre_url;
        public String poster;
        public int poster_width;
        public int poster_height;
        public List<Url> urls;
        public int display_status;
        public int related_count;
        public Up up;

        /**
         * Cache shared by both getters. Null or empty means no URL has been resolved yet, and -1
         * in mFileSize means no size has been resolved yet.
         */
        private String mMaterialUrl;
        private int mFileSize = -1;

        /**
         * Sorts urls in place, which changes the list order for any other reader. Once a non-empty
         * value is cached, later calls return it without sorting again.
         */
        public String getMaterialUrl () {
            if (TextUtils.isEmpty(mMaterialUrl)) {
                Collections.sort(urls, new Comparator<Url>() {
                    @Override
                    public int compare(Url o1, Url o2) {
                        int diff = o1.rate - o2.rate;
                        // Returns -1, 0 or 1 so that higher rates come first. For example, rates
                        // 720 and 480 give a diff of 240, the result is -1, and 720 sorts ahead.
                        return diff == 0 ? 0 : -diff / Math.abs(diff);
                    }
                });

                for (Url url : urls) {
                    if (url != null && !TextUtils.isEmpty(url.url)) {
                        mMaterialUrl = url.url;
                        mFileSize = url.size;
                        break;
                    }
                }

                // pre_url is the fallback only when no entry has a url. It leaves mFileSize
                // unchanged.
                if (TextUtils.isEmpty(mMaterialUrl) && !TextUtils.isEmpty(pre_url)) {
                    mMaterialUrl = pre_url;
                }
            }

            return mMaterialUrl;
        }

        /**
         * Repeats the same search as getMaterialUrl and also overwrites mMaterialUrl with the
         * chosen entry's url.
         */
        public int getMaterialFileSize () {
            if (mFileSize < 0) {
                Collections.sort(urls, new Comparator<Url>() {
                    @Override
                    public int compare(Url o1, Url o2) {
                        int diff = o1.rate - o2.rate;
                        return diff == 0 ? 0 : -diff / Math.abs(diff);
                    }
                });

                for (Url url : urls) {
                    if (url != null && !TextUtils.isEmpty(url.url)) {
                        mMaterialUrl = url.url;
                        mFileSize = url.size;
                        break;
                    }
                }

                // A size below -1 taken from an entry becomes 0. If no entry has a url, the value
                // stays -1, so the next call searches again.
                if (mFileSize < -1) {
                    mFileSize = 0;
                }
            }

            return mFileSize;
        }
    }

    public class Url {
        public String url;
        public int size;
        public int duration;
        public int type;
        public int rate;
    }

    public class Up {
        public int user_id;
        public String name;
        public String avatar;
        public int is_focused;
    }
}
