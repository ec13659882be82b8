package com.alnolia.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers on paths. None throws a checked exception; failures are logged.
 */
public class FileUtils2 {

    private static final String TAG = "FileUtils2";

    /**
     * Asked when the target of a copy or move already exists.
     */
    public interface OnReplaceListener {
        /**
         * @return true to overwrite the existing target
         */
        boolean onReplace();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return true if the file exists, is a regular file and is not empty
     */
    public static boolean isValidFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * Creates the parent folders and an empty file, if the file is not there yet.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, "createFile " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes the parent folders and removes an old file, so that a writer can create it afresh.
     */
    public static void prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || deleteRecursively(file);
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    public static boolean deleteFolderFiles(String path) {
        if (path == null) {
            return false;
        }
        File[] children = new File(path).listFiles();
        boolean ok = true;
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursively(child);
            }
        }
        return ok;
    }

    /**
     * @return size in bytes of a file, or of everything inside a folder; -1 if the path is missing
     */
    public static long getSize(String path) {
        if (path == null) {
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        return sizeOf(file);
    }

    /**
     * Copies src to dst, creating the parent folders. An existing dst is replaced only if the
     * listener (when given) agrees.
     */
    public static boolean copyFile(String src, String dst, OnReplaceListener listener) {
        File source = new File(src);
        File target = new File(dst);
        if (!source.isFile()) {
            Logger.error(TAG, "copyFile: no source file " + src);
            return false;
        }
        if (isSameFile(source, target)) {
            return true;
        }
        if (!prepareTarget(target, listener)) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copyFile " + src + " -> " + dst + " failed: " + e.getMessage());
            return false;
        } finally {
            CloseUtils.closeQuietly(in, out);
        }
    }

    /**
     * Makes way for target: false when it exists and the listener (when given) refuses; else it is
     * deleted and its parent folders are made.
     */
    private static boolean prepareTarget(File target, OnReplaceListener listener) {
        if (target.exists()) {
            if (listener != null && !listener.onReplace()) {
                return false;
            }
            deleteRecursively(target);
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return true;
    }

    /**
     * Moves src to dst: a rename where possible, otherwise a copy and delete. An existing dst is
     * replaced only if the listener (when given) agrees.
     */
    public static boolean moveFile(String src, String dst, OnReplaceListener listener) {
        File source = new File(src);
        File target = new File(dst);
        if (!source.exists()) {
            Logger.error(TAG, "moveFile: no source " + src);
            return false;
        }
        if (isSameFile(source, target)) {
            return true;
        }
        if (!prepareTarget(target, listener)) {
            return false;
        }
        if (source.renameTo(target)) {
            return true;
        }
        if (copyFile(src, dst, null)) {
            source.delete();
            return true;
        }
        return false;
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    private static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
