/*
 * Tests phone registration against the local test server. RegisterActivity checks the number,
 * requests an SMS code, runs a 60-second countdown on the get-code button, and on a valid code and
 * password registers and logs in, then opens PerfectInfoActivity. The second test walks through
 * the refusals: a malformed number, the register button held off until every field is filled, a
 * short code and a wrong code.
 */
package com.alnolia.xijing.user.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.user.register.view.PerfectInfoActivity;
import com.alnolia.xijing.user.register.view.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private final AppHost host = new AppHost();
    private Activity register;

    @Before
    public void setUp() {
        AppHost.startServer();
        // The session singleton keeps its state between tests, so each test starts logged out
        // before the screen is created.
        UserSessionManager.getInstance().logout();
        UserSessionManager.getInstance().clearThirdPartyListener();
        register = host.start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
    }

    @Test
    public void registerByPhoneWithSmsCodeLogsInAndOpensProfileCompletion() {
        TextView getCode = register.findViewById(R.id.tv_code_get);
        type(R.id.edit_phone, "13900000021");
        getCode.performClick();
        AppHost.settle(1500);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertFalse(getCode.isEnabled());
        // Matches the countdown text, whose leading number changes every second.
        assertTrue(getCode.getText().toString().matches("\\d+秒后重新获取"));
        // The countdown runs 60 s, then the button is back for the typed number.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        type(R.id.edit_code, "123456");
        type(R.id.edit_pwd, "secret1");
        register.findViewById(R.id.tv_register).performClick();
        Intent next = null;
        // Polls for up to about 10 s, and if nothing starts, next stays null and the class-name
        // check fails with a NullPointerException.
        for (int i = 0; i < 100 && next == null; i++) {
            AppHost.settle(100);
            next = AppHost.nextStarted(register);
        }

        // Registered, then logged in with the same phone and password: profile completion next.
        assertTrue(UserSessionManager.getInstance().isUserLoggedIn());
        assertEquals("13900000021", UserSessionManager.getInstance().getCurrentUser().getMobile());
        assertEquals(PerfectInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badNumberEmptyFieldShortCodeAndWrongCodeAreRefused() {
        TextView getCode = register.findViewById(R.id.tv_code_get);
        // 10 digits keep the get-code button disabled, while an 11-digit number enables it even
        // though its format is then refused.
        type(R.id.edit_phone, "1390000002");
        assertFalse(getCode.isEnabled());
        type(R.id.edit_phone, "23900000022");
        getCode.performClick();
        AppHost.settle(1000);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());

        type(R.id.edit_phone, "13900000022");
        type(R.id.edit_code, "123456");
        // The register button stays off until phone, code and password are all filled.
        assertFalse(register.findViewById(R.id.tv_register).isEnabled());
        type(R.id.edit_pwd, "secret1");
        assertTrue(register.findViewById(R.id.tv_register).isEnabled());

        type(R.id.edit_code, "1234");
        register.findViewById(R.id.tv_register).performClick();
        AppHost.settle(500);
        // A 4-digit code is refused with the six-digit hint before any registration.
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());

        // Six digits that the test server doesn't accept are refused after the request, leaving
        // the user logged out on the same screen.
        type(R.id.edit_code, "000000");
        register.findViewById(R.id.tv_register).performClick();
        AppHost.settle(1500);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSessionManager.getInstance().isUserLoggedIn());
        assertFalse(register.isFinishing());
        assertNull(AppHost.nextStarted(register));
    }

    private void type(int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }
}
