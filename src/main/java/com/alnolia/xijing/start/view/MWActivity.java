/*
 * Startup entry that asks for phone-state and storage permissions, then prepares the app and
 * routes any deep link through MagicWindow mLink. Control runs from onCreate to
 * requestPermissionsAndStart. When the permission callback reports success, it initializes the
 * player library and logger, empties the cache folders and calls startApp. startApp initializes
 * MagicWindow, registers the route table and dispatches the launch intent. The permission callback
 * only fires because onRequestPermissionsResult forwards results to PermissionHelper.
 * registerMLinkRoutes is static, so the same route table can be registered from any Context.
 */
package com.alnolia.xijing.start.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import cn.magicwindow.MLinkAPIFactory;
import cn.magicwindow.mlink.MLinkCallback;
import cn.magicwindow.mlink.MLinkIntentBuilder;
import cn.magicwindow.mlink.YYBCallback;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.xijing.main.view.MainActivity;

import java.util.Map;

public class MWActivity extends KankanBaseStartupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is requested right after super.onCreate; this activity sets no content view
        // of its own.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestPermissionsAndStart();
    }

    public void requestPermissionsAndStart() {
        // Both permissions go out in a single request tagged with code 100, and its result comes
        // back through onRequestPermissionsResult.
        PermissionHelper.requestPermissions(this, 100, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                PlayerSdk.getInstance().initPlayerLib(); // 库初始化放在权限获得后
                PlayerSdk.initLogger();
                // Cache folders are emptied before startApp, so every launch that reaches
                // onGranted starts with those folders cleared.
                cleanCacheDirs();
                startApp();
            }

            @Override
            public void onDenied(String[] deniedPermissions) {
                // On denial the player library, logger, cache cleanup and routing are all skipped,
                // and only the dialog is shown.
                PermissionUtils.showPermissionDeniedDialog(deniedPermissions, MWActivity.this, true);
            }
        });
    }

    /**
     * 启动App
     */
    private void startApp() {
        // MagicWindow is initialized before routes are registered and before the launch intent is
        // routed, because both of those steps go through MLinkAPIFactory.createAPI.
        PlayerSdk.initMagicWindow(this);
        registerMLinkRoutes(this);
        handleLaunchIntent();
    }

    /**
     * 根据启动Intent分发并处理
     */
    private void handleLaunchIntent() {
        // A launch carrying a data URI goes to the router, which picks a callback registered in
        // registerMLinkRoutes, and the activity then finishes. Without a URI, checkYYB decides:
        // onFailed opens StartPageActivity and finishes, while onSuccess only finishes without
        // starting anything itself.
        if (getIntent() != null && getIntent().getData() != null){
            MLinkAPIFactory.createAPI(this).router(this, getIntent().getData());
            finish();
        }else{
            MLinkAPIFactory.createAPI(this).checkYYB(new YYBCallback() {
                @Override
                public void onFailed(Context context) {
                    Intent intentStartPage = new Intent(MWActivity.this, StartPageActivity.class);
                    startActivity(intentStartPage);
                    finish();
                }

                @Override
                public void onSuccess() {
                    finish();
                }
            });
        }
    }


    /**
     * 注册路由跳转
     */
    public static void registerMLinkRoutes(Context context) {
        // 默认跳转启动页
        MLinkAPIFactory.createAPI(context).registerDefault(new MLinkCallback() {
            @Override
            public void execute(Map<String, String> params, Uri uri, Context context) {
                // Fallback for any route key without its own registration: the params go to
                // MLinkIntentBuilder with StartPageActivity as the target.
                MLinkIntentBuilder.buildIntent(params, context, StartPageActivity.class);
            }
        });

        // 跳转主页
        MLinkAPIFactory.createAPI(context).register("main", new MLinkCallback() {
            @Override
            public void execute(Map<String, String> params, Uri uri, Context context) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("targetType", "targetMain");
                // The value "share" is the same string as StatConstants.PageName.SHARE, and the
                // videoPlay route below uses it too.
                intent.putExtra("statistics_from", "share");
                // The Context handed to the callback need not be an Activity, and starting an
                // activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity by clearing the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        //跳转视频详情
        MLinkAPIFactory.createAPI(context).register("videoPlay", new MLinkCallback() {
            @Override
            public void execute(Map<String, String> params, Uri uri, Context context) {
                if (params != null && params.containsKey("id")) {
                    int id;
                    try {
                        // Example: params {id=42} give an int extra 42 with targetType
                        // targetVideoDetail. Integer.valueOf also throws NumberFormatException for
                        // a null value or an out-of-range one such as 3000000000, so those cases
                        // take the same fallback as non-numeric text.
                        id = Integer.valueOf(params.get("id"));
                    } catch (NumberFormatException e) {
                        MLinkIntentBuilder.buildIntent(params, context, MainActivity.class);
                        return;
                    }
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("targetType", "targetVideoDetail");
                    // The id is stored as an int extra. A non-numeric id opens MainActivity
                    // with the raw params instead.
                    intent.putExtra("id", id);
                    intent.putExtra("statistics_from", "share");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    // No params or no id key: the params go to MLinkIntentBuilder with
                    // MainActivity as the target, so no targetVideoDetail extra is set on this
                    // path.
                    MLinkIntentBuilder.buildIntent(params, context, MainActivity.class);
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded here, or the PermissionHelper callback passed in
        // requestPermissionsAndStart never fires.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    /**
     * 清理缓存目录
     */
    public void cleanCacheDirs() {
        // The first two paths are built by appending directory constants to the cache path and
        // removed with deleteFile. The last two constants are passed as they are, to
        // deleteFolderFiles.
        FileUtils2.deleteFile(StoragePathUtils.getCachePath() + AppConstants.StoragePaths.screenShotDir);
        FileUtils2.deleteFile(StoragePathUtils.getCachePath() + AppConstants.StoragePaths.uploadTempDir);
        FileUtils2.deleteFolderFiles(AppConstants.StoragePaths.tempDir);
        FileUtils2.deleteFolderFiles(AppConstants.StoragePaths.captureDir);
    }

    /**
     * 如果正在登录中，放弃登录
     */
    private void cancelPendingLogin() {
        if (UserSessionManager.getInstance().isLoginInProgress()) {
            UserSessionManager.getInstance().cancelLogin();
        }
    }

}
