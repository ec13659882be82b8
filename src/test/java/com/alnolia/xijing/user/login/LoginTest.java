/*
 * Tests login through the UI and the session keep-alive, running against the local test server and
 * the UserSessionManager singleton. Phone/password and third-party logins are started from the
 * mine tab of a real MainActivity, and the test checks the session's user id and auth string and
 * then the nickname the mine tab shows. A third-party account without a mobile is offered phone
 * binding once, and later logins skip the offer. The keep-alive test restores a stale session from
 * preferences and pings it, logs in to check the ping alarm's timing and renewal, and then checks
 * that the alarm's broadcast cancels the alarm once logged out. waitFor pumps the main looper in
 * 100 ms steps until a condition holds.
 */
package com.alnolia.xijing.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.login.callback.LoginCallback;
import com.alnolia.base.login.util.PingScheduler;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.main.view.MineFragment;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.login.view.PhoneBindActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startServer();
        // The session singleton keeps its state between tests, so each test starts logged out with
        // no listeners left over.
        UserSessionManager.getInstance().logout();
        UserSessionManager.getInstance().clearLoginListener();
        UserSessionManager.getInstance().clearThirdPartyListener();
    }

    @Test
    public void loginFromMineTabLeavesSessionWhoseUserMineTabShows() {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(1500);
        // Switching to the mine tab makes tv_edit_info reachable for loginFromMineTab.
        main.get().findViewById(R.id.iv_mine).performClick();
        Activity login = loginFromMineTab(main);
        type(login, R.id.edit_phone, "13800000002");
        type(login, R.id.edit_pwd, "secret1");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(login::isFinishing);

        // A phone/password login goes to the LoginListener: no phone-bind check, login ends.
        assertTrue(login.isFinishing());
        assertTrue(Shadows.shadowOf(login).getResultIntent().getBooleanExtra("login_result", false));
        // The finished login starts nothing further, so this login got no phone-bind offer.
        assertNull(AppHost.nextStarted(login));
        assertTrue(UserSessionManager.getInstance().isUserLoggedIn());
        assertEquals(1002, UserSessionManager.getInstance().getCurrentUser().getUserId());
        // The auth string is built as "userid=<id>; sessionid=<id>", which here is 1002 followed
        // by the server's session id.
        assertTrue(UserSessionManager.getInstance().getAuthInfo().startsWith("userid=1002; sessionid="));
        assertMineShows(main, "Bob");
    }

    @Test
    public void emptyPhoneAndUnknownAccountAreRefused() {
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.edit_pwd, "secret1");
        login.findViewById(R.id.tv_login).performClick();
        // No settle runs between the click and this check, so the empty phone is refused on the
        // screen without a server call.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_phone, "13999999999");
        login.findViewById(R.id.tv_login).performClick();
        // Unlike the empty phone, an unknown account needs a server reply, so the test waits for
        // the toast.
        waitFor(() -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("帐号不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.view_base).getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(UserSessionManager.getInstance().isUserLoggedIn());
    }

    @Test
    public void thirdPartyButtonsLogInThePlatformsUserAndOfferPhoneBindWithoutMobile() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(1500);
        main.get().findViewById(R.id.iv_mine).performClick();

        // WeChat is Alice, who has no mobile: the phone-bind offer comes first; skipping it ends
        // the login.
        Activity login = loginFromMineTab(main);
        login.findViewById(R.id.iv_login_weixin).performClick();
        waitFor(UserSessionManager.getInstance()::isUserLoggedIn);
        // Gives the login screen time to start the phone-bind screen after the session is set.
        AppHost.settle(300);
        assertEquals(1001, UserSessionManager.getInstance().getCurrentUser().getUserId());
        Intent bind = AppHost.nextStarted(login);
        assertEquals(PhoneBindActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra("is_show_skip", false));
        assertFalse(login.isFinishing());
        Activity bindScreen = host.start(bind);
        bindScreen.findViewById(R.id.tv_skip).performClick();
        // The skip result is returned to the login screen, which then finishes.
        Shadows.shadowOf(login).receiveResult(bind, Activity.RESULT_OK, Shadows.shadowOf(bindScreen).getResultIntent());
        assertTrue(login.isFinishing());
        assertMineShows(main, "Alice");

        // Once offered, the bind isn't offered again; QQ (Bob) and Weibo (Carol) have mobiles.
        int[] buttons = {R.id.iv_login_weixin, R.id.iv_login_qq, R.id.iv_login_sina};
        String[] names = {"Alice", "Bob", "Carol"};
        // i selects the button and its expected user: weixin to 1001, qq to 1002 and sina to 1003,
        // and the first pass repeats weixin to check that the bind offer isn't shown again.
        for (int i = 0; i < buttons.length; i++) {
            UserSessionManager.getInstance().logout();
            // Pause and resume make the mine tab reread the session, so after logout tv_edit_info
            // leads to login again.
            main.pause().resume();
            AppHost.settle(500);
            login = loginFromMineTab(main);
            login.findViewById(buttons[i]).performClick();
            waitFor(login::isFinishing);
            assertTrue(login.isFinishing());
            assertNull(AppHost.nextStarted(login));
            assertEquals(1001 + i, UserSessionManager.getInstance().getCurrentUser().getUserId());
            assertMineShows(main, names[i]);
        }
    }

    /**
     * Opens login the way a logged-out user does, asserting that the mine tab's edit-info control
     * starts LoginActivity and then starting that intent.
     */
    private Activity loginFromMineTab(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.tv_edit_info).performClick();
        Intent next = AppHost.nextStarted(main.get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return host.start(next);
    }

    /**
     * Resuming reloads the mine tab, and the fragment is looked up by its class-name tag to read
     * the nickname it shows.
     */
    private void assertMineShows(ActivityController<MainActivity> main, String nickname) {
        main.pause().resume();
        AppHost.settle(2000);
        host.report(main.get());
        View mine = main.get().getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName()).getView();
        assertEquals(nickname, ((TextView) mine.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void keepAlivePingRenewsSessionAndEndsARefusedOne() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SessionResults results = new SessionResults();
        // SessionResults sees only ping outcomes, because only onSessionResult records anything.
        UserSessionManager.getInstance().setThirdPartyListener(results);
        PingScheduler scheduler = new PingScheduler();

        // A session the server no longer knows, restored from the preferences: the first ping
        // ends it.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("session", "{\"result\":0,\"userID\":1002,\"sessionID\":\"S-gone\"}").commit();
        // init reads the stored session from the "user_session" preferences and counts as logged
        // in without asking the server.
        UserSessionManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(UserSessionManager.getInstance().isUserLoggedIn());
        // The server doesn't know session S-gone, so the ping reports false and the session is
        // ended.
        scheduler.pingOnActivity();
        waitFor(() -> !results.outcomes.isEmpty());
        assertEquals(Collections.singletonList(false), results.outcomes);
        assertFalse(UserSessionManager.getInstance().isUserLoggedIn());

        // A live session: login sets the alarm about ten minutes ahead; the alarm's broadcast
        // pings, the server renews the session and it stays.
        UserSessionManager.getInstance().login("13800000003", "secret1");
        waitFor(UserSessionManager.getInstance()::isUserLoggedIn);
        String auth = UserSessionManager.getInstance().getAuthInfo();
        assertNotNull(alarms.peekNextScheduledAlarm());
        long ahead = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The window (9 min, 10 min] in milliseconds is (540000, 600000], which allows for the
        // time that passed between scheduling and this check.
        assertTrue(ahead > 9 * 60 * 1000 && ahead <= 10 * 60 * 1000);
        results.outcomes.clear();
        app.sendBroadcast(new Intent("com.alnolia.xijing.pingAlarm"));
        waitFor(() -> !results.outcomes.isEmpty());
        // Lets any further outcomes arrive, so the check that no false came catches late ones too.
        AppHost.settle(500);
        assertTrue(results.outcomes.contains(true));
        assertFalse(results.outcomes.contains(false));
        // Renewal keeps the same session, so the auth string is unchanged.
        assertEquals(auth, UserSessionManager.getInstance().getAuthInfo());

        // Logged out, the alarm's broadcast cancels the alarm instead of pinging.
        UserSessionManager.getInstance().logout();
        // An alarm one minute ahead is set first, so the null check below shows that the broadcast
        // cancelled it.
        scheduler.schedulePing(60 * 1000);
        results.outcomes.clear();
        app.sendBroadcast(new Intent("com.alnolia.xijing.pingAlarm"));
        AppHost.settle(1000);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(results.outcomes.isEmpty());
    }

    /** Lets the main looper run until the server's answer has had its effect (at most 10 s). */
    private static void waitFor(BooleanSupplier done) {
        // At most 100 steps of 100 ms, so about 10 s, and it returns quietly on timeout, leaving
        // the caller's assertion to report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppHost.settle(100);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Login and third-party callbacks are ignored, and each session check adds its success flag to
     * outcomes in order.
     */
    private static class SessionResults implements LoginCallback {
        final List<Boolean> outcomes = new ArrayList<>();

        @Override
        public void onLoginResult(boolean isSuccess, String resultData) {
        }

        @Override
        public void onThirdPartyResult(boolean isSuccess, String resultData) {
        }

        @Override
        public void onSessionResult(boolean isSuccess, String resultData) {
            outcomes.add(isSuccess);
        }
    }
}
