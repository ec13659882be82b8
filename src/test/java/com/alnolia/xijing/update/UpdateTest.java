/*
 * Checks the update flow from the settings screen against the backend's upgrade object, whose
 * latestVersion each test sets. A manual check shows either a version dialog or an already-newest
 * toast; accepting on mobile data asks again, then a progress notification with id 111 stays until
 * the download ends in an install intent for the downloaded package. A silent check is shown to
 * stay quiet for a version the user declined. After every test restoreSeed() resets latestVersion
 * and clears the UpdateDialogView singleton.
 */
package com.alnolia.xijing.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.update.view.UpdateDialogView;
import com.alnolia.xijing.user.user.UserTestKit;
import com.alnolia.xijing.user.user.view.SettingActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** App update: check from settings, dialog, download with notification, install; none newer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * noNewerVersionSaysAlreadyNewest leaves this value in place and expects no update to be
     * offered.
     */
    private static final String SEED_VERSION = "1.0.0";

    /**
     * Returns the backend's live object, so addProperty changes what the next check receives.
     */
    private static JsonObject upgrade() {
        return AppHost.server().getBackend().upgrade();
    }

    @After
    public void restoreSeed() throws Exception {
        upgrade().addProperty("latestVersion", SEED_VERSION);
        // the singleton keeps the application context; each test has a new application
        Field instance = UpdateDialogView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field through reflection keeps this test's instance, and the
        // application it holds, out of the next test.
        instance.set(null, null);
    }

    private static Activity settings() {
        // Each test opens settings signed in as alice.
        AppHost.login("alice");
        return new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
    }

    @Test
    public void newerVersionShowsDialogThenDownloadsWithNotificationAndInstalls() {
        upgrade().addProperty("latestVersion", "9.9.9");
        Activity screen = settings();
        // ll_update starts the check; 1500 ms lets the version request answer before the dialog is
        // read.
        screen.findViewById(R.id.ll_update).performClick();
        AppHost.settle(1500);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows latestVersion exactly as the server gives it.
        assertEquals("9.9.9", ((TextView) dialog.findViewById(R.id.tv_version_name)).getText().toString());

        // on mobile data the tip about the download size asks first
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is made mobile only after the dialog is up, so accepting it brings the size
        // tip as a second dialog.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(AppHost.texts(screen).contains("当前为移动网络，下载更新约消耗1M流量，是否继续？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // run the main-thread tasks one by one up to the click, before any download answer
        for (int i = 0; i < 100 && Shadows.shadowOf(nm).getNotification(111) == null; i++) {
            // Stopping as soon as notification 111 exists lets the test see it before the download
            // can remove it.
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Notification progress = Shadows.shadowOf(nm).getNotification(111);
        assertEquals(R.layout.view_update_notification, progress.contentView.getLayoutId());
        Intent install = null;
        // Polls up to 50 times, 200 ms each, for the install activity, since the download ends at
        // no fixed point.
        for (int i = 0; i < 50 && install == null; i++) {
            AppHost.settle(200);
            install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The intent views the file as an Android package, and the file it points to is not empty.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        // The progress notification is gone once the install starts.
        assertEquals(0, Shadows.shadowOf(nm).size());
    }

    @Test
    public void noNewerVersionSaysAlreadyNewest() {
        Activity screen = settings();
        screen.findViewById(R.id.ll_update).performClick();
        AppHost.settle(1500);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // Passes when no dialog was ever shown or the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void silentCheckSkipsAVersionTheUserDeclined() {
        upgrade().addProperty("latestVersion", "8.0.0");
        Activity screen = settings();
        UpdateDialogView view = UpdateDialogView.getInstance();
        // initDialog binds the view to the screen before each checkUpdate; the test name marks
        // checkUpdate(true) as the silent check.
        view.initDialog(screen);
        view.checkUpdate(true);
        AppHost.settle(1500);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // btn_not declines 8.0.0 and closes the dialog.
        dialog.findViewById(R.id.btn_not).performClick();
        assertFalse(dialog.isShowing());

        view.initDialog(screen);
        view.checkUpdate(true);
        AppHost.settle(1500);
        // With no new dialog created, the latest one is still the declined dialog, which is not
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
