/*
 * Hosts the own works, likes and materials tab fragments in a bare FragmentActivity and checks
 * that they show the logged-in user's rows. They must reload those rows after a logout and a new
 * login made while the host activity is stopped. Their arguments keep user 1001 throughout, so
 * with is_main set, the counts after the switch are expected to follow the session, not the
 * argument.
 */
package com.alnolia.xijing.user.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.user.user.view.MaterialListFragment;
import com.alnolia.xijing.user.user.view.SettingActivity;
import com.alnolia.xijing.user.user.view.UserLikeFragment;
import com.alnolia.xijing.user.user.view.WorksListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The own works, likes and materials tabs load, and reload for the new user after a switch. */
@RunWith(RobolectricTestRunner.class)
public class UserTabsTest {

    private static Fragment tab(Fragment fragment, int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        args.putBoolean("is_main", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Counts only the rows the RecyclerView has laid out, so a list longer than the screen would
     * read low.
     */
    private static int rows(Fragment fragment) {
        return UserTestKit.rows(fragment.getView().findViewById(R.id.xrv_content), R.id.iv_cover);
    }

    @Test
    public void ownTabsLoadAndReloadAfterLogoutAndNewLogin() {
        AppHost.login("alice");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment works = tab(new WorksListFragment(), 1001);
        Fragment likes = tab(new UserLikeFragment(), 1001);
        Fragment materials = tab(new MaterialListFragment(), 1001);
        // commitNow attaches all three at once, so their views exist before the settle and the
        // counts.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, works).add(android.R.id.content, likes)
                .add(android.R.id.content, materials).commitNow();
        AppHost.settle(2000);
        // Alice: 3 own videos (one private), 2 liked, 1 own material (private)
        assertEquals(3, rows(works));
        assertEquals(2, rows(likes));
        assertEquals(1, rows(materials));

        // The tabs are paused and stopped while the session changes, so the reload must come from
        // the start and resume below.
        controller.pause().stop();
        new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class))
                .findViewById(R.id.tv_logout).performClick();
        AppHost.login("dave");
        controller.start().resume();
        AppHost.settle(2000);
        // Dave: 2 own videos, 1 liked, 2 own materials (one private)
        assertEquals(2, rows(works));
        assertEquals(1, rows(likes));
        assertEquals(2, rows(materials));
        // The session now holds Dave, 1004, the user whose counts were just checked.
        assertEquals(1004, UserSessionManager.getInstance().getCurrentUser().getUserId());
    }
}
