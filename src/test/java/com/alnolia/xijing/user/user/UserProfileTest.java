/*
 * Tests UserInfoActivity showing another user, here Bob viewing Carol (1003). It checks the header
 * text, the works tab, and the follow button, which toggles the label and moves the fans count by
 * one each way. It also checks that a logged-out follow opens LoginActivity and that a missing
 * user_id closes the screen.
 */
package com.alnolia.xijing.user.user;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Another user's profile: header, counts, works tab, follow and unfollow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest {

    private static Intent profile(int userId) {
        return new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("user_id", userId);
    }

    @Test
    public void profileShowsCountsAndWorksAndFollowToggles() {
        AppHost.login("bob");
        AppHost host = new AppHost();
        Activity screen = host.start(profile(1003));

        assertEquals("Carol", UserTestKit.text(screen, R.id.tv_nickname));
        assertEquals("已关注", UserTestKit.text(screen, R.id.tv_focus));
        // Read from the screen rather than fixed, so the checks below rely only on a change of
        // one.
        int fans = Integer.parseInt(UserTestKit.text(screen, R.id.tv_fans_num));

        // works tab: Carol's public video only (her private one is hidden from Bob)
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_content);
        assertEquals(2, pager.getAdapter().getCount());
        AppHost.settle(1500);
        assertEquals(1, UserTestKit.rows(pager.getChildAt(0).findViewById(R.id.xrv_content), R.id.iv_cover));

        // Bob follows Carol in the seed, so the first click unfollows (count minus one) and the
        // second follows again, restoring both the label and the count.
        screen.findViewById(R.id.ll_focus).performClick();
        AppHost.settle(1500);
        assertEquals("关注", UserTestKit.text(screen, R.id.tv_focus));
        assertEquals(String.valueOf(fans - 1), UserTestKit.text(screen, R.id.tv_fans_num));

        screen.findViewById(R.id.ll_focus).performClick();
        AppHost.settle(1500);
        assertEquals("已关注", UserTestKit.text(screen, R.id.tv_focus));
        assertEquals(String.valueOf(fans), UserTestKit.text(screen, R.id.tv_fans_num));
        host.report(screen);
    }

    @Test
    public void loggedOutFollowOpensLogin() {
        AppHost.startServer();
        // The server runs but no one is logged in, so following must send the user to log in
        // first.
        UserSessionManager.getInstance().logout();
        Activity screen = new AppHost().start(profile(1003));
        screen.findViewById(R.id.ll_focus).performClick();
        Intent next = AppHost.nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void missingUserIdFinishes() {
        // With no user_id extra, the screen finishes itself instead of loading a profile.
        Activity screen = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class));
        assertTrue(screen.isFinishing());
    }
}
