/*
 * Reads the host app's version code, version name and label through the context that PlayerSdk
 * holds, and keeps fixed apk names and a service base address. getShortVersionName trims the
 * result of getVersionName, so both reflect the same package lookup.
 */
package com.alnolia.yiplayer.config;

import android.content.pm.PackageManager;

import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.util.StringUtil;
import com.qq.mid.R;

/**
 * 应用信息
 */
public class AppInfo {
    public static final String APK_NAME = "kankan.apk";

    public final static String BASE_URL = "http://player-service.example/";

    public static final String DEFAULT_APK_NAME = "kankan.apk";

    /**
     * Gives -1 when the package manager throws NameNotFoundException for this package.
     */
    public static int getVersionCode() {
        int versionCode = -1;
        try {
            versionCode = PlayerSdk.getInstance().getContext()
                    .getPackageManager().getPackageInfo(PlayerSdk.getInstance().getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Gives an empty string when the package lookup throws NameNotFoundException.
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            versionName = PlayerSdk.getInstance().getContext()
                    .getPackageManager().getPackageInfo(PlayerSdk.getInstance().getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 返回版本名称 ，本方法只取到第二个点之前，如 1.0.0 取 1.0
     */
    public static String getShortVersionName() {
        String versionName = getVersionName();
        if (!StringUtil.isBlank(versionName)) {
            // Keeps the text before the second dot: "2.5.1" gives "2.5", "10.2.0" gives "10.2".
            int firstDot = versionName.indexOf('.');
            // A name with fewer than two dots comes back whole, e.g. "7" and "2.5" stay as they
            // are; blank names skip the trim entirely.
            int secondDot = firstDot < 0 ? -1 : versionName.indexOf('.', firstDot + 1);
            if (secondDot > 0) {
                versionName = versionName.substring(0, secondDot);
            }
        }
        return versionName;
    }

    public static String getAppName() {
        return PlayerSdk.getInstance().getContext().getResources() .getText(R.string.app_name).toString();
    }
}
