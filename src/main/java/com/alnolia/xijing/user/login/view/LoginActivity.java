/*
 * Runs the login screen: phone-and-password login through UserSessionManager, social login through
 * SocialLoginManager, and links to registration and password recovery. Every login outcome arrives
 * at one of four listener callbacks, and all of them funnel into handleLoginResult. A success may
 * first detour through PhoneBindActivity before the screen finishes. Each exit the activity
 * triggers goes through finishLogin, which sets the data-changed flags and returns login_result to
 * the caller. Listeners registered with the managers are cleared in onDestroy so they do not
 * outlive the activity.
 */
package com.alnolia.xijing.user.login.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alnolia.base.core.SocialLoginManager;
import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.login.auth.ThirdPartyAuthListener;
import com.alnolia.base.login.callback.LoginCallback;
import com.alnolia.base.login.callback.LoginListener;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.register.view.RegisterActivity;

import java.util.Map;

public class LoginActivity extends KankanBaseStartupActivity implements LoginListener, LoginCallback {

    private static final String TAG = "LoginActivity";

    private static final String FORGOT_PWD_URL = "http://aq.xjvideo.example/?redirecturl=forgot_pwd&referfrom=I_01";

    private LoadBaseView loadView;
    private EditText phoneEdit;
    private EditText pwdEdit;
    /**
     * Passed to SocialLoginManager by each social login button; its methods drive the loading view
     * and loggingIn.
     */
    private ThirdPartyAuthListener loginCallback;

    /**
     * True from a social login's onStart until its outcome; onResume uses it to hide a loader left
     * showing when the user returns without any callback.
     */
    private boolean loggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initThirdPartyLogin();
        initViews();

    }

    private void initThirdPartyLogin() {
        // Registers this activity to receive the session-side outcome of social login through its
        // listener methods.
        UserSessionManager.getInstance().setThirdPartyListener(this);
        /**
         * 处理第三方登录回调
         */
        loginCallback = new ThirdPartyAuthListener() {

            @Override
            public void onStart() {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                loggingIn = true;
            }

            @Override
            public void onComplete(com.umeng.socialize.bean.SHARE_MEDIA type, Map<String, String> values) {
                loggingIn = false;
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                // Hands the social platform's values to UserSessionManager; the loader stays
                // visible until a listener callback reaches handleLoginResult.
                UserSessionManager.getInstance().onThirdPartyResult(type, values);
            }

            @Override
            public void onCancel() {
                loggingIn = false;
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable error) {
                loggingIn = false;
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                ToastUtil.show(error.getMessage());
            }
        };
    }

    private void initViews() {

        loadView = findViewById(R.id.view_base);
        loadView.setVisibility(View.GONE);

        findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLogin(false);
            }
        });

        phoneEdit = findViewById(R.id.edit_phone);
        pwdEdit = findViewById(R.id.edit_pwd);

        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "login");
                // Set on each click, before login starts, so the result reaches this instance.
                UserSessionManager.getInstance().setLoginListener(LoginActivity.this);
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                // Inputs are only trimmed and passed on; this class does no checks on them.
                UserSessionManager.getInstance().login(phoneEdit.getText().toString().trim(), pwdEdit.getText().toString().trim());
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "register");
                // Request code 103 is matched in onActivityResult, which finishes only if a user
                // is logged in by then.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 103);
            }
        });

        /**
         * 忘记密码
         */
        findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "forgetPassword");
                Uri uri = Uri.parse(FORGOT_PWD_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        /**
         * 微信登录
         */
        findViewById(R.id.iv_login_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "wxLogin");
                SocialLoginManager.getInstance().loginWithWeixin(LoginActivity.this, loginCallback);
            }
        });

        /**
         * QQ登录
         */
        findViewById(R.id.iv_login_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "qqLogin");
                SocialLoginManager.getInstance().loginWithQq(LoginActivity.this, loginCallback);
            }
        });

        /**
         * 新浪登录
         */
        findViewById(R.id.iv_login_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "login", "weiboLogin");
                SocialLoginManager.getInstance().loginWithSina(LoginActivity.this, loginCallback);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a social login started and no outcome callback cleared loggingIn before the screen
        // resumed, the loader is hidden and the flag reset.
        if (loggingIn && loadView != null) {
            loggingIn = false;
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
        }
    }

    /**
     * needCheck is false only for onLoginComplete, so that path never takes the phone-binding
     * detour. On success, saved user info is cleared when the account differs. PhoneBindActivity
     * is then opened with request code 102 if the user has no mobile, needCheck is true and
     * is_phone_bind is unset; otherwise the screen finishes as logged in. On failure only a toast
     * is shown and the screen stays open.
     */
    private void handleLoginResult(boolean needCheck, boolean success, String result) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (success) {
            if (isUserChanged()) {
                // 账号更换了,清除避免误判
                PreferenceHelper.getInstance().putString("xj_user_info","");
            }
            // All three conditions must hold; for example, a user who already has a mobile number
            // skips binding even when the flag is unset.
            if (TextUtils.isEmpty(UserSessionManager.getInstance().getCurrentUser().getMobile())
                    && needCheck && !PreferenceHelper.getInstance().getBoolean("is_phone_bind", false)) {
                Intent intent = new Intent(this, PhoneBindActivity.class);
                // Asks PhoneBindActivity to show its skip control, so the user can decline
                // binding.
                intent.putExtra("is_show_skip", true);
                startActivityForResult(intent, 102);
                return;
            }
            finishLogin(true);
        } else {
            ToastUtil.show(result);
        }

    }

    /**
     * Sets the three data-changed flags on every exit, whether or not login succeeded, and always
     * returns RESULT_OK; callers must read login_result to learn the outcome.
     */
    private void finishLogin(boolean isLogin) {
        AppConstants.DataChangedFlags.MY_LIKES_CHANGED = true;
        AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = true;
        AppConstants.DataChangedFlags.MY_WORKS_CHANGED = true;
        Intent intent = new Intent();
        intent.putExtra("login_result", isLogin);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Compares the saved user's id with the current user's, and missing saved info counts as a
     * change. For example, saved id 5 and current id 7 returns true.
     */
    private boolean isUserChanged() {
        String savedInfo = PreferenceHelper.getInstance().getString("xj_user_info","");
        if (!TextUtils.isEmpty(savedInfo)) {
            XjUserEntity savedUser = JsonParser.fromJson(savedInfo, XjUserEntity.class);
            return savedUser.userid != UserSessionManager.getInstance().getCurrentUser().getUserId();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
        Logger.log(TAG, "onActivityResult:" + i + "--" + i1 + "--" + intent);
        // Every result, including those from social platform screens, is handed to
        // SocialLoginManager first.
        SocialLoginManager.getInstance().handleActivityResult(i, i1, intent);
        // 102 is the phone-binding screen, which returns RESULT_OK for both binding and skipping,
        // so either one finishes as logged in.
        if (i == 102 && i1 == RESULT_OK) {
            finishLogin(true);
        }
        if (i == 103 && i1 == RESULT_OK) {
            // The session is checked because the result code alone is not taken as proof of login.
            if (UserSessionManager.getInstance().isUserLoggedIn()) {
                finishLogin(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancelled login but still returns RESULT_OK, with login_result false.
        finishLogin(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listeners so the singleton managers stop holding this activity after it is
        // destroyed.
        UserSessionManager.getInstance().clearLoginListener();
        UserSessionManager.getInstance().clearThirdPartyListener();
        SocialLoginManager.getInstance().clearLoginCallback();
    }

    @Override
    public void onLoginComplete(boolean isSuccess, String result) {
        // The plain-login path, which has no phone-binding check.
        handleLoginResult(false, isSuccess, result);
    }

    @Override
    public void onLoginResult(boolean isSuccess, String result) {
        handleLoginResult(true, isSuccess, result);
    }

    @Override
    public void onThirdPartyResult(boolean isSuccess, String result) {
        handleLoginResult(true, isSuccess, result);
    }

    @Override
    public void onSessionResult(boolean isSuccess, String result) {
        handleLoginResult(true, isSuccess, result);
    }
}
