/*
 * Stand-in for the unavailable video engine (com.lansosdk): names and removes the engine's
 * temporary and output files. fileExist/fileExists are the names the callers use for one check.
 */
package com.lansosdk.box;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class FileHelper {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** A new file name in dir with the given extension ("m4a" or ".m4a"). */
    public static String createFilePath(String dir, String ext) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String name = System.currentTimeMillis() + "_" + COUNTER.incrementAndGet() + dotted(ext);
        return new File(folder, name).getAbsolutePath();
    }

    public static String newFilePathInDir(String dir, String ext) {
        return createFilePath(dir, ext);
    }

    /** A new file in the temporary folder with the given extension. */
    public static String createTempPath(String ext) {
        return createFilePath(LanSoEditorBox.getTempFileDir(), ext);
    }

    /** A new file in the temporary folder; the argument is an extension or a file whose extension is taken. */
    public static String newFilePath(String extOrPath) {
        String ext = extOrPath == null ? "" : extOrPath;
        int slash = ext.lastIndexOf('/');
        int dot = ext.lastIndexOf('.');
        if (dot > slash && dot >= 0) {
            ext = ext.substring(dot);
        } else if (slash >= 0) {
            ext = "";
        }
        return createTempPath(ext);
    }

    public static String createVideoTempPath() {
        return createTempPath(".mp4");
    }

    public static String createAudioTempPath() {
        return createTempPath(".m4a");
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean fileExists(String path) {
        return fileExist(path);
    }

    private static String dotted(String ext) {
        if (ext == null || ext.length() == 0) {
            return "";
        }
        return ext.startsWith(".") ? ext : "." + ext;
    }
}
