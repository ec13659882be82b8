/*
 * Declares the JNI entry points of the native proxy engine and loads its two shared libraries once
 * per process. loadLibraries must run, as NativeProxyManager's InitTask does first, before any
 * native method is called. createDownloadTask and getDownloadTasks return JSON that
 * DownloadTaskManager parses.
 */
package com.alnolia.nativeproxy;

import com.alnolia.common.util.Logger;

final class NativeProxyUtils {

    public static final long KB = 1024L;
    public static final long MB = 1024L * KB;
    public static final String TAG = "NativeProxyUtils";
    public static volatile boolean libLoaded = false;

    /**
     * 加载so库
     */
    public static void loadLibraries(final String pathName) {

        // The check and the set happen under the class lock, so concurrent callers load the
        // libraries at most once. If a loadLibrary call throws, libLoaded stays false and a later
        // call tries again.
        synchronized (NativeProxyUtils.class) {

            if (libLoaded) {
                Logger.warn(TAG, "lib已经加载过了");
            } else {

                final long timeStart = System.currentTimeMillis();
                System.loadLibrary("downloadengine");
                System.loadLibrary("nativeproxy_jni");

                Logger.warn(TAG, "loadLib 耗时:" + (System.currentTimeMillis() - timeStart));

                libLoaded = true;
            }
        }
    }

    public static native int setProductInfo(String version, int did);

    /**
     * NativeProxyManager passes its download dir as cfgPath and 1 GB as maxSize, and treats a
     * return of 0 as success.
     */
    public static native int initP2P(String cfgPath, String vodPath, long cacheSize,
                                     long maxSize);

    public static native int uninitP2P();

    public static native int startMediaServer();

    public static native int stopMediaServer();

    /**
     * Returns JSON carrying errcode and taskid keys, which
     * DownloadTaskManager.parseDownloadTaskJson reads.
     */
    public static native String createDownloadTask(String taskUrl, String storePath,
                                                   String fileName);

    public static native int pauseDownloadTask(long taskId);

    public static native int resumeDownloadTask(long taskId);

    public static native String getDownloadTaskInfo(long taskId);

    public static native String getDownloadTasks();

    public static native int destoryDownloadTask(long taskId);

    public static native String createVodTask(String taskUrl, boolean isQVod);

    public static native String getVodPlayUrl(long taskId);

    public static native int destoryVodTask(long taskId);

    public static native int setVodPlayPostion(long taskId, long position);

    public static native int setVodReadPos(long taskId, long position);

    public static native long getVodFileSize(long taskId);

    public static native byte[] readVodData(long taskId, long length);

    public static native int clearMemCache();

    public static native int clearVodCache();

}
