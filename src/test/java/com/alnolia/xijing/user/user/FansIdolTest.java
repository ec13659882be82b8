/*
 * Robolectric tests for the fans and idols lists, run as Bob (user 1002). Each screen is started
 * with a user_id extra from list(), and rows are found by nickname through UserTestKit. Follow
 * state is read from which view is visible: ll_focus (the follow button) or tv_hint (the followed
 * hint). The list tests change follow state on the server and put it back before they end. The
 * last test calls FansPresenter directly with a view that records each callback.
 */
package com.alnolia.xijing.user.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.user.user.model.entity.MyFansEntity;
import com.alnolia.xijing.user.user.presenter.FansPresenter;
import com.alnolia.xijing.user.user.view.MyFansActivity;
import com.alnolia.xijing.user.user.view.MyFansView;
import com.alnolia.xijing.user.user.view.MyIdolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Fans and idols lists: rows, follow/unfollow from a row, paging. */
@RunWith(RobolectricTestRunner.class)
public class FansIdolTest {

    /**
     * userId picks whose list is shown, not who is logged in: 1002 is Bob's own list and 1004 is
     * Dave's.
     */
    private static Intent list(Class<?> type, int userId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("user_id", userId);
    }

    @Test
    public void fansRowFollowsBackAndUnfollows() {
        AppHost.login("bob");
        // Cleared first so the check after start can only pass if opening the screen sets the
        // flag; a true left over from an earlier test would hide a failure.
        AppConstants.DataChangedFlags.FANS_COUNT_CHANGED = false;
        // a stale count passed in (the server has 3 fans of Bob) marks the counts for reload
        Activity screen = new AppHost().start(list(MyFansActivity.class, 1002).putExtra("fans_num", 2));
        assertTrue(AppConstants.DataChangedFlags.FANS_COUNT_CHANGED);

        View dave = UserTestKit.row(screen, "Dave");
        assertNotNull(UserTestKit.row(screen, "Alice"));
        assertNotNull(UserTestKit.row(screen, "Carol"));
        // Dave follows Bob but Bob does not follow him back yet, so Dave's row offers the follow
        // button.
        assertEquals(View.VISIBLE, dave.findViewById(R.id.ll_focus).getVisibility());

        dave.findViewById(R.id.ll_focus).performClick();
        AppHost.settle(1500);
        // The row is looked up again after the follow, since the list may have rebound its item
        // views.
        dave = UserTestKit.row(screen, "Dave");
        assertEquals(View.VISIBLE, dave.findViewById(R.id.tv_hint).getVisibility());
        assertEquals(View.GONE, dave.findViewById(R.id.ll_focus).getVisibility());

        // On the fans list the hint unfollows at once, with no confirm dialog, which leaves Dave
        // as he was seeded.
        dave.findViewById(R.id.tv_hint).performClick();
        AppHost.settle(1500);
        assertEquals(View.VISIBLE, UserTestKit.row(screen, "Dave").findViewById(R.id.ll_focus).getVisibility());
    }

    @Test
    public void ownIdolUnfollowConfirmedRemovesRowOthersKeepIt() {
        AppHost.login("bob");
        Activity own = new AppHost().start(list(MyIdolActivity.class, 1002));
        assertNotNull(UserTestKit.row(own, "Alice"));
        UserTestKit.row(own, "Carol").findViewById(R.id.tv_hint).performClick();
        // Unfollowing from one's own idol list asks first; after confirming, Carol's row is gone
        // and Alice's stays.
        UserTestKit.confirm();
        assertNull(UserTestKit.row(own, "Carol"));
        assertNotNull(UserTestKit.row(own, "Alice"));

        // Dave's idols include Bob's remaining idol Alice: unfollowing there keeps the row
        Activity others = new AppHost().start(list(MyIdolActivity.class, 1004));
        // No confirm step here: on another user's idol list the unfollow runs directly, and the
        // row only switches back to the follow button.
        UserTestKit.row(others, "Alice").findViewById(R.id.tv_hint).performClick();
        AppHost.settle(1500);
        View alice = UserTestKit.row(others, "Alice");
        assertNotNull(alice);
        assertEquals(View.VISIBLE, alice.findViewById(R.id.ll_focus).getVisibility());

        // restore Bob's follows: Alice from Dave's list, Carol from Bob's fans list
        alice.findViewById(R.id.ll_focus).performClick();
        AppHost.settle(1500);
        Activity fans = new AppHost().start(list(MyFansActivity.class, 1002));
        UserTestKit.row(fans, "Carol").findViewById(R.id.ll_focus).performClick();
        AppHost.settle(1500);
        assertEquals(View.VISIBLE, UserTestKit.row(fans, "Carol").findViewById(R.id.tv_hint).getVisibility());
    }

    @Test
    public void nextPageIsAppendedNotReplaced() {
        AppHost.login("bob");
        final List<String> calls = new ArrayList<>();
        // Each callback is logged as a string, so the whole call order and its arguments are
        // checked by one assertion.
        FansPresenter presenter = new FansPresenter(new MyFansView() {
            @Override public void showError(boolean refresh, String errmsg) { calls.add("error " + refresh); }
            @Override public void showPaging(boolean refresh, boolean hasMore, int fansNum) { calls.add("paging " + refresh + " " + hasMore + " " + fansNum); }
            @Override public void showEmpty() { calls.add("empty"); }
            @Override public void showUsers(List<MyFansEntity> fans) { calls.add("users " + fans.size()); }
            @Override public void appendUsers(List<MyFansEntity> fans) { calls.add("append " + fans.size()); }
            @Override public void showFollowResult(boolean isSuccess, String message) { calls.add("follow " + isSuccess); }
            @Override public void showUnfollowResult(boolean isSuccess, String message) { calls.add("unfollow " + isSuccess); }
        });
        presenter.loadFans(true, 1002);
        AppHost.settle(1000);
        // A next-page load with nothing left still goes through appendUsers with an empty list,
        // and never replaces the rows or shows the empty state.
        presenter.loadFans(false, 1002);
        AppHost.settle(1000);
        // User 1 ends in showError with refresh true and no paging call.
        presenter.loadFans(true, 1);
        AppHost.settle(1000);
        assertEquals("[paging true false 3, users 3, paging false false 3, append 0, error true]", calls.toString());
        assertFalse(calls.contains("empty"));
    }
}
