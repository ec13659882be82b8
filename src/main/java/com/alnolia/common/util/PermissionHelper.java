package com.alnolia.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. {@link #requestPermissions} calls back at once when everything is already
 * granted; otherwise it asks the system and the host activity must forward its
 * onRequestPermissionsResult to {@link #onRequestPermissionsResult}, which then calls back.
 * The latest callback registered for a request code wins.
 */
public class PermissionHelper {

    private static final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public interface PermissionCallback {
        void onGranted();

        /**
         * @param denied the permissions that were not granted
         */
        void onDenied(String[] denied);
    }

    /**
     * @param context the requesting Activity (or a context wrapping it)
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions,
                                          PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null) {
            // Without an activity the system cannot be asked.
            if (callback != null) {
                callback.onDenied(missing.toArray(new String[0]));
            }
            return;
        }
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Hands a permission result to the callback registered for its request code, if any.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        PermissionCallback callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
            callbacks.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length == 0) {
            // An interrupted request reports no result: nothing was granted.
            callback.onDenied(new String[0]);
        } else if (denied.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(denied.toArray(new String[0]));
        }
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }
}
