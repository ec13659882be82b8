/*
 * Tests SettingActivity for a logged-in seed user. It covers the cache size label and clearing it
 * after a confirm dialog, and the phone bind entry with the number it returns. It also checks the
 * dialog shown when feedback's permissions are denied. Last comes logout, which clears the
 * session, flags works for reload and opens the main screen.
 */
package com.alnolia.xijing.user.user;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.user.login.view.PhoneBindActivity;
import com.alnolia.xijing.user.user.view.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: cache size and clearing, phone bind entry, feedback permissions, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private static Intent settings() {
        return new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
    }

    @Test
    public void cacheSizeShownThenCleared() throws Exception {
        AppHost.login("alice");
        // 300 * 1024 = 307200 bytes go into the sticker folder; 307200 / 1048576 is about 0.29,
        // which is shown as 0.3MB.
        File sticker = new File(AppConstants.StoragePaths.stickerDir, "s.png");
        sticker.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            out.write(new byte[300 * 1024]);
        }
        AppHost host = new AppHost();
        Activity screen = host.start(settings());
        assertEquals("0.3MB", UserTestKit.text(screen, R.id.tv_cache));
        host.report(screen);

        screen.findViewById(R.id.ll_cache).performClick();
        // After confirming, the file is deleted and the label reads 0M, a different format from
        // the non-zero size.
        UserTestKit.confirm();
        assertFalse(sticker.exists());
        assertEquals("0M", UserTestKit.text(screen, R.id.tv_cache));
    }

    @Test
    public void phoneBindEntryShowsReturnedNumber() {
        AppHost.login("alice");  // no mobile in the seed
        Activity screen = new AppHost().start(settings());
        assertEquals("未设置", UserTestKit.text(screen, R.id.tv_phone));
        screen.findViewById(R.id.ll_phone_bind).performClick();
        Intent bind = AppHost.nextStarted(screen);
        assertEquals(PhoneBindActivity.class.getName(), bind.getComponent().getClassName());
        // The default is true, so only an explicit false on the intent passes: phone binding
        // opened from settings offers no skip.
        assertFalse(bind.getBooleanExtra("is_show_skip", true));

        // The returned phone_num must update both the label and the mobile number of the session's
        // current user.
        Shadows.shadowOf(screen).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtra("phone_num", "13900000001"));
        assertEquals("13900000001", UserTestKit.text(screen, R.id.tv_phone));
        assertEquals("13900000001", UserSessionManager.getInstance().getCurrentUser().getMobile());
    }

    @Test
    public void deniedFeedbackPermissionsShowTheDialog() {
        AppHost.login("alice");
        // With answer(false), and answerPermissions called after the click, the permission request
        // made by feedback is answered as denied, which must bring up a dialog.
        AppHost host = new AppHost().answer(false);
        Activity screen = host.start(settings());
        screen.findViewById(R.id.ll_feedback).performClick();
        host.answerPermissions(screen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutOpensMineTabLoggedOut() {
        AppHost.login("alice");
        // Reset so the assertion below proves that logout sets it.
        AppConstants.DataChangedFlags.MY_WORKS_CHANGED = false;
        Activity screen = new AppHost().start(settings());
        screen.findViewById(R.id.tv_logout).performClick();
        assertFalse(UserSessionManager.getInstance().isUserLoggedIn());
        assertTrue(AppConstants.DataChangedFlags.MY_WORKS_CHANGED);
        Intent main = AppHost.nextStarted(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Tab 1 is the mine tab; -1 as the default keeps a missing extra from passing.
        assertEquals(1, main.getIntExtra("default_tab_page", -1));
        assertTrue(screen.isFinishing());
    }
}
