/*
 * Stand-in for the unavailable video engine (com.lansosdk): media facts of a video file for the
 * app, read for real (see com.lansosdk.box.BoxMediaInfo: android.media.MediaMetadataRetriever,
 * else the file's MP4 boxes). vWidth/vHeight are the size the video is shown at (rotation
 * applied); vDuration is in seconds; vBitRate in bits per second; fileName has its extension.
 */
package com.lansosdk.videoeditor;

import com.lansosdk.box.BoxMediaInfo;

import java.io.File;

public class MediaInfo {

    private final String filePath;
    public String fileName;
    public int vWidth;
    public int vHeight;
    public float vDuration;
    public int vBitRate;
    public String vCodecName;

    public MediaInfo(String path) {
        this(path, true);
    }

    public MediaInfo(String path, boolean checkCodec) {
        this.filePath = path;
        this.fileName = path == null ? null : new File(path).getName();
    }

    /** Reads the facts; false when the file is missing or is not a readable video. */
    public boolean prepare() {
        BoxMediaInfo info = new BoxMediaInfo(filePath, false);
        boolean ok = info.prepare();
        if (info.vRotateAngle == 90 || info.vRotateAngle == 270) {
            vWidth = info.vHeight;
            vHeight = info.vWidth;
        } else {
            vWidth = info.vWidth;
            vHeight = info.vHeight;
        }
        vDuration = info.vDuration;
        vBitRate = info.vBitRate;
        vCodecName = info.vCodecName;
        return ok;
    }

    public void release() {
    }

    /** A one-line description of a file's media facts, for logs. */
    public static String checkFile(String path) {
        if (path == null) {
            return "MediaInfo: no path";
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "MediaInfo: " + path + " does not exist";
        }
        BoxMediaInfo info = new BoxMediaInfo(path, false);
        info.prepare();
        return "MediaInfo: " + path + " (" + file.length() + " bytes) " + info;
    }
}
