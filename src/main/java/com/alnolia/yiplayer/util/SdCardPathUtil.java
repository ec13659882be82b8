/*
 * Chooses the storage root for downloads and answers whether storage exists, delegating path
 * discovery to StoragePathUtil. From API 11 it honours the stored download-path choice in
 * AppPreferences; below 11 it only knows Environment's external storage and treats that as the
 * secondary choice. An empty string means no usable path throughout.
 */
package com.alnolia.yiplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class SdCardPathUtil {
	
	public static final String TAG = "SDCardPathUtil"; 

    /**
     * 根据下载路径设置获取对应的存储路径
     */
	public static String getSdCardPath(Context context) {
		// Stays "" when the stored choice matches neither constant or the chosen storage is
		// absent.
		String path = "";
		if (Build.VERSION.SDK_INT >= 11) {
			// On API 11 and up, getDownloadPath returns storagePrimary when nothing is stored, so
			// a fresh install resolves to the primary path.
			int downloadPath = AppPreferences.getInstance().getDownloadPath();
			if (downloadPath == AppPreferences.storagePrimary) {
				// 如果 downloadPath == AppPreferences.storagePrimary, 表示选择了内置SD卡
				path = getPrimaryStoragePath(context);
			} else if (downloadPath == AppPreferences.storageSecondary) {
				// 如果 downloadPath == AppPreferences.storageSecondary, 表示选择了外置SD卡
				path = getSecondaryStoragePath(context);
			}
		} else {
			path = getMountedPrimaryPath();
		}

		return path;
	}

	public static boolean hasStoragePath(Context context) {
		boolean hasStorage;
		if (Build.VERSION.SDK_INT >= 11) {
			String externalStorage = getSecondaryStoragePath(context);
			String primaryStorage = getPrimaryStoragePath(context);
			// True when at least one of the two roots resolved to a non-empty path.
			hasStorage = !TextUtils.isEmpty(externalStorage) || !TextUtils.isEmpty(primaryStorage);
		} else {
			hasStorage = isStorageMounted();
		}

		return hasStorage;
	}

	public static boolean isPathOnSdCard(Context context, String filePath) {
		boolean onSdCard;
		if (Build.VERSION.SDK_INT >= 11) {
			String externalStorage = getSecondaryStoragePath(context);
			String primaryStorage = getPrimaryStoragePath(context);
			// A plain string-prefix test against each non-empty root; an empty root is skipped
			// because every path starts with "".
			onSdCard = (!TextUtils.isEmpty(externalStorage) && filePath.startsWith(externalStorage))
					|| (!TextUtils.isEmpty(primaryStorage) && filePath.startsWith(primaryStorage));
		} else {
			String mountedPath = getMountedPrimaryPath();
			onSdCard = !TextUtils.isEmpty(mountedPath) && filePath.startsWith(mountedPath);
		}

		return onSdCard;
	}

	public static boolean isSecondaryStorageSelected() {
		if (Build.VERSION.SDK_INT < 11) {
			// Below API 11 there is no stored choice to consult, so this always reports the
			// secondary card.
			return true;
		}
		return AppPreferences.getInstance().getDownloadPath() == AppPreferences.storageSecondary;
	}
 /**
  * 是否是将外置SD卡当做内置SD卡使用
  */
	public static boolean isSecondarySelectedButMissing(Context context) {
		boolean onlySecondaryAvailable = false;
		if (isSecondaryStorageSelected()) {
			String secondaryPath = getSecondaryStoragePath(context);
			String primaryStorage = getPrimaryStoragePath(context);
			// True only when the secondary card is the selected target, it resolved to empty, and
			// the primary path exists.
			if (TextUtils.isEmpty(secondaryPath) && !TextUtils.isEmpty(primaryStorage)) {
				onlySecondaryAvailable = true;
			}
		}

		return onlySecondaryAvailable;
	}

	private static String getMountedPrimaryPath() {
		String path = "";
		if (isStorageMounted()) {
			path = Environment.getExternalStorageDirectory().getPath();
		}

		return path;
	}

	private static boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String getPrimaryStoragePath(Context context) {
		return StoragePathUtil.getPrimaryStoragePath();
	}
	
	public static String getSecondaryStoragePath(Context context) {
		return StoragePathUtil.getExternalStoragePath(context);
	}

}
