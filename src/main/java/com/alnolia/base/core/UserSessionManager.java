package com.alnolia.base.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnolia.base.login.callback.LoginCallback;
import com.alnolia.base.login.callback.LoginListener;
import com.alnolia.base.login.credential.LoginCredential;
import com.alnolia.base.login.credential.LoginCredential.LoginCredentialListener;
import com.alnolia.base.login.model.entity.LoginRequestEntity;
import com.alnolia.base.login.model.entity.LoginSessionIdRequestEntity;
import com.alnolia.base.login.model.remote.MobileSessionModel;
import com.alnolia.base.login.model.remote.MobileTokenModel;
import com.alnolia.base.login.model.remote.ThirdPartyLoginModel;
import com.alnolia.base.login.util.PingScheduler;
import com.alnolia.base.register.view.PhoneRegisterView;
import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.Md5Utils;
import com.alnolia.common.util.ValidateUtils;
import com.alnolia.xijing.R;
import com.google.gson.Gson;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * Owns the login session and the session user: account, third-party and session logins through
 * the base.login models, registration by phone, logout, and the keep-alive ping. The session is
 * kept in the app's preferences, so it outlives the process.
 *
 * <p>Sign-in service, as this class speaks to it:
 * <ul>
 * <li>Account login: POST https://mobile-login.example, body = LoginRequestEntity as JSON
 * (cmdID 1, userName = phone, passWord = RSA of the password's MD5, hex).</li>
 * <li>Session keep-alive: same endpoint, body = LoginSessionIdRequestEntity as JSON (cmdID 41,
 * userID, sessionID).</li>
 * <li>Third-party: the login.example entrance (ThirdPartyLoginModel) answers with a credential
 * {"result":0, "userID", "loginKey"}; it is exchanged at the mobile login endpoint with
 * LoginKeyLoginRequestEntity as JSON (cmdID 51, userID, loginKey).</li>
 * <li>Answers of the mobile login endpoint: {"result":0, "message", "userID", "sessionID",
 * "loginKey", "user":{"userId","nickname","avatar","mobile"}}; result other than 0 is a refusal,
 * shown with its message. For cmdID 41 sessionID/loginKey/user may be left out (kept as they
 * are).</li>
 * <li>Registration: http://auth.example/interface/sms_client with m=register_send&amp;mobile
 * (GET, send the code) and m=register_check&amp;mobile&amp;code&amp;password (POST form, password =
 * md5(md5(plain)), as the phone bind sends it); answers {"result":0, "message"}.</li>
 * <li>Requests of a logged-in user carry getAuthInfo(), "userid=ID; sessionid=SID", as the Cookie
 * header.</li>
 * </ul>
 */
public class UserSessionManager implements MobileTokenModel.TokenResultListener,
        MobileSessionModel.SessionResultListener, ThirdPartyLoginModel.ThirdPartyResultListener {

    private static final String TAG = "UserSessionManager";
    private static final String PREF_NAME = "user_session";
    private static final String PREF_KEY_SESSION = "session";
    private static final int BUSINESS_TYPE = 1;
    private static final int PING_DELAY_MS = 10 * 60 * 1000;
    private static final String SMS_CLIENT_URL = "http://auth.example/interface/sms_client";
    private static final String NETWORK_ERROR = "哎呀，网络出现异常了~";

    private static UserSessionManager instance;

    private final Gson gson = new Gson();
    private final MobileTokenModel tokenModel = new MobileTokenModel();
    private final MobileSessionModel sessionModel = new MobileSessionModel();
    private final ThirdPartyLoginModel thirdPartyModel = new ThirdPartyLoginModel();
    private final CompositeDisposable registerRequests = new CompositeDisposable();

    private Session session;
    private PingScheduler pingScheduler;
    private boolean loginInProgress = false;

    private LoginListener loginListener;
    private LoginCallback thirdPartyListener;
    private PhoneRegisterView registerView;

    /**
     * Finishes a third-party login once its credential has been exchanged for a session.
     */
    private final LoginCredentialListener thirdPartyCredentialListener = new LoginCredentialListener() {
        @Override
        public void onCredentialResult(String response) {
            finishLogin(response, true);
        }
    };

    private UserSessionManager() {
    }

    public static synchronized UserSessionManager getInstance() {
        if (instance == null) {
            instance = new UserSessionManager();
        }
        return instance;
    }

    /**
     * Restores the saved session and pings it when an activity comes to the front.
     */
    public void init(Application application) {
        session = readSession();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isUserLoggedIn()) {
                    getPingScheduler().pingOnActivity();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isUserLoggedIn() {
        return session != null;
    }

    /**
     * @return the session user; an empty user (id 0) when logged out
     */
    public UserEntity getCurrentUser() {
        if (session != null && session.user != null) {
            return session.user;
        }
        return new UserEntity();
    }

    /**
     * Keeps the changed session user (e.g. a newly bound mobile).
     */
    public void saveCurrentUser(UserEntity user) {
        if (session != null) {
            session.user = user;
            saveSession();
        }
    }

    /**
     * @return the session for a request, "userid=ID; sessionid=SID"; empty when logged out
     */
    public String getAuthInfo() {
        if (session == null) {
            return "";
        }
        return "userid=" + session.userID + "; sessionid=" + session.sessionID;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * Drops the answer of a login still under way.
     */
    public void cancelLogin() {
        loginInProgress = false;
        tokenModel.setListener(null);
        thirdPartyModel.setListener(null);
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void clearLoginListener() {
        loginListener = null;
    }

    public void setThirdPartyListener(LoginCallback listener) {
        thirdPartyListener = listener;
    }

    public void clearThirdPartyListener() {
        thirdPartyListener = null;
    }

    /**
     * Account login with phone and password. The outcome goes to the LoginListener (to the
     * LoginCallback when no LoginListener is set).
     */
    public void login(String phone, String pwd) {
        if (TextUtils.isEmpty(phone)) {
            reportAccountLogin(false, getString(R.string.phone_num_null));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            reportAccountLogin(false, getString(R.string.pwd_null));
            return;
        }
        LoginRequestEntity request = new LoginRequestEntity(BUSINESS_TYPE);
        request.setUserName(phone);
        request.setPassWord(pwd);
        loginInProgress = true;
        tokenModel.setListener(this);
        tokenModel.loginWithToken(gson.toJson(request));
    }

    @Override
    public void onTokenResult(String jsonString) {
        finishLogin(jsonString, false);
    }

    /**
     * Ends a login with the sign-in service's answer: a session starts when it gives one; the
     * outcome is reported as a third-party or an account login.
     */
    private void finishLogin(String response, boolean thirdParty) {
        loginInProgress = false;
        Session answer = parseSession(response);
        boolean success = answer != null && answer.result == 0 && !TextUtils.isEmpty(answer.sessionID);
        if (success) {
            startSession(answer);
        }
        String result = success ? gson.toJson(answer.user) : failMessage(response, answer);
        if (thirdParty) {
            reportThirdParty(success, result);
        } else {
            reportAccountLogin(success, result);
        }
    }

    /**
     * Logs in with a platform's sign-in answer. The outcome goes to the LoginCallback's
     * onThirdPartyResult, and to the LoginListener.
     */
    public void onThirdPartyResult(SHARE_MEDIA type, Map<String, String> values) {
        loginInProgress = true;
        thirdPartyModel.setListener(this);
        if (type == SHARE_MEDIA.WEIXIN) {
            String code = values.get("code");
            if (TextUtils.isEmpty(code)) {
                code = values.get("accessToken");
            }
            thirdPartyModel.loginWithWeixin(code);
        } else if (type == SHARE_MEDIA.QQ) {
            thirdPartyModel.loginWithQq(values);
        } else if (type == SHARE_MEDIA.SINA) {
            thirdPartyModel.loginWithSina(values);
        } else {
            loginInProgress = false;
            reportThirdParty(false, getString(R.string.login_fail));
        }
    }

    @Override
    public void onWeixinResult(String response) {
        onPlatformLoginResult(response);
    }

    @Override
    public void onQqResult(String response) {
        onPlatformLoginResult(response);
    }

    @Override
    public void onSinaResult(String response) {
        onPlatformLoginResult(response);
    }

    /**
     * The entrance answers with a credential, which is then exchanged for a session.
     */
    private void onPlatformLoginResult(String response) {
        Session answer = parseSession(response);
        if (answer != null && answer.result == 0 && !TextUtils.isEmpty(answer.loginKey)) {
            LoginCredential credential = new LoginCredential(answer.userID, answer.loginKey);
            thirdPartyModel.loginWithCredential(thirdPartyCredentialListener,
                    credential.toRequestBody(BUSINESS_TYPE));
        } else {
            loginInProgress = false;
            reportThirdParty(false, failMessage(response, answer));
        }
    }

    @Override
    public void onCredentialResult(LoginCredentialListener listener, String response) {
        if (listener != null) {
            listener.onCredentialResult(response);
        }
    }

    /**
     * Renews the session with the sign-in service (the keep-alive ping). A refused session ends
     * the login; a network error keeps it and tries again later.
     */
    public void autoLogin() {
        if (session == null) {
            return;
        }
        LoginSessionIdRequestEntity request = new LoginSessionIdRequestEntity(BUSINESS_TYPE);
        request.setUserID(session.userID);
        request.setSessionID(session.sessionID);
        sessionModel.setListener(this);
        sessionModel.loginWithSession(gson.toJson(request));
    }

    @Override
    public void onSessionLoginResult(String jsonString) {
        if (session == null) {
            return;
        }
        if (jsonString == null) {
            getPingScheduler().schedulePing(PING_DELAY_MS);
            if (thirdPartyListener != null) {
                thirdPartyListener.onSessionResult(false, NETWORK_ERROR);
            }
            return;
        }
        Session answer = parseSession(jsonString);
        if (answer != null && answer.result == 0) {
            if (!TextUtils.isEmpty(answer.sessionID)) {
                session.sessionID = answer.sessionID;
            }
            if (!TextUtils.isEmpty(answer.loginKey)) {
                session.loginKey = answer.loginKey;
            }
            if (answer.user != null) {
                session.user = answer.user;
            }
            saveSession();
            getPingScheduler().schedulePing(PING_DELAY_MS);
            if (thirdPartyListener != null) {
                thirdPartyListener.onSessionResult(true, gson.toJson(session.user));
            }
        } else {
            String message = failMessage(jsonString, answer);
            Logger.log(TAG, "session refused: " + message);
            endSession();
            if (thirdPartyListener != null) {
                thirdPartyListener.onSessionResult(false, message);
            }
            if (loginListener != null && loginListener != thirdPartyListener) {
                loginListener.onLoginComplete(false, message);
            }
        }
    }

    public void logout() {
        loginInProgress = false;
        endSession();
    }

    public void setRegisterView(PhoneRegisterView view) {
        registerView = view;
    }

    /**
     * Sends the registration SMS code to the phone.
     */
    public void submitRegisterCode(String phone) {
        String error = validatePhone(phone);
        if (!TextUtils.isEmpty(error)) {
            if (registerView != null) {
                registerView.showSmsResult(false, error);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("m", "register_send");
        params.put("mobile", phone);
        registerRequests.add(DownloadManager.getInstance().get(SMS_CLIENT_URL, params)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        SmsAnswer answer = parseSmsAnswer(response);
                        if (registerView != null) {
                            registerView.showSmsResult(answer.result == 0,
                                    answer.getMessage(getString(R.string.send_sms_success)));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (registerView != null) {
                            registerView.showSmsResult(false, NETWORK_ERROR);
                        }
                    }
                }));
    }

    /**
     * Registers the phone with a password, checked against the SMS code.
     */
    public void submitRegister(String phone, String pwd, String code) {
        String error = validatePhone(phone);
        if (TextUtils.isEmpty(error)) {
            error = validatePassword(pwd);
        }
        if (TextUtils.isEmpty(error)) {
            error = validateCode(code);
        }
        if (!TextUtils.isEmpty(error)) {
            if (registerView != null) {
                registerView.showRegisterResult(false, error);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("m", "register_check");
        params.put("mobile", phone);
        params.put("code", code);
        params.put("password", Md5Utils.md5(Md5Utils.md5(pwd)));
        registerRequests.add(DownloadManager.getInstance().post(SMS_CLIENT_URL, params)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        SmsAnswer answer = parseSmsAnswer(response);
                        if (registerView != null) {
                            registerView.showRegisterResult(answer.result == 0, answer.getMessage(""));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (registerView != null) {
                            registerView.showRegisterResult(false, NETWORK_ERROR);
                        }
                    }
                }));
    }

    /**
     * Drops the registration screen and the answers still on their way to it.
     */
    public void cancelRegister() {
        registerRequests.clear();
        registerView = null;
    }

    private void reportAccountLogin(boolean isSuccess, String result) {
        if (loginListener != null) {
            loginListener.onLoginComplete(isSuccess, result);
        } else if (thirdPartyListener != null) {
            thirdPartyListener.onLoginResult(isSuccess, result);
        }
    }

    private void reportThirdParty(boolean isSuccess, String result) {
        if (thirdPartyListener != null) {
            thirdPartyListener.onThirdPartyResult(isSuccess, result);
        }
        if (loginListener != null && loginListener != thirdPartyListener) {
            loginListener.onLoginComplete(isSuccess, result);
        }
    }

    private void startSession(Session answer) {
        session = answer;
        if (session.user == null) {
            session.user = new UserEntity();
        }
        saveSession();
        getPingScheduler().schedulePing(PING_DELAY_MS);
    }

    private void endSession() {
        session = null;
        prefs().edit().remove(PREF_KEY_SESSION).apply();
        if (pingScheduler != null) {
            pingScheduler.cancelPing();
        }
    }

    private PingScheduler getPingScheduler() {
        if (pingScheduler == null) {
            pingScheduler = new PingScheduler();
        }
        return pingScheduler;
    }

    private Session readSession() {
        Session saved = parseSession(prefs().getString(PREF_KEY_SESSION, ""));
        if (saved != null && !TextUtils.isEmpty(saved.sessionID)) {
            return saved;
        }
        return null;
    }

    private void saveSession() {
        prefs().edit().putString(PREF_KEY_SESSION, gson.toJson(session)).apply();
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private Session parseSession(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, Session.class);
        } catch (RuntimeException e) {
            Logger.log(TAG, "bad login answer: " + json);
            return null;
        }
    }

    private SmsAnswer parseSmsAnswer(String json) {
        SmsAnswer answer = null;
        try {
            answer = gson.fromJson(json, SmsAnswer.class);
        } catch (RuntimeException e) {
            Logger.log(TAG, "bad sms answer: " + json);
        }
        return answer != null ? answer : new SmsAnswer();
    }

    private String failMessage(String response, Session answer) {
        if (response == null) {
            return NETWORK_ERROR;
        }
        if (answer != null && !TextUtils.isEmpty(answer.message)) {
            return answer.message;
        }
        return getString(R.string.login_fail);
    }

    private String validatePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return getString(R.string.phone_num_null);
        }
        if (!ValidateUtils.isPhoneNumber(phone)) {
            return getString(R.string.phone_num_error);
        }
        return "";
    }

    private String validatePassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return getString(R.string.pwd_null);
        }
        if (pwd.length() < 6 || pwd.length() > 16) {
            return getString(R.string.pwd_error);
        }
        return "";
    }

    private String validateCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return getString(R.string.code_null);
        }
        if (code.length() != 6) {
            return getString(R.string.code_error);
        }
        return "";
    }

    private String getString(int resId) {
        return AppContext.getContext().getString(resId);
    }

    /**
     * A login answer of the sign-in service, and the saved session.
     */
    private static class Session {
        int result = -1;
        String message;
        int userID;
        String sessionID;
        String loginKey;
        UserEntity user;
    }

    /**
     * {"result":0, "message"} of the SMS host.
     */
    private static class SmsAnswer {
        int result = -1;
        String message;

        String getMessage(String successMessage) {
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
            return result == 0 ? successMessage : "未知错误";
        }
    }
}
