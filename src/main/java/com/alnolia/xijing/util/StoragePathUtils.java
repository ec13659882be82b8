/*
 * Returns the storage root chosen by the saved download-path preference: 77 selects the secondary
 * path and 47 the primary. Any other value, or an empty chosen path, gives an empty string.
 */
package com.alnolia.xijing.util;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.SdCardPathUtil;

public class StoragePathUtils {

    public static String getCachePath() {
        String sdcard1_path = SdCardPathUtil.getSecondaryStoragePath(AppContext.getContext());
        String sdcard0_path = SdCardPathUtil.getPrimaryStoragePath(AppContext.getContext());
        int storePath = AppPreferences.getInstance().getDownloadPath();
        String cachePath;

        if (storePath == 77 && !TextUtils.isEmpty(sdcard1_path)) {
            cachePath = sdcard1_path;
        } else if (storePath == 47 && !TextUtils.isEmpty(sdcard0_path)) {
            cachePath = sdcard0_path;
        } else {
            cachePath = "";
        }

        return cachePath;
    }
}
