/*
 * Settings for a logged-in user: phone binding, feedback, cache clearing, update checks, version
 * display and logout. StoragePresenter handles cache and permission work and replies through
 * showCacheSize, showClearResult and showPermissionResult. With no user logged in, initUserData
 * finishes the activity and leaves presenter null, but onCreate still builds the views, so
 * loadData and onDestroy check for that null.
 */
package com.alnolia.xijing.user.user.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.common.util.AppVersion;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.util.WindowUtils;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.update.view.UpdateDialogView;
import com.alnolia.xijing.user.login.view.PhoneBindActivity;
import com.alnolia.xijing.user.user.presenter.StoragePresenter;
import com.alnolia.xijing.util.PermissionUtils;

/**
 * 设置
 */
public class SettingActivity extends KankanBaseStartupActivity implements SettingView {

    /**
     * onActivityResult reads a bound number only when this code returns with RESULT_OK.
     */
    private static final int REQUEST_CODE_PHONE_BIND = 102;

    private StoragePresenter presenter;

    private LoadBaseView loadView;

    private TextView phoneText;
    private TextView cacheText;

    private TextView logoutButton;

    //清理缓存dialog
    private CommonDialog clearCacheDialog;

    /**
     * The phone row's text: the session user's mobile number, or the not_set string when that
     * number is empty.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_setting);

        initUserData();
        initViews();

        loadData();
    }

    private void setupWindow() {
        WindowUtils.setupContentView((ViewGroup) findViewById(android.R.id.content));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowUtils.setStatusBar(this, 255, true);
    }

    private void initUserData() {
        // finish() does not end onCreate, so initViews and loadData still run afterwards without a
        // presenter.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            finish();
            return;
        }
        presenter = new StoragePresenter(this);

        phoneNumber = TextUtils.isEmpty(UserSessionManager.getInstance().getCurrentUser().getMobile())
        ? this.getResources().getString(R.string.not_set) : UserSessionManager.getInstance().getCurrentUser().getMobile();
    }

    private void initViews() {
        // 初始化导航栏
        Toolbar toolbar = findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        loadView = findViewById(R.id.view_base);
        loadView.setVisibility(View.GONE);

        // 手机绑定
        findViewById(R.id.ll_phone_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "phoneBind");
                // Binding is offered only while the session user has no mobile number; the bound
                // number comes back in onActivityResult.
                if (TextUtils.isEmpty(UserSessionManager.getInstance().getCurrentUser().getMobile())) {
                    Intent i = new Intent(SettingActivity.this, PhoneBindActivity.class);
                    i.putExtra("is_show_skip", false);
                    startActivityForResult(i, REQUEST_CODE_PHONE_BIND);
                } else {
                    ToastUtil.show(R.string.phone_binded_hint);
                }
            }
        });
        phoneText = findViewById(R.id.tv_phone);
        phoneText.setText(phoneNumber);

        // 反馈
        findViewById(R.id.ll_feedback).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "feedback");
                // Feedback opens only once all three are granted, as reported to
                // showPermissionResult.
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                };
                presenter.requestPermissions(SettingActivity.this, permissions);
            }
        });

        // 清除缓存
        findViewById(R.id.ll_cache).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "clearCache");
                if (clearCacheDialog == null) {
                    initClearCacheDialog();
                }
                clearCacheDialog.show();
            }
        });
        cacheText = findViewById(R.id.tv_cache);

        // 检测新版本
        findViewById(R.id.ll_update).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "checkUpdate");
                // The toast appears first, then the UpdateDialogView singleton checks with false
                // and attaches its dialog to this activity; onDestroy dismisses that singleton.
                ToastUtil.show(R.string.begin_get_new_version);
                UpdateDialogView.getInstance().checkUpdate(false);
                UpdateDialogView.getInstance().initDialog(SettingActivity.this);
            }
        });

        // 当前版本号
        TextView versionText = findViewById(R.id.tv_version);
        versionText.setText(String.format(getResources().getString(R.string.current_version), AppVersion.getVersionName()));

        // 退出登录
        logoutButton = findViewById(R.id.tv_logout);
        // Visible only while a user is logged in.
        logoutButton.setVisibility(
                UserSessionManager.getInstance().isUserLoggedIn() ? View.VISIBLE : View.GONE);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "logout");
                // The three data-changed flags are set before the session ends, and the stored
                // xj_user_info preference is overwritten with an empty string. MainActivity then
                // starts with default_tab_page 1 and this screen finishes.
                AppConstants.DataChangedFlags.MY_LIKES_CHANGED = true;
                AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = true;
                AppConstants.DataChangedFlags.MY_WORKS_CHANGED = true;
                UserSessionManager.getInstance().logout();
                PreferenceHelper.getInstance().putString("xj_user_info", "");
                logoutButton.setVisibility(View.GONE);
                Intent i = new Intent(SettingActivity.this, MainActivity.class);
                i.putExtra("default_tab_page", 1);
                startActivity(i);
                finish();
            }
        });
    }

    private void loadData() {
        // presenter is only created for a logged-in user
        if (presenter != null) {
            presenter.calculateCacheSize();
        }
    }

    /**
     * Built on first use and reused after that; confirming starts presenter.clearCache, whose
     * result arrives in showClearResult, and cancel only closes the dialog.
     */
    private void initClearCacheDialog() {
        clearCacheDialog = CommonDialog.create(SettingActivity.this).setTitle(R.string.tips)
                .setMessage(R.string.clear_cache_hint)
                .setMessageColor(getResources().getColor(R.color.color_999999))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loading view stays up until showClearResult hides it.
                        loadView.setVisibility(View.VISIBLE);
                        loadView.setState(1);
                        presenter.clearCache();
                    }
                })
                .setPositiveColor(getResources().getColor(R.color.color_f16384))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHONE_BIND && resultCode == RESULT_OK) {
            String phoneNum = data.getStringExtra("phone_num");

            // An empty number is ignored. Otherwise the session user is updated and saved, and
            // phoneNumber and the phone row are refreshed together so they match.
            if(!TextUtils.isEmpty(phoneNum)){

                UserEntity user = UserSessionManager.getInstance().getCurrentUser();
                user.setMobile(phoneNum);
                UserSessionManager.getInstance().saveCurrentUser(user);

                phoneNumber = phoneNum;
                phoneText.setText(phoneNumber);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system's permission result on to PermissionHelper along with this activity.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared update dialog and the clear-cache dialog, then detaches the
        // presenter if one was created.
        super.onDestroy();
        UpdateDialogView.getInstance().dismiss();
        if (clearCacheDialog != null) {
            clearCacheDialog.dismiss();
        }
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override public void showPermissionResult(boolean granted, String[] permissions) {
        // A refusal shows the denied dialog for the reported permissions, with false as its last
        // argument; otherwise the feedback screen opens.
        if (!granted) {
            PermissionUtils.showPermissionDeniedDialog(permissions, SettingActivity.this, false);
        } else {
            FeedbackAPI.openFeedbackActivity();
        }
    }

    @Override
    public void showCacheSize(String cacheSize) {
        // An empty size string leaves the previous text in place.
        if(!TextUtils.isEmpty(cacheSize)){
            cacheText.setText(cacheSize);
        }
    }

    @Override
    public void showClearResult(boolean succeed, String text) {
        // The loading view is hidden whatever the outcome. On success the size shows 0M without
        // being measured again; on failure the message is toasted and the old size stays.
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (succeed) {
            cacheText.setText("0M");
        } else {
            ToastUtil.show(text);
        }
    }
}
