/*
 * Validates phone-bind input, forwards it to PhoneBindModelImpl, and turns the raw JSON replies
 * into a success flag plus a message for a PhoneBindView. The constructor registers the presenter
 * as the model's callback, so each request goes out through a model method and comes back through
 * onSendCodeResult or onBindResult. detach must be called when the view goes away. After it, model
 * and view are null, so no other presenter method may be called.
 */
package com.alnolia.xijing.user.login.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.Md5Utils;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.util.ValidateUtils;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.user.login.model.entity.PhoneBindResultEntity;
import com.alnolia.xijing.user.login.model.request.PhoneBindModel;
import com.alnolia.xijing.user.login.model.request.PhoneBindModelImpl;
import com.alnolia.xijing.user.login.view.PhoneBindView;

public class PhoneBindPresenter implements PhoneBindModelImpl.PhoneBindCallback {

    private PhoneBindView view;
    private PhoneBindModel model;

    public PhoneBindPresenter(PhoneBindView view) {
        this.view = view;
        this.model = new PhoneBindModelImpl();
        ((PhoneBindModelImpl) this.model).setListener(this);
    }

    /**
     * Unhooks the callback first so late responses reach no one, then drops both references.
     */
    public void detach() {
        ((PhoneBindModelImpl) this.model).setListener(null);
        this.model = null;
        this.view = null;
    }

    /**
     * Stores the flag that LoginActivity reads to decide whether to open the binding screen after
     * login.
     */
    public void markPhoneBound() {
        PreferenceHelper.getInstance().putBoolean("is_phone_bind", true);
    }

    /**
     * Returns an error text, or an empty string when the number passes; callers treat empty as
     * valid.
     */
    private String validatePhone(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return AppContext.getContext().getResources().getString(R.string.phone_num_null);
        }
        if (!ValidateUtils.isPhoneNumber(phoneNum)) {
            return AppContext.getContext().getResources().getString(R.string.phone_num_error);
        }
        return "";
    }

    private String validatePassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return AppContext.getContext().getResources().getString(R.string.pwd_null);
        }
        // Accepts 6 to 16 characters inclusive: a 5-character password fails, a 16-character one
        // passes.
        if (pwd.length() < 6 || pwd.length() > 16) {
            return AppContext.getContext().getResources().getString(R.string.pwd_error);
        }
        return "";
    }

    private String validateCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return AppContext.getContext().getResources().getString(R.string.code_null);
        }
        // Codes must be exactly six characters; their content is not checked here.
        if (code.length() != 6) {
            return AppContext.getContext().getResources().getString(R.string.code_error);
        }
        return "";
    }

    public void sendCode(String phoneNum) {
        String result = validatePhone(phoneNum);
        if (!TextUtils.isEmpty(result)) {
            view.onSendCodeResult(false, result);
            return;
        }
        model.sendCode(phoneNum);
    }

    @Override
    public void onSendCodeResult(String response) {
        // Empty means the model's request failed, so a fixed network-error text is shown instead
        // of parsing.
        if (TextUtils.isEmpty(response)) {
            view.onSendCodeResult(false, "哎呀，网络出现异常了~");
            return;
        }
        PhoneBindResultEntity result = JsonParser.fromJson(response, PhoneBindResultEntity.class);
        view.onSendCodeResult(result.isSuccess(), result.getMessage(AppContext.getContext().getResources().getString(R.string.send_sms_success)));
    }

    public void bindPhone(String phoneNum, String pwd, String code) {

        // Checks run in the order phone, password, code, and only the first failure is reported.
        String phoneResult = validatePhone(phoneNum);
        if (!TextUtils.isEmpty(phoneResult)) {
            view.onBindResult(false, phoneResult);
            return;
        }

        String pwdResult = validatePassword(pwd);
        if (!TextUtils.isEmpty(pwdResult)) {
            view.onBindResult(false, pwdResult);
            return;
        }

        String codeResult = validateCode(code);
        if (!TextUtils.isEmpty(codeResult)) {
            view.onBindResult(false, codeResult);
            return;
        }
        // The password is hashed with MD5 twice before sending, so the model receives
        // md5(md5(pwd)), never the typed text.
        model.bindPhone(phoneNum, Md5Utils.md5(Md5Utils.md5(pwd)), code);
    }

    @Override
    public void onBindResult(String response) {
        if (TextUtils.isEmpty(response)) {
            view.onBindResult(false, "哎呀，网络出现异常了~");
            return;
        }
        PhoneBindResultEntity result = JsonParser.fromJson(response, PhoneBindResultEntity.class);
        view.onBindResult(result.isSuccess(), result.getMessage(AppContext.getContext().getResources().getString(R.string.phone_bind_success)));
    }

}
