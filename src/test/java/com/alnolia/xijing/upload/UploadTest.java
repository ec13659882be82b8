/*
 * Drives the upload flow end to end against the local test server. setUp starts the server, copies
 * a sample clip to a fresh temp file, registers fake media metadata for that exact path and logs a
 * user in, and openUpload starts UploadVideoActivity on that file. The first test sets a cover,
 * picks a tag in TagChoiceActivity, publishes, listens to the UploadManager singleton and then
 * finds the title in the works list. The other tests cover a missing title, a submit with no cover
 * that the frame engine refuses, and CoverChoiceActivity closing when frames can't be extracted.
 * Tests that set an UploadManager listener clear it afterwards, because the singleton outlives
 * each test.
 */
package com.alnolia.xijing.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.upload.view.CoverChoiceActivity;
import com.alnolia.xijing.upload.view.TagChoiceActivity;
import com.alnolia.xijing.upload.view.UploadManager;
import com.alnolia.xijing.upload.view.UploadVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload: UploadVideoActivity with a local video, tags from TagChoiceActivity, publish through
 * UploadManager against the backend stand-in; CoverChoiceActivity against the refusing engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * Resolved against the working directory, so the tests must run from the module root where the
     * stubs/server/media folder sits.
     */
    private static final File CLIP = new File(System.getProperty("user.dir"), "stubs/server/media/clip.mp4");

    private final AppHost host = new AppHost();
    /**
     * A new temp copy is made for each test, and the shadow metadata below is keyed to its path.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        video = File.createTempFile("reaction", ".mp4");
        // createTempFile has already created an empty file, so without REPLACE_EXISTING the copy
        // would throw FileAlreadyExistsException.
        Files.copy(CLIP.toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // What the host's media framework reports for the test's video.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        // ShadowMediaMetadataRetriever matches on the data source path, so these values apply only
        // when the screen opens video.getPath().
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Every media player reports a 2000 ms duration with no preparation delay, so the player
        // is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppHost.login("alice");
    }

    private UploadVideoActivity openUpload() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadVideoActivity.class)
                .putExtra("local_path", video.getPath())
                .putExtra("material_id", 2001)
                .putExtra("is_compress", false);
        return (UploadVideoActivity) host.start(intent);
    }

    @Test
    public void publishedVideoWithTitleAndHotTagEndsInTheUploadersWorks() throws Exception {
        UploadVideoActivity upload = openUpload();
        // The engine refuses the default cover; the test hands the screen a cover it made, as the
        // engine's frame would have been handed.
        File cover = File.createTempFile("cover", ".jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // Writes a real 32x24 image, so the cover file decodes like an extracted frame.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        upload.onCoverChosen(true, cover.getPath());

        // Tags: the hot tags come from the server; "funny" is chosen and returned.
        ViewGroup tagRow = upload.findViewById(R.id.view_tag);
        // The tag row's second child is the control that opens tag choice.
        tagRow.getChildAt(1).performClick();
        // The started intent is kept so that receiveResult below can be matched to the same
        // request.
        Intent tagIntent = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        Activity tags = host.start(tagIntent);
        List<String> shown = AppHost.texts(tags);
        // Hot tags are displayed with a leading '#', while the returned extra holds the bare tag
        // name.
        assertTrue(shown.containsAll(java.util.Arrays.asList("#funny", "#dance", "#music", "#pets", "#travel")));
        ViewGroup flow = tags.findViewById(R.id.fl_tag);
        flow.getChildAt(0).performClick();
        tags.findViewById(R.id.tv_complete).performClick();
        Intent chosen = Shadows.shadowOf(tags).getResultIntent();
        assertEquals(java.util.Collections.singletonList("funny"), chosen.getStringArrayListExtra("tag_choice"));
        // Hands the tag result back to the upload screen, which then shows the chosen tag in its
        // row.
        Shadows.shadowOf(upload).receiveResult(tagIntent, Activity.RESULT_OK, chosen);
        assertTrue(AppHost.texts(upload).contains("funny"));

        // Records listener calls in arrival order, so the checks below can test what came first
        // and what came last.
        final List<String> events = new ArrayList<>();
        UploadManager.getInstance().setListener(new UploadManager.UploadListener() {
            public void onStart() { events.add("start"); }
            public void onProgress(int percent) { events.add("progress " + percent); }
            public void onError(String msg) { events.add("error " + msg); }
            public void onFinished(boolean isAll) { events.add("finished"); }
        });
        // nanoTime makes the title unique, so the works list can't match a video from an earlier
        // run.
        String title = "Upload test " + System.nanoTime();
        ((EditText) upload.findViewById(R.id.edit_title)).setText(title);
        // Publishing hands the job to UploadManager and sends the user to MainActivity tab 0,
        // while the upload keeps running in the background.
        upload.findViewById(R.id.tv_publish).performClick();
        Intent main = AppHost.nextStarted(upload);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("default_tab_page", -1));
        AppHost.settle(4000);
        // Cleared once the upload has settled, so later tests don't feed this list.
        UploadManager.getInstance().clearListener();
        assertEquals("start", events.get(0));
        assertTrue(events.contains("progress 100"));
        assertEquals("finished", events.get(events.size() - 1));

        // A one-element array lets the lambdas store the response, and an error is kept as its
        // string so the assertion message shows it.
        final String[] works = new String[1];
        XijingApi.getInstance().getVideoList(1).subscribe(s -> works[0] = s, e -> works[0] = e.toString());
        AppHost.settle(1500);
        assertTrue(works[0], works[0].contains(title));
    }

    @Test
    public void publishWithoutTitleIsRefusedAndNothingIsQueued() {
        UploadVideoActivity upload = openUpload();
        upload.findViewById(R.id.tv_publish).performClick();
        assertEquals(upload.getString(R.string.title_null_hint), ShadowToast.getTextOfLatestToast());
        // A null next activity means the screen stayed put after the refusal.
        assertNull(AppHost.nextStarted(upload));
        assertFalse(UploadManager.getInstance().hasPending());
    }

    @Test
    public void uploadWithoutCoverAsksTheEngineForOneAndFailsWhenItRefuses() {
        final List<String> errors = new ArrayList<>();
        UploadManager.getInstance().setListener(new UploadManager.UploadListener() {
            public void onStart() { }
            public void onProgress(int percent) { }
            public void onError(String msg) { errors.add(msg); }
            public void onFinished(boolean isAll) { errors.add("finished"); }
        });
        // The screen got no cover from the engine, so the chain asks the engine again and stops.
        UploadManager.getInstance().submit(false, "drama_video", 2001, "No cover", video.getPath(), "", false, new ArrayList<String>());
        AppHost.settle(2000);
        // Stops any job that is still running before the listener is detached.
        UploadManager.getInstance().cancelCurrent();
        UploadManager.getInstance().clearListener();
        // Comparing the whole list shows that exactly one error arrived and that onFinished never
        // fired.
        assertEquals(java.util.Collections.singletonList(
                RuntimeEnvironment.getApplication().getString(R.string.get_cover_fail)), errors);
    }

    @Test
    public void coverChoiceClosesWhenTheEngineRefusesFrames() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoverChoiceActivity.class)
                .putExtra("local_path", video.getPath());
        Activity choice = host.start(intent);
        // The screen finishes during startup itself, so no interaction is needed before the check.
        assertTrue(choice.isFinishing());
        assertEquals("ExtractVideoFrame fail", ShadowToast.getTextOfLatestToast());
    }
}
