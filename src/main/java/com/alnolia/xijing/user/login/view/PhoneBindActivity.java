/*
 * Runs the phone-binding form: phone number, SMS code and password, with a get-code button that
 * locks for a 60-second countdown after a code is sent. Input goes to PhoneBindPresenter, which
 * validates it, calls the server and answers through the PhoneBindView methods here. Those methods
 * hide the loader, toast the message, and then either start the countdown or finish. Text watchers
 * keep both buttons' states in step with the fields. Each exit goes through finishWithResult,
 * which returns RESULT_OK with is_phone_bind and, on success, the phone number.
 */
package com.alnolia.xijing.user.login.view;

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

import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.login.presenter.PhoneBindPresenter;

public class PhoneBindActivity extends KankanBaseStartupActivity implements PhoneBindView {

    private PhoneBindPresenter presenter;

    /**
     * Taken from the is_show_skip extra, which LoginActivity sets after login; it also picks which
     * statistics event the OK button sends.
     */
    private boolean showSkip;

    private LoadBaseView loadView;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView getCodeButton;
    private TextView okButton;

    private CountDownTimer countDownTimer;
    /**
     * True while the countdown runs; updateCodeButton then keeps the button disabled whatever the
     * phone field holds.
     */
    private boolean counting = false;

    /**
     * Format string that is given the remaining whole seconds on each tick.
     */
    private String countDownFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        initData();
        initViews();
    }

    private void initData() {
        showSkip = getIntent().getBooleanExtra("is_show_skip", false);
        this.presenter = new PhoneBindPresenter(this);
        countDownFormat = getResources().getString(R.string.register_count_down);
        // Sets the stored is_phone_bind flag when the screen is created; LoginActivity checks that
        // flag before opening this screen after login.
        presenter.markPhoneBound();
    }

    private void initViews() {

        final Toolbar toolbar = findViewById(R.id.tb_top);
        // The toolbar's back arrow counts as a skip and returns is_phone_bind false.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "register", "bindPhoneSkip");
                finishWithResult(false);
            }
        });

        final TextView skipView = findViewById(R.id.tv_skip);
        skipView.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("LoginRegister", "register", "bindPhoneSkip");
                finishWithResult(false);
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
            public void afterTextChanged(Editable s) {
                // The phone field drives both buttons; the code and password fields only affect
                // OK.
                updateCodeButton(s.toString());
                updateOkButton();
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
                updateOkButton();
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
                updateOkButton();
            }
        });

        getCodeButton = findViewById(R.id.tv_code_get);
        getCodeButton.setClickable(false);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                // The loader shown here is hidden in onSendCodeResult, which the presenter also
                // calls directly when the number fails validation.
                presenter.sendCode(phoneEdit.getText().toString().trim());
            }
        });

        okButton = findViewById(R.id.tv_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showSkip) {
                    StatisticsManager.getInstance().trackEventKv("LoginRegister", "register", "bindPhone");
                } else {
                    StatisticsManager.getInstance().trackEventKv("MineTab", "setting", "phoneBindBind");
                }
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                KeyboardUtils.hideKeyboard(PhoneBindActivity.this);
                // Argument order is phone, password, code, matching PhoneBindPresenter.bindPhone;
                // the loader is hidden again in onBindResult.
                presenter.bindPhone(
                        phoneEdit.getText().toString().trim(),
                        pwdEdit.getText().toString().trim(),
                        codeEdit.getText().toString().trim()
                );
            }
        });
    }

    /**
     * While counting, the button stays disabled and its text is left to the timer. Otherwise the
     * label is reset and the button is enabled only for exactly 11 characters: a 10-digit number
     * leaves it disabled. Full format checking is left to the presenter.
     */
    private void updateCodeButton(String num) {
        if (counting) {
            getCodeButton.setBackgroundResource(R.drawable.code_get_check);
            getCodeButton.setEnabled(false);
            getCodeButton.setTextColor(getResources().getColor(R.color.color_f16384));
        } else {
            getCodeButton.setText(getResources().getString(R.string.code_get));
            if (!TextUtils.isEmpty(num) && num.length() == 11) {
                getCodeButton.setBackgroundResource(R.mipmap.code_get_click);
                getCodeButton.setEnabled(true);
                getCodeButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                getCodeButton.setEnabled(false);
                getCodeButton.setBackgroundResource(R.drawable.code_get_normal);
                getCodeButton.setTextColor(getResources().getColor(R.color.color_c8c8c8));
            }
        }
    }

    private void updateOkButton() {
        // Requires only that all three trimmed fields be non-empty; lengths and format are checked
        // by the presenter.
        boolean enabled = !TextUtils.isEmpty(phoneEdit.getText().toString().trim())
                && !TextUtils.isEmpty(codeEdit.getText().toString().trim())
                && !TextUtils.isEmpty(pwdEdit.getText().toString().trim());
        okButton.setEnabled(enabled);
    }

    private void startCountDown() {
        // Cancels any earlier timer so two timers never write to the same button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 60000 ms with 1000 ms ticks, so the label counts down from about 60 seconds; for
        // example, millisUntilFinished 59400 shows 59.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(String.format(countDownFormat, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                counting = false;
                // Re-evaluates the button from the current phone text, so an 11-character number
                // re-enables it at once.
                updateCodeButton(phoneEdit.getText().toString().trim());
            }
        };
        counting = true;
        // An empty number works here because counting is already true, so only the locked style is
        // applied.
        updateCodeButton("");
        countDownTimer.start();
    }

    private void finishWithResult(boolean bindSuccess) {
        Intent intent = new Intent();
        // Always returns RESULT_OK; the caller tells binding from skipping by is_phone_bind.
        intent.putExtra("is_phone_bind", bindSuccess);
        if (bindSuccess) {
            intent.putExtra("phone_num", phoneEdit.getText().toString().trim());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Detaching stops in-flight responses from calling back into this destroyed view.
            presenter.detach();
            presenter = null;
        }
        if (countDownTimer != null) {
            // Cancelled so onTick and onFinish no longer touch the destroyed views.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onSendCodeResult(boolean success, String result) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        ToastUtil.show(result);
        if (success) {
            startCountDown();
        } else {
            // On failure the button is restored from the current phone text, since no countdown
            // locked it.
            updateCodeButton(phoneEdit.getText().toString().trim());
        }
    }

    @Override
    public void onBindResult(boolean success, String result) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        ToastUtil.show(result);
        // On failure the screen stays open with the message shown, so the user can retry.
        if (success) {
            finishWithResult(true);
        }
    }
}
