/*
 * Shows a toast and a dialog naming the denied permissions, offering to open system settings; when
 * needExit is set, either button ends the process. The names come from joinPermissionNames, which
 * maps each permission to a string resource through getPermissionLabel.
 */
package com.alnolia.xijing.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;

/**
 * 权限工具类
 */

public class PermissionUtils {

    /**
     * 禁止权限，弹去设置开启权限的dialog（needExit为true时，点击后会退出app）
     * @param activity
     */
    public static void showPermissionDeniedDialog(String[] permission, final Activity activity, final boolean needExit) {
        // Nothing is shown for a null or empty permission array or a null or destroyed activity.
        if (permission == null || permission.length == 0 || activity == null || activity.isDestroyed()){
            return;
        }
        String deniPermission = "";
        deniPermission = joinPermissionNames(permission);
        // Falls back to a generic word when the joined text is empty, as happens for a single
        // unmapped permission.
        if(TextUtils.isEmpty(deniPermission)){
            deniPermission = AppContext.getContext().getResources().getString(R.string.some);
        }
        ToastUtil.show(deniPermission + "");

        CommonDialog.create(activity).setTitle(R.string.tips).setMessage(String.format(activity.getResources().getString(R.string.permissions_fail), deniPermission)).setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // 跳转到系统设置页面
                Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                activity.startActivity(i);
                // With needExit set, the process exits right after the settings screen is started.
                if (needExit) {
                    System.exit(0);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (needExit) {
                    System.exit(0);
                }
            }
        }).show();
    }

    private static String joinPermissionNames(String[] permissions) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Labels are joined by commas with no spaces; an unmapped permission adds an empty entry,
        // so CAMERA followed by an unknown permission gives the camera label plus a trailing
        // comma.
        for (int i = 0; i < permissions.length; i++) {
            if (i > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(getPermissionLabel(permissions[i]));
        }
        return stringBuilder.toString();
    }

    private static String getPermissionLabel(String permission) {
        int stringResoure = 0;
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                stringResoure = R.string.RECORD_AUDIO;
                break;
            case Manifest.permission.CAMERA:
                stringResoure = R.string.CAMERA;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                stringResoure = R.string.READ_PHONE_STATE;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                stringResoure = R.string.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                break;

        }
        // Zero marks a permission outside the four handled cases, which yields an empty label.
        if (stringResoure == 0) {
            return "";
        }
        return AppContext.getContext().getResources().getString(stringResoure);
    }
}
