/*
 * Phone registration screen: the user requests an SMS code, then submits phone, password and code
 * through UserSessionManager, which reports back through the PhoneRegisterView and LoginListener
 * callbacks registered in onCreate. A successful registration starts an automatic login with the
 * same phone and password, and a successful login opens PerfectInfoActivity. Whatever that screen
 * returns, this activity sets RESULT_OK and finishes. After a code is sent, a 60-second
 * CountDownTimer locks the code button. onDestroy calls cancelRegister, clears the login listener
 * and stops the timer.
 */
package com.alnolia.xijing.user.register.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.login.callback.LoginListener;
import com.alnolia.base.register.view.PhoneRegisterView;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;

/**
 *  手机注册
 */
public class RegisterActivity extends KankanBaseStartupActivity implements LoginListener,PhoneRegisterView {
    private TextView codeGetView;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView registerView;
    private LoadBaseView loadView;

    /**
     * True from a successful SMS send until the countdown finishes; while it is true,
     * updateCodeButton keeps the code button disabled whatever the phone text is.
     */
    private boolean codeSent = false;
    /**
     * Read once from resources; onTick formats it with the remaining whole seconds as a long.
     */
    private String countDownFormat;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);

        initListeners();
        initViews();
    }

    private void initListeners() {
        UserSessionManager.getInstance().setRegisterView(this);
        UserSessionManager.getInstance().setLoginListener(this);
        countDownFormat = getResources().getString(R.string.register_count_down);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadView = findViewById(R.id.view_base);
        loadView.setVisibility(View.GONE);

        phoneEdit = findViewById(R.id.edit_phone);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each phone edit updates both buttons: the code button needs exactly 11
                // characters and no running countdown, and the register button needs all three
                // fields.
                updateCodeButton(editable.toString().trim());
                updateRegisterButton();
            }
        });

        codeEdit = findViewById(R.id.edit_code);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        pwdEdit = findViewById(R.id.edit_pwd);
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        codeGetView = findViewById(R.id.tv_code_get);
        // Starts disabled because the phone field is empty when the screen is created.
        codeGetView.setEnabled(false);
        codeGetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取验证码
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                // The outcome comes back in showSmsResult, which hides the loading view again.
                UserSessionManager.getInstance().submitRegisterCode(phoneEdit.getText().toString().trim());
            }
        });

        registerView = findViewById(R.id.tv_register);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv(
                        "LoginRegister",
                        "register",
                        "register");
                // 注册
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                KeyboardUtils.hideKeyboard(RegisterActivity.this);
                // All three inputs are trimmed; the outcome arrives in showRegisterResult.
                UserSessionManager.getInstance().submitRegister(phoneEdit.getText().toString().trim(),pwdEdit.getText().toString().trim(),
                        codeEdit.getText().toString().trim());
            }
        });

    }

    private void updateCodeButton(String phone) {
        // During the countdown the label is left alone, so the seconds text written by onTick
        // stays in place.
        if(codeSent){
            // 倒计时背景设置，文本内容由倒计时控制
            codeGetView.setBackgroundResource(R.drawable.code_get_check);
            codeGetView.setEnabled(false);
            codeGetView.setTextColor(getResources().getColor(R.color.color_f16384));
        }else{
            codeGetView.setText(getResources().getString(R.string.code_get));
            // Only the length is checked, not the characters: "12345678901" enables the button and
            // "1234567890" does not.
            if(!TextUtils.isEmpty(phone) && phone.length() == 11){
                codeGetView.setBackgroundResource(R.mipmap.code_get_click);
                codeGetView.setEnabled(true);
                codeGetView.setTextColor(getResources().getColor(R.color.white));
            }else{
                codeGetView.setEnabled(false);
                codeGetView.setBackgroundResource(R.drawable.code_get_normal);
                codeGetView.setTextColor(getResources().getColor(R.color.color_c8c8c8));
            }
        }
    }

    private void updateRegisterButton() {
        boolean isEnable = !TextUtils.isEmpty(phoneEdit.getText().toString().trim()) && !TextUtils.isEmpty(codeEdit.getText().toString().trim())
                && !TextUtils.isEmpty(pwdEdit.getText().toString().trim());
        registerView.setEnabled(isEnable);
    }

    private void startCountDown() {
        // Cancelling the old timer first means at most one timer ever writes to the code button.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Runs 60000 ms with a tick every 1000 ms; the label shows whole seconds by integer
        // division, so 59400 ms left shows 59.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeGetView.setText(String.format(countDownFormat, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The reset comes before updateCodeButton so it takes the normal branch, which
                // restores the code-get label and reads the current phone text.
                codeSent = false;
                updateCodeButton(phoneEdit.getText().toString().trim());
            }
        };
        // codeSent must be true before updateCodeButton runs so it takes the locked branch; that
        // branch ignores the empty phone argument.
        codeSent = true;
        updateCodeButton("");
        countDownTimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen ends registration with RESULT_OK, whatever the request code or
        // result; the only screen started here is PerfectInfoActivity with code 103.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserSessionManager.getInstance().cancelRegister();
        UserSessionManager.getInstance().clearLoginListener();
        // Stopping the timer keeps onTick and onFinish from touching views after the activity is
        // destroyed.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void showSmsResult(boolean isSuccess, String message) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        ToastUtil.show(message);
        // On failure the code button is rebuilt from the current phone text, so the user can
        // request again at once.
        if(isSuccess){
            startCountDown();
        }else{
           updateCodeButton(phoneEdit.getText().toString().trim());
        }
    }

    @Override
    public void showRegisterResult(boolean isSuccess, String message) {
        // On success the loading view stays visible through the automatic login with the same
        // trimmed phone and password, whose result comes to onLoginComplete; it is hidden here
        // only on failure.
        if(isSuccess){
            ToastUtil.show(R.string.login_hint);
            UserSessionManager.getInstance().login(
                    phoneEdit.getText().toString().trim(),pwdEdit.getText().toString().trim());
        }else{
            ToastUtil.show(message);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoginComplete(boolean isLoginSuccess, String userInfo) {
        if(isLoginSuccess){
            // That screen's result, with request code 103, reaches onActivityResult, which closes
            // this screen with RESULT_OK.
            startActivityForResult(new Intent(this, PerfectInfoActivity.class), 103);
        }else{
            // A failed login after a successful registration closes the screen without setting a
            // result.
            ToastUtil.show(R.string.login_fail);
            finish();
        }
    }

}
