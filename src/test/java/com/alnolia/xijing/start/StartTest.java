/*
 * Launches the app as the system launcher would and follows it through the permission step into
 * MainActivity and, for videoPlay links, on to VideoDetailActivity. Each test uses a fresh AppHost
 * whose run() starts from the launcher intent with a limit of 4 and keeps the opened screens in
 * screens. Expected feed text is read back from the same server the app used, through XijingApi,
 * so no titles are fixed in the test except the video one.
 */
package com.alnolia.xijing.start;

import android.app.Activity;
import android.app.Dialog;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.main.FeedSupport;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.start.view.MWActivity;
import com.alnolia.xijing.video.view.VideoDetailActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every launch reads the feed or a video from this server, so it is started once for the
     * class.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /** Launcher → Allow → StartPageActivity → MainActivity, which shows the server's first card. */
    @Test
    public void grantedLaunchEndsOnMainWithTheServersFeed() {
        AppHost host = new AppHost();
        Activity last = host.run(AppHost.launcherIntent(null), 4);
        assertTrue(last instanceof MainActivity);
        // Three screens were opened, as in the chain above, although run() was allowed 4.
        assertEquals(3, host.screens.size());
        // Fetches page 1 of the index feed directly and takes its first card, so the test follows
        // whatever the server serves.
        JsonObject card = FeedSupport.data(XijingApi.getInstance().getIndexPage(1)).getAsJsonArray("items").get(0).getAsJsonObject();
        String title = card.getAsJsonObject("related_videos").getAsJsonArray("items").get(0).getAsJsonObject().get("title").getAsString();
        assertTrue(AppHost.texts(last).contains(title));
        assertTrue(AppHost.texts(last).contains(card.getAsJsonObject("material").get("title").getAsString()));
    }

    /** Deny → the denied dialog, and nothing is started. */
    @Test
    public void refusalStopsAtTheDeniedDialog() {
        // answer(false) makes the host deny the request; the chain stops on MWActivity, which
        // shows a dialog and starts nothing.
        AppHost host = new AppHost().answer(false);
        Activity last = host.run(AppHost.launcherIntent(null), 4);
        assertTrue(last instanceof MWActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertNull(AppHost.nextStarted(last));
    }

    /** A videoPlay link with an id opens MainActivity with the target, which opens that video. */
    @Test
    public void videoPlayLinkReachesTheVideo() {
        AppHost host = new AppHost();
        Activity last = host.run(AppHost.launcherIntent("xijing://videoPlay?id=3001"), 4);
        // The link's id shows up twice: as a targetType extra on the second screen and as video_id
        // 3001 on the last one.
        assertTrue(host.screens.get(1) instanceof MainActivity);
        assertEquals("targetVideoDetail", host.screens.get(1).getIntent().getStringExtra("targetType"));
        assertTrue(last instanceof VideoDetailActivity);
        assertEquals(3001, last.getIntent().getIntExtra("video_id", 0));
        assertTrue(AppHost.texts(last).contains("Alice reacts to the cat"));
    }

    /** A videoPlay link whose id is not a number opens MainActivity without a target. */
    @Test
    public void videoPlayLinkWithAnIdThatIsNotANumberOpensMain() {
        AppHost host = new AppHost();
        Activity last = host.run(AppHost.launcherIntent("xijing://videoPlay?id=abc"), 4);
        assertTrue(last instanceof MainActivity);
        // An id that is not a number is dropped, so MainActivity gets no targetType extra and
        // stays the last screen.
        assertNull(last.getIntent().getStringExtra("targetType"));
    }

    /** MainActivity rebuilt from its saved state, as after the system recreated it, shows the feed. */
    @Test
    public void mainScreenComesBackFromItsSavedState() {
        AppHost.device();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(1500);
        // recreate() destroys the activity and builds a new one from its saved state, so the feed
        // must be shown again by the new instance.
        main.recreate();
        AppHost.settle(1500);
        JsonObject card = FeedSupport.data(XijingApi.getInstance().getIndexPage(1)).getAsJsonArray("items").get(0).getAsJsonObject();
        assertTrue(AppHost.texts(main.get()).contains(card.getAsJsonObject("material").get("title").getAsString()));
    }
}
