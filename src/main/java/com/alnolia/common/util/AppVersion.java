/*
 * Reads the installed package's versionName through the application context, returning an empty
 * string when there is no context, the package lookup fails or the versionName is null.
 */
package com.alnolia.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

    /**
     * @return the app's versionName, or "" if it cannot be read
     */
    public static String getVersionName() {
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
