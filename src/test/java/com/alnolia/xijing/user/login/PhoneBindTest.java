/*
 * Tests phone binding for a logged-in user against the local test server. PhoneBindActivity
 * requests an SMS code for a typed number and starts a countdown on the get-code button. The test
 * then submits a wrong code, which leaves the screen open, and the right code, which finishes it
 * with a result that carries the bound number.
 */
package com.alnolia.xijing.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.user.login.view.PhoneBindActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startServer();
        // Binding needs a logged-in session, so one is created before each test.
        AppHost.login("13800000004");
    }

    @Test
    public void sendCodeThenWrongCodeIsRefusedAndRightCodeBinds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneBindActivity.class);
        intent.putExtra("is_show_skip", true);
        Activity bind = host.start(intent);
        TextView getCode = bind.findViewById(R.id.tv_code_get);

        type(bind, R.id.edit_phone, "13900000011");
        // An 11-digit number typed into the phone field enables the get-code button.
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        AppHost.settle(1500);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // While the countdown runs, the button stays disabled and its text ends with the countdown
        // suffix.
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith("秒后重新获取"));

        type(bind, R.id.edit_pwd, "secret1");
        type(bind, R.id.edit_code, "654321");
        bind.findViewById(R.id.tv_ok).performClick();
        AppHost.settle(1500);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code keeps the screen open so the user can retry.
        assertFalse(bind.isFinishing());

        // The test server accepts 123456 as the SMS code, as the bind result below shows.
        type(bind, R.id.edit_code, "123456");
        bind.findViewById(R.id.tv_ok).performClick();
        AppHost.settle(1500);
        assertEquals("手机绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());
        Intent result = Shadows.shadowOf(bind).getResultIntent();
        // The result returns both the bind flag and the number that was bound.
        assertTrue(result.getBooleanExtra("is_phone_bind", false));
        assertEquals("13900000011", result.getStringExtra("phone_num"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
