/*
 * Drives the comment panel through the screens and checks each step against the comment list the
 * API returns for the same video. Both tests open a screen through AppHost, click iv_comment to
 * show the CommentFragment, and reach its view through the fragment manager. They then type into
 * edit_comment, click tv_send, and poll getComments until the server shows the change. The first
 * test starts logged out, so its first send opens LoginActivity; the second test logs in first.
 * The server is started once for the whole class by the @BeforeClass hook.
 */
package com.alnolia.xijing.comment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.comment.view.CommentFragment;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.main.FeedSupport;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.video.view.VideoDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * Returns the "content" array of page 1 of the video's comments; the tests read index 0 as the
     * newest comment, so a fresh post is expected at the top.
     */
    private static JsonArray comments(int videoId) {
        return FeedSupport.data(XijingApi.getInstance().getComments(1, videoId, 1)).getAsJsonArray("content");
    }

    private static View panel(Activity host) {
        // The fragment is found by a tag equal to the CommentFragment class name, and getView is
        // called without a null check. The panel must already be shown, after the iv_comment click
        // and a settle, or this line throws NullPointerException.
        Fragment fragment = ((FragmentActivity) host).getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());
        return fragment.getView();
    }

    /**
     * The feed's comment button opens the panel on the card's video, with the server's count.
     * Logged out, send opens the login; back from it, the post goes on top under the user's name.
     */
    @Test
    public void feedCommentsPostAfterLoginFromThePanel() {
        // With no session, the send step has to go to the login screen instead of posting.
        UserSessionManager.getInstance().logout();
        Activity main = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        JsonObject card = FeedSupport.data(XijingApi.getInstance().getIndexPage(1)).getAsJsonArray("items").get(0).getAsJsonObject();
        // The video of the first related item on the first index card is the one the feed's
        // comment button is expected to open. Its comment total is read before any post so it can
        // be compared with total + 1 later.
        int videoId = card.getAsJsonObject("related_videos").getAsJsonArray("items").get(0).getAsJsonObject().get("video_id").getAsInt();
        int total = FeedSupport.data(XijingApi.getInstance().getComments(1, videoId, 1)).get("total").getAsInt();

        main.findViewById(R.id.iv_comment).performClick();
        // The 800 ms gives the panel time to open and load its count before the visibility and
        // hint checks.
        AppHost.settle(800);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_comment).getVisibility());
        // The hint is built by formatting the video_comment_num_hint string with the count as
        // text, the same way the screen is expected to show it.
        assertTrue(AppHost.texts(main).contains(String.format(main.getString(R.string.video_comment_num_hint), String.valueOf(total))));

        View panel = panel(main);
        EditText draft = panel.findViewById(R.id.edit_comment);
        draft.setText("Great moves!");
        panel.findViewById(R.id.tv_send).performClick();
        // The first send without a session only opens LoginActivity. The draft stays in the field,
        // because the second click below posts it without retyping.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(main).getComponent().getClassName());
        AppHost.login("bob");
        panel.findViewById(R.id.tv_send).performClick();
        // waitFor polls the server until its total grows by exactly one; the settle after it lets
        // the panel apply the response before the UI checks.
        FeedSupport.waitFor(() -> FeedSupport.data(XijingApi.getInstance().getComments(1, videoId, 1)).get("total").getAsInt() == total + 1);
        AppHost.settle(300);
        assertEquals("Great moves!", comments(videoId).get(0).getAsJsonObject().get("content").getAsString());
        // A successful post empties the draft field.
        assertEquals("", draft.getText().toString());
        assertTrue(AppHost.texts(main).contains(String.format(main.getString(R.string.video_comment_num_hint), String.valueOf(total + 1))));
        assertEquals("Great moves!", ((TextView) panel.findViewById(R.id.tv_comment)).getText().toString());
        // The nickname checked is "Bob", although the login call used "bob".
        assertEquals("Bob", ((TextView) panel.findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** In the video detail: the list, an empty comment refused, a posted one on top, a like and unlike of it. */
    @Test
    public void listPostRefuseEmptyAndLike() {
        // Logging in first makes tv_send post directly, with no login screen in between.
        AppHost.login("alice");
        Activity detail = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video_id", 3001).putExtra("statistics_from", "index"));
        detail.findViewById(R.id.iv_comment).performClick();
        AppHost.settle(800);
        View panel = panel(detail);
        int before = comments(3001).size();
        assertTrue(AppHost.texts(detail).contains(comments(3001).get(0).getAsJsonObject().get("content").getAsString()));

        // A send with an empty draft must show the comment_content_null toast and leave the
        // server's list the same size.
        panel.findViewById(R.id.tv_send).performClick();
        AppHost.settle(300);
        assertEquals(detail.getString(R.string.comment_content_null), ShadowToast.getTextOfLatestToast());
        assertEquals(before, comments(3001).size());

        ((EditText) panel.findViewById(R.id.edit_comment)).setText("Best one yet");
        panel.findViewById(R.id.tv_send).performClick();
        // The list grows by one only after the asynchronous post has reached the server, so the UI
        // checks wait for it.
        FeedSupport.waitFor(() -> comments(3001).size() == before + 1);
        AppHost.settle(300);
        assertEquals("Best one yet", ((TextView) panel.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("Alice", ((TextView) panel.findViewById(R.id.tv_nickname)).getText().toString());
        JsonObject posted = comments(3001).get(0).getAsJsonObject();
        assertEquals("Best one yet", posted.get("content").getAsString());

        // findViewById returns the first iv_favour in the panel's view tree, which is the like
        // button of the top, just-posted comment.
        panel.findViewById(R.id.iv_favour).performClick();
        // A new comment starts unliked, so after one like isFavour is 1 and favourNum is 1.
        FeedSupport.waitFor(() -> comments(3001).get(0).getAsJsonObject().get("isFavour").getAsInt() == 1);
        assertEquals(1, comments(3001).get(0).getAsJsonObject().get("favourNum").getAsInt());
        // The settle lets the like's response reach the panel before the second click, which must
        // turn the like off again.
        AppHost.settle(300);
        panel.findViewById(R.id.iv_favour).performClick();
        FeedSupport.waitFor(() -> comments(3001).get(0).getAsJsonObject().get("isFavour").getAsInt() == 0);
    }
}
