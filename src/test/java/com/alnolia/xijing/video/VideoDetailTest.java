/*
 * Tests VideoDetailActivity in five cases: opened by video id, after recreation, deleting one's
 * own video, opened with a prepared list wrapper, and restored without that list. It also tests
 * VideoRelatedActivity. The server is started once for the class. video() reads a video's current
 * state through XijingApi, so likes, follows and deletions are checked on the server, with
 * FeedSupport.waitFor polling until each change shows.
 */
package com.alnolia.xijing.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.main.FeedSupport;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.video.model.entity.PlayEntityWrapper;
import com.alnolia.xijing.video.view.VideoDetailActivity;
import com.alnolia.xijing.video.view.VideoRelatedActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * statistics_from is sent as index on every start by id.
     */
    private static Activity openById(int videoId) {
        return new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video_id", videoId).putExtra("statistics_from", "index"));
    }

    private static JsonObject video(int videoId) {
        return FeedSupport.data(XijingApi.getInstance().getVideo(videoId));
    }

    /** By id: shows that video; like reaches the server and shows its count; follow reaches the server. */
    @Test
    public void openedByIdShowsTheVideoLikesAndFollows() {
        AppHost.login("alice");
        Activity detail = openById(3002);
        assertTrue(AppHost.texts(detail).contains("Cat reaction, take two"));
        // The like state is read before clicking, so the test works whether or not the seed has
        // Alice liking 3002; it is final so the lambda below can use it.
        final int liked = video(3002).get("has_favour").getAsInt();
        int count = video(3002).get("favour_num").getAsInt();

        detail.findViewById(R.id.iv_favour).performClick();
        FeedSupport.waitFor(() -> video(3002).get("has_favour").getAsInt() != liked);
        int after = video(3002).get("favour_num").getAsInt();
        // A click flips the like, so the count moves by one: for example, 5 unliked becomes 6, and
        // 5 liked becomes 4.
        assertEquals(count + (liked == 0 ? 1 : -1), after);
        // The screen must show the server's new count, formatted the same way.
        assertEquals(CountFormatter.formatCount(after), ((TextView) detail.findViewById(R.id.tv_favour_num)).getText().toString());

        // Precondition: Alice does not follow the author yet, so the click can only pass by
        // following.
        assertEquals(0, video(3002).get("is_focused").getAsInt());
        detail.findViewById(R.id.iv_focus_add).performClick();
        FeedSupport.waitFor(() -> video(3002).get("is_focused").getAsInt() == 1);
    }

    /** Recreated (e.g. on rotation): the page comes back with its restored comment list. */
    @Test
    public void pageComesBackFromItsSavedState() {
        AppHost.device();
        ActivityController<VideoDetailActivity> detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("video_id", 3002)).setup();
        AppHost.settle(1500);
        // recreate() saves the instance state and builds a new activity, so the title must come
        // back through that restore.
        detail.recreate();
        AppHost.settle(1500);
        assertTrue(AppHost.texts(detail.get()).contains("Cat reaction, take two"));
    }

    /** Own video by id: share → delete → confirm deletes it on the server and, the list being empty, closes. */
    @Test
    public void deleteOwnVideoClosesThePage() {
        AppHost.login("alice");
        Activity detail = openById(3008);
        detail.findViewById(R.id.iv_share).performClick();
        AppHost.settle(300);
        // Picks the delete entry by its label in the share dialog, then the ok button of the
        // confirm dialog that follows.
        FeedSupport.clickText(ShadowDialog.getLatestDialog(), "\u5220\u9664");
        FeedSupport.clickText(ShadowDialog.getLatestDialog(), detail.getString(R.string.ok));
        // The video counts as deleted once the server's reply no longer carries video_id.
        FeedSupport.waitFor(() -> !video(3008).has("video_id"));
        assertTrue(detail.isFinishing());
    }

    /** With a list (as a material's grid opens it): shows the item at the given position. */
    @Test
    public void openedWithAListShowsTheGivenPosition() {
        JsonObject page = FeedSupport.data(XijingApi.getInstance().getRelatedMaterialVideos(2001, 1));
        PlayEntityWrapper wrapper = new PlayEntityWrapper();
        wrapper.items = new Gson().fromJson(page.getAsJsonArray("items"), new TypeToken<List<PlayEntity>>() {
        }.getType());
        wrapper.type = VideoDetailActivity.VideoListType.MATERIAL;
        wrapper.id = 2001;
        wrapper.current_page = 1;
        // Position 1 is the second item, and its title is what must be shown.
        wrapper.position = 1;
        wrapper.has_next_page = page.get("has_next_page").getAsInt();
        // A bare caller lets start2 launch its intent, which is then captured and started through
        // AppHost.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDetailActivity.start2(caller, wrapper, "material_detail");
        Activity detail = new AppHost().start(AppHost.nextStarted(caller));
        assertTrue(AppHost.texts(detail).contains(wrapper.items.get(1).title));
    }

    /** Opened with a list, then restored after its process was killed (the list is gone): it closes. */
    @Test
    public void pageOpenedWithAListClosesWhenRestoredWithoutIt() throws Exception {
        // pendingWrapper is a static field; clearing it means no list is held, as after the
        // process is killed.
        Field wrapper = VideoDetailActivity.class.getDeclaredField("pendingWrapper");
        wrapper.setAccessible(true);
        wrapper.set(null, null);
        // create with a non-null Bundle acts as a restore from saved state without the list, which
        // must make the activity finish.
        ActivityController<VideoDetailActivity> detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)).create(new Bundle());
        assertTrue(detail.get().isFinishing());
        // Destroyed so the half-created activity does not outlive the test.
        detail.destroy();
    }

    /** Related videos: started with video_id, lists the server's related videos. */
    @Test
    public void relatedVideosListed() {
        Activity related = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), VideoRelatedActivity.class)
                .putExtra("video_id", 3001));
        // The expected title is the first related item as the server returns it.
        String first = FeedSupport.data(XijingApi.getInstance().getRelatedVideos(3001, 1)).getAsJsonArray("items")
                .get(0).getAsJsonObject().get("title").getAsString();
        assertTrue(AppHost.texts(related).contains(first));
    }
}
