package com.alnolia.yiplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.alnolia.xijing.BuildConfig;

import java.io.File;

/**
 * Static feature switches and device/storage facts for the player and the download proxy.
 */
public class PlayerFeatures {

    /**
     * Media.init runs at start-up, so the media-lib engine is ready for the stream sources.
     */
    public static boolean shouldInitMedia() {
        return true;
    }

    /**
     * The reaction player takes the media-lib engine instead of the system one when true.
     */
    public static boolean useAlternativePlayer() {
        return false;
    }

    /**
     * Same switch as useAlternativePlayer, for the edit player.
     */
    public static boolean preferAlternativePlayer() {
        return useAlternativePlayer();
    }

    /**
     * Whether the old "Thunder" download directory of an earlier install is moved to the current one.
     */
    public static boolean needsMigration() {
        return false;
    }

    /**
     * Creates the directory if needed; true when it exists and is writable.
     */
    public static boolean isDirWritable(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Whether shared storage is mounted (the pre-API-11 test of SdCardPathUtil.isPathOnSdCard).
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * {total, available} of the volume holding path, in KiB; {0, 0} when it cannot be read.
     */
    public static long[] getStorageStats(String path) {
        long[] stats = new long[2];
        try {
            StatFs statFs = new StatFs(path);
            stats[0] = statFs.getTotalBytes() / 1024;
            stats[1] = statFs.getAvailableBytes() / 1024;
        } catch (Exception e) {
            stats[0] = 0;
            stats[1] = 0;
        }
        return stats;
    }

    /**
     * Whether the storage chosen by downloadPath (AppPreferences.storageSecondary or
     * storagePrimary) has at least sizeMiB MiB free.
     */
    public static boolean hasEnoughStorage(Context context, int downloadPath, int sizeMiB) {
        String path = downloadPath == AppPreferences.storageSecondary
                ? SdCardPathUtil.getSecondaryStoragePath(context)
                : SdCardPathUtil.getPrimaryStoragePath(context);
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return getStorageStats(path)[1] >= sizeMiB * 1024L;
    }

    public static String getProductVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /** Statistics field u3: device model. */
    public static String getStatisticU3() {
        return Build.MODEL;
    }

    /** Statistics field u7: app version. */
    public static String getStatisticU7() {
        return BuildConfig.VERSION_NAME;
    }

    /** Statistics field u8: Android version. */
    public static String getStatisticU8() {
        return Build.VERSION.RELEASE;
    }

    /** Statistics field u9: build flavor (channel). */
    public static String getStatisticU9() {
        return BuildConfig.FLAVOR;
    }
}
