/*
 * Finds the primary storage root and a separate secondary root. getAllStoragePaths collects
 * candidate roots by API level: getExternalFilesDirs on 19 and up, reflection on StorageManager's
 * volume list on 11 to 18, and Environment's mounted external directory below that.
 * getExternalStoragePath then drops candidates whose storage stats match the primary root and
 * returns the first remaining one, with any trailing slash removed. Both public getters return ""
 * when nothing qualifies.
 */
package com.alnolia.yiplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.alnolia.common.util.Logger;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取内置和外置SD卡路径
 */
public class StoragePathUtil {
    public static final String TAG = "StoragePathUtils";

    /**
     * 获取内置Sd卡路径
     */
    public static String getPrimaryStoragePath() {
        String path = "";
        // Returns "" and logs when primary storage isn't mounted.
        boolean isPrimaryStateMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isPrimaryStateMounted) {
            //不带 '/'
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The regex matches a path that starts and ends with '/', so "/sdcard/" becomes
            // "/sdcard".
            if (path.matches("^/.*/$"))
                //去掉'/'
                path = path.substring(0, path.length() - 1);
        } else {
            Logger.debug(TAG, "primary storage is unmounted");
        }
        return path;
    }

    /**
     * 获取外置Sd卡路径
     */
    public static String getExternalStoragePath(Context mContext) {
        String path = "";
        List<String> list = getAllStoragePaths(mContext);
        if (list.size() <= 0) {
            return path;
        }
        boolean isPrimaryStateMounted = isStorageMounted();
        // With no mounted primary there is nothing to compare against, so the first candidate is
        // taken, only trimmed.
        if (!isPrimaryStateMounted) {
            //主存不存在
            path = list.get(0);
            if (path.matches("^/.*/$"))
                //去掉'/'
                path = path.substring(0, path.length() - 1);
            return path;
        } else {
            String mPrimaryStoragePath = getPrimaryStoragePath();
            List<String> mlist = new ArrayList<String>();
            for (String temppath : list) {
                // getStorageStats must return at least two values here; only indices 0 and 1 are
                // compared.
                long[] tempNum = PlayerFeatures.getStorageStats(temppath);
                long[] mPrimaryNum = PlayerFeatures.getStorageStats(mPrimaryStoragePath);

                // A candidate is kept if either value differs from the primary's by more than
                // 20480 (20 * 1024). When both values are within that margin, as for the primary
                // root itself, the candidate is dropped.
                if (Math.abs(tempNum[0] - mPrimaryNum[0]) > 20 * 1024
                        || Math.abs(tempNum[1] - mPrimaryNum[1]) > 20 * 1024)
                    mlist.add(temppath);

            }
            // Every candidate matched the primary, so there is no secondary root.
            if (mlist.size() <= 0) {
                //外存路径不存在
                return path;
            }
            path = mlist.get(0);
            if (path.matches("^/.*/$"))
                //去掉'/'
                path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 获取所有可用的存储路径
     */
    private static List<String> getAllStoragePaths(Context context) {
        // Each directory from getExternalFilesDirs lies under Android/data, and cutting there
        // leaves the volume root with its trailing separator. For example,
        // "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0/".
        String[] subPath = {"Android", "data"};
        String path = "";
        List<String> existPathList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 19) {
            File[] files = context.getExternalFilesDirs(null);
            if (files != null) {
                for (File file : files) {
                    // getExternalFilesDirs gives a null entry for a volume that is currently
                    // unavailable.
                    if (file == null)
                        continue;
                    path = file.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        int index = path.indexOf(subPath[0] + File.separator
                                + subPath[1]);
                        path = path.substring(0, index);
                        existPathList.add(path);
                    }
                }
            } else {
                Logger.debug(TAG, "context.getExternalFilesDirs 异常");
            }
        } else if (Build.VERSION.SDK_INT >= 11) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumeList and StorageVolume.getPath are looked up by name and invoked
                // through reflection rather than called directly.
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = sm.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Object result = getVolumeList.invoke(sm);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object mObject = Array.get(result, i);
                    String mpath = (String) getPath.invoke(mObject);
                    long[] tempNum = PlayerFeatures.getStorageStats(mpath);
                    File mFile = new File(mpath);
                    // A volume is listed only if its first stat is nonzero and the directory is
                    // both readable and writable.
                    if (tempNum[0] != 0 && mFile.canRead() && mFile.canWrite())
                        existPathList.add(mpath);
                }
            } catch (Exception e) {
                // Any reflection failure is printed, and the paths found before it are still
                // returned.
                e.printStackTrace();
            }
        } else {
            // Below API 11 the list holds exactly one entry, which is "" when storage isn't
            // mounted.
            existPathList.add(getMountedPrimaryPath());
        }
        Logger.debug(TAG, "getAllStoragePaths:" + existPathList);
        return existPathList;

    }

    private static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String getMountedPrimaryPath() {
        String path = "";
        if (isStorageMounted()) {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        return path;
    }
}
