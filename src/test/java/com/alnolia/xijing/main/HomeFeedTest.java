/*
 * Drives the home feed two ways against the test server: through a started MainActivity whose card
 * buttons are tapped, and through HomePresenter wired to the Recorder view below. Each UI test
 * logs in, starts a fresh MainActivity and re-reads page 1 of the index with cards(), so
 * assertions compare what the screen shows or starts with what the server now reports.
 * FeedSupport.waitFor polls those server reads, because likes, follows and deletes complete
 * asynchronously. The like test restores the state it changed; the follow and delete tests leave
 * their changes on the server.
 */
package com.alnolia.xijing.main;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.main.model.entity.HomeEntity;
import com.alnolia.xijing.main.model.entity.HomeEntityWrapper;
import com.alnolia.xijing.main.presenter.HomePresenter;
import com.alnolia.xijing.main.view.HomeView;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.widget.ShareDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @BeforeClass
    public static void server() {
        // Runs once per class, so every test here reads and changes the same backend.
        AppHost.startServer();
    }

    private static MainActivity openMain() {
        // The login comes before the activity starts, because the tests query the card views right
        // after start without another refresh.
        AppHost.login("alice");
        return (MainActivity) new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static JsonArray cards() {
        // Each call asks the server anew, so waitFor lambdas that call it see the server's current
        // state rather than a snapshot.
        return FeedSupport.data(XijingApi.getInstance().getIndexPage(1)).getAsJsonArray("items");
    }

    private static JsonObject firstVideo(JsonArray cards, int card) {
        // The buttons of a card act on its first related video. An empty related_videos list makes
        // get(0) throw.
        return cards.get(card).getAsJsonObject().getAsJsonObject("related_videos").getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** The card's like button likes on the server and shows the server's count; a second tap unlikes. */
    @Test
    public void likeAndUnlikeTheCardsVideo() {
        MainActivity main = openMain();
        // Snapshot taken before the tap, so the expected count can be derived from the starting
        // like state.
        JsonObject before = firstVideo(cards(), 0);
        int count = before.get("favour_num").getAsInt();
        int liked = before.get("has_favour").getAsInt();
        // findViewById returns the first match in the view tree, which is the top card's count.
        TextView shown = (TextView) main.findViewById(R.id.tv_favour_num);

        main.findViewById(R.id.iv_favour).performClick();
        // Waits on the server's flag, not on the view, since the request is asynchronous.
        FeedSupport.waitFor(() -> firstVideo(cards(), 0).get("has_favour").getAsInt() != liked);
        int after = firstVideo(cards(), 0).get("favour_num").getAsInt();
        // The count moves by one toward the new state: with 5 likes and has_favour 0, the server
        // should report 6; with has_favour 1 it should report 4.
        assertEquals(count + (liked == 0 ? 1 : -1), after);
        // The view must show the server's number through the same formatter the app uses.
        assertEquals(CountFormatter.formatCount(after), shown.getText().toString());

        main.findViewById(R.id.iv_favour).performClick();
        // The second tap reverses the first, leaving the server as the test found it.
        FeedSupport.waitFor(() -> firstVideo(cards(), 0).get("has_favour").getAsInt() == liked);
        assertEquals(count, firstVideo(cards(), 0).get("favour_num").getAsInt());
        assertEquals(CountFormatter.formatCount(count), shown.getText().toString());
    }

    /** Another user's card (scrolled to in the feed): share offers no delete; follow reaches the server; profile and material open. */
    @Test
    public void othersCardSharesWithoutDeleteAndFollows() {
        MainActivity main = openMain();
        JsonArray cards = cards();
        int index = -1;
        // The loop stops at the first match because index is then no longer negative.
        for (int i = 0; i < cards.size() && index < 0; i++) {
            JsonObject video = firstVideo(cards, i);
            // Skips cards whose uploader id is 1001, the id the delete test expects on its own
            // card, and cards already followed, so the follow tap is a real change.
            if (video.getAsJsonObject("up").get("user_id").getAsInt() != 1001 && video.get("is_focused").getAsInt() == 0) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        XRecyclerView feed = (XRecyclerView) main.findViewById(R.id.xrv_content);
        // scrollToPosition jumps without a drag, so the feed's listener is called with IDLE by
        // hand, as the scroll would otherwise not settle the card.
        feed.getRecyclerView().scrollToPosition(index);
        AppHost.settle(300);
        feed.getOnScrollListener().onScrollStateChanged(feed.getRecyclerView(), RecyclerView.SCROLL_STATE_IDLE);
        AppHost.settle(500);
        View card = feed.getRecyclerView().getLayoutManager().findViewByPosition(index);

        card.findViewById(R.id.iv_share).performClick();
        AppHost.settle(300);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        // The delete label that deleteOwnVideoAfterConfirm taps must be absent for another user's
        // video.
        assertFalse(AppHost.texts(main).contains("\u5220\u9664"));
        // Closing the share dialog first lets the later taps reach the card.
        FeedSupport.clickText(share, main.getString(R.string.cancel));

        card.findViewById(R.id.iv_focus_add).performClick();
        // index is reassigned in the loop and so cannot be used in the lambda; this copy can.
        final int followed = index;
        FeedSupport.waitFor(() -> firstVideo(cards(), followed).get("is_focused").getAsInt() == 1);

        // the uploader's profile and the card's material open with their ids
        card.findViewById(R.id.iv_avatar).performClick();
        Intent profile = AppHost.nextStarted(main);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // Uses the snapshot read before following, because the uploader's id does not change.
        assertEquals(firstVideo(cards, index).getAsJsonObject("up").get("user_id").getAsInt(), profile.getIntExtra("user_id", -1));
        card.findViewById(R.id.fl_material_title).performClick();
        Intent material = AppHost.nextStarted(main);
        assertEquals(MaterialDetailActivity.class.getName(), material.getComponent().getClassName());
        // The material id comes from the card's own material object, not from its video.
        assertEquals(cards.get(index).getAsJsonObject().getAsJsonObject("material").get("material_id").getAsInt(),
                material.getIntExtra("material_id", -1));
    }

    /** Own video: share offers delete; after the confirm the video is gone from the server's feed. */
    @Test
    public void deleteOwnVideoAfterConfirm() {
        MainActivity main = openMain();
        JsonObject own = firstVideo(cards(), 0);
        // Precondition: the first card's first video has uploader id 1001, which the share dialog
        // treats as the logged-in user's own.
        assertEquals(1001, own.getAsJsonObject("up").get("user_id").getAsInt());
        final int videoId = own.get("video_id").getAsInt();

        main.findViewById(R.id.iv_share).performClick();
        AppHost.settle(300);
        // The first tap opens a confirm dialog, so the latest dialog is read again before tapping
        // OK.
        FeedSupport.clickText(ShadowDialog.getLatestDialog(), "\u5220\u9664");
        FeedSupport.clickText(ShadowDialog.getLatestDialog(), main.getString(R.string.ok));
        // Matches the serialized JSON text. The trailing comma stops a longer id sharing the
        // prefix, such as 301 for 30, from matching, and depends on video_id not being the last
        // field of its object.
        FeedSupport.waitFor(() -> !cards().toString().contains("\"video_id\":" + videoId + ","));
    }

    /** Paging: a refresh asks page 1; a load-more asks the next page once, however often asked while pending. */
    @Test
    public void pagingFollowsTheServersNextPageFlag() {
        final Recorder view = new Recorder();
        // The presenter gets the Recorder instead of an activity, so its callbacks can be checked
        // as plain strings.
        HomePresenter presenter = new HomePresenter(view);
        presenter.loadHomeList(true);
        FeedSupport.waitFor(() -> view.calls.contains("finishLoading true false"));
        // listed stays -1 until showList runs, so a missing callback fails this check and is not
        // read as an empty list.
        assertEquals(cards().size(), view.listed);

        presenter.loadHomeList(false);
        // The second load-more is made while the first is still pending and must not send its own
        // request.
        presenter.loadHomeList(false);
        FeedSupport.waitFor(() -> view.calls.contains("finishLoading false false"));
        // The extra settle gives any duplicate request time to arrive before the count is checked.
        AppHost.settle(500);
        assertEquals(1, view.appended);

        // a card's reaction videos page on /index/sub: page 2 of the cat card (4 videos, 3 a page)
        presenter.getHomeSubList(2, 2001, 7);
        // Expects success, no further page, the position 7 passed back unchanged, and one video: 4
        // reaction videos at 3 a page leave 4 − 3 = 1 on page 2.
        FeedSupport.waitFor(() -> view.calls.contains("showRelatedVideos true false 7 1"));
        presenter.detach();
    }

    /**
     * Records only the callbacks the tests check; the others are empty.
     */
    static class Recorder implements HomeView {
        final List<String> calls = new ArrayList<>();
        int listed = -1;
        int appended;

        public void showList(List<HomeEntityWrapper> homes) {
            listed = homes.size();
        }

        public void showRefreshError(boolean isRefresh, String error) {
            calls.add("showRefreshError " + isRefresh);
        }

        public void finishLoading(boolean isRefresh, boolean hasNextPage) {
            calls.add("finishLoading " + isRefresh + " " + hasNextPage);
        }

        public void showRelatedVideos(boolean success, boolean hasNextPage, int position, List<HomeEntity> entities) {
            calls.add("showRelatedVideos " + success + " " + hasNextPage + " " + position + " " + entities.size());
        }

        public void appendList(List<HomeEntityWrapper> homes) {
            appended++;
        }

        public void showDeleteResult(boolean success, String message) {
        }

        public void showFavourError(boolean success, String error) {
        }

        public void showFocusError(boolean success, String error) {
        }

        public void showEmpty() {
            calls.add("showEmpty");
        }

        public void showCommentError(boolean success, String error) {
        }
    }
}
