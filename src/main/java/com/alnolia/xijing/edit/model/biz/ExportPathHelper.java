/*
 * Builds timestamped .mp4 output paths for exported and captured videos and places them in the
 * composition or capture storage directory.
 */
package com.alnolia.xijing.edit.model.biz;

import android.support.annotation.NonNull;

import com.alnolia.xijing.app.AppConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportPathHelper {
    private static final String DATE_PATTERN = "yyyyMMddHHmmss";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.US);

    private ExportPathHelper() {
    }

    /**
     * 构建导出的视频文件路径
     *
     * @param path 源视频路径
     * @return 导出的视频路径
     */
    public static String buildExportPath(@NonNull String path) {
        // Takes the text after the last separator, then the part before its first dot. For
        // example, "dir/clip.v1.mov" gives "clip" and an export name of "clip_" plus a 14-digit
        // timestamp plus ".mp4". A name without a dot makes substring throw.
        String srcName = path.substring(path.lastIndexOf(File.separator) + 1);
        String exportName = srcName.substring(0, srcName.indexOf(".")) + "_"
                + DATE_FORMAT.format(new Date()) + ".mp4";
        return AppConstants.StoragePaths.compositionDir + File.separator + exportName;
    }

    /**
     * 构建截图的视频文件路径
     *
     * @param path 源视频路径
     * @return 截取的视频路径
     */
    public static String buildCapturePath(@NonNull String path) {
        String srcName = path.substring(path.lastIndexOf(File.separator) + 1);
        String exportName = srcName.substring(0, srcName.indexOf(".")) + "_capture_"
                + DATE_FORMAT.format(new Date()) + ".mp4";
        return AppConstants.StoragePaths.captureDir + File.separator + exportName;
    }

    /**
     * 构建截图的默认文件路径
     *
     * @return 截取的视频路径
     */
    public static String buildDefaultCapturePath() {
        // Names differ only by the second-resolution timestamp, so two calls in the same second
        // give the same path.
        String exportName = "capture" + "_" + DATE_FORMAT.format(new Date()) + ".mp4";
        return AppConstants.StoragePaths.captureDir + File.separator + exportName;
    }
}
