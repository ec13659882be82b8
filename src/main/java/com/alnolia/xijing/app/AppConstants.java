package com.alnolia.xijing.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * App-wide constants: the storage layout and the flags that tell the user pages their data
 * changed.
 */
public class AppConstants {

    /**
     * Storage layout. appDataRoot is appended to the external storage root, so it carries a
     * leading and a trailing "/". The relative dirs are appended to
     * StoragePathUtils.getCachePath() (which has no trailing "/") or to an sdcard path, and are
     * followed by a file name, so they carry both slashes too. The absolute dirs are joined with
     * File.separator by their callers, so they end without one.
     */
    public static class StoragePaths {
        public static String appDataRoot = "/xijing/";

        // relative to a storage root
        public static String coverDir = appDataRoot + "cover/";
        public static String uploadVideoDir = appDataRoot + "upload/";
        public static String uploadTempDir = appDataRoot + "uploadTemp/";
        public static String screenShotDir = appDataRoot + "screenShot/";
        public static String progressTempDir = appDataRoot + "progressTemp/";
        public static String materialsDir = appDataRoot + "materials/";
        public static String downloadsDir = appDataRoot + "downloads/";

        // absolute, filled by initPaths
        public static String bubbleDir = "";
        public static String stickerDir = "";
        public static String typefaceDir = "";
        public static String compositionDir = "";
        public static String captureDir = "";
        public static String tempDir = "";

        /**
         * Resolves the absolute dirs under the external storage root and creates every dir,
         * including the relative ones under the chosen cache root. Called at start and again after
         * the cache is cleared.
         */
        public static void initPaths(Context context) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + appDataRoot;
            bubbleDir = root + "bubble";
            stickerDir = root + "sticker";
            typefaceDir = root + "typeface";
            compositionDir = root + "composition";
            captureDir = root + "capture";
            tempDir = root + "temp";

            makeDirs(bubbleDir, stickerDir, typefaceDir, compositionDir, captureDir, tempDir);

            String cacheRoot = com.alnolia.xijing.util.StoragePathUtils.getCachePath();
            makeDirs(cacheRoot + coverDir, cacheRoot + uploadVideoDir, cacheRoot + uploadTempDir,
                    cacheRoot + screenShotDir, cacheRoot + progressTempDir, cacheRoot + materialsDir,
                    cacheRoot + downloadsDir);
        }

        private static void makeDirs(String... paths) {
            for (String path : paths) {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
    }

    /**
     * "Data changed, reload on next show" flags of the user pages. Set where the data changes
     * (and on login/logout), cleared by the page that reloads.
     */
    public static class DataChangedFlags {
        /** my materials changed */
        public static boolean MY_MATERIALS_CHANGED = false;
        /** my works changed */
        public static boolean MY_WORKS_CHANGED = false;
        /** my likes changed */
        public static boolean MY_LIKES_CHANGED = false;
        /** a follow relation changed */
        public static boolean MY_FOLLOWS_CHANGED = false;
        /** a follow relation changed from a fans list */
        public static boolean FANS_COUNT_CHANGED = false;
    }
}
