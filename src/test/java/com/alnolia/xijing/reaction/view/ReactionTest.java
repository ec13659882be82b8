package com.alnolia.xijing.reaction.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.upload.view.UploadVideoActivity;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.yiplayer.util.SdCardPathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Recording a reaction: ReactionActivity on a seeded material, against the backend stand-in and
 * the engine stand-in (which refuses camera recording and composing without a licence key).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReactionTest {

    private static final File CLIP = new File(System.getProperty("user.dir"), "stubs/server/media/clip.mp4");

    private final AppHost host = new AppHost();
    private CapturingService service;

    /** The real service; it keeps the listener the screen registers through the binder. */
    public static class CapturingService extends CompoundService {
        CompoundListener listener;

        @Override
        public void setListener(CompoundListener listener) {
            this.listener = listener;
            super.setListener(listener);
        }
    }

    @Before
    public void setUp() {
        AppHost.startServer();
        // The device has its shared storage mounted, with room on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(SdCardPathUtil.getPrimaryStoragePath(RuntimeEnvironment.getApplication()),
                1000000, 500000, 500000);
        // The host's media player plays what it is given for the clip's 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The host binds the screen to the app's CompoundService.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CapturingService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CompoundService.class), service.onBind(new Intent()));
    }

    private static Intent reaction(int materialId) {
        return new Intent(RuntimeEnvironment.getApplication(), ReactionActivity.class)
                .putExtra("material_id", materialId)
                .putExtra("video_width", 360)
                .putExtra("video_height", 640);
    }

    @Test
    public void seededMaterialIsDownloadedPlayedAndTheRefusedEngineLeavesNoRecordingNorUpload() throws Exception {
        ReactionActivity activity = (ReactionActivity) host.start(reaction(2001));
        AppHost.settle(2000);

        // Material detail → its URL → downloaded (HTTP path for the CDN host) into materialsDir.
        File material = new File(StoragePathUtils.getCachePath() + AppConstants.StoragePaths.materialsDir + "2001.mp4");
        assertEquals(CLIP.length(), material.length());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_download_progress).getVisibility());
        FrameLayout playerBox = activity.findViewById(R.id.fl_player_container_portrait);
        assertTrue(playerBox.getChildAt(0) instanceof ReactionPlayer);
        // The camera is refused by the engine: the screen logs that its DrawPad could not start.
        assertTrue(logged("建立drawpad线程失败."));

        // Count-down 3, 2, 1, then recording would start; the refused camera records nothing.
        activity.findViewById(R.id.iv_start_reaction_portrait).performClick();
        TextView countDown = activity.findViewById(R.id.tv_record_count_down_portrait);
        assertEquals("3", countDown.getText().toString());
        assertEquals(View.VISIBLE, countDown.getVisibility());
        waitFor(3500);
        assertEquals(View.GONE, countDown.getVisibility());
        assertFalse(activity.findViewById(R.id.iv_start_reaction_portrait).isEnabled());
        File[] captures = new File(AppConstants.StoragePaths.captureDir).listFiles();
        assertTrue(captures == null || captures.length == 0);

        // The play button plays, pauses and plays the material again.
        createSurfaces(activity.getWindow().getDecorView());
        AppHost.settle(500);
        ReactionPlayer player = (ReactionPlayer) playerBox.getChildAt(0);
        View play = activity.findViewById(R.id.iv_play_portrait);
        play.performClick();
        assertTrue(player.isPlaying());
        play.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
        // The material plays to its end; nothing was recorded, so nothing is composed: no export
        // pop-up opens and no upload screen follows.
        waitFor(3000);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(AppHost.nextStarted(activity));
        assertFalse(activity.isFinishing());
        host.report(activity);
    }

    @Test
    public void compositionFinishedWhilePausedOpensUploadWithItsFileOnResume() throws Exception {
        ActivityController<ReactionActivity> controller = Robolectric.buildActivity(ReactionActivity.class, reaction(2001)).setup();
        AppHost.settle(1000);
        File composed = File.createTempFile("composed", ".mp4");
        Files.copy(CLIP.toPath(), composed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        controller.pause();
        service.listener.onProgress2(100);
        service.listener.onComplete(composed.getPath());
        assertNull(AppHost.nextStarted(controller.get()));

        controller.resume();
        Intent next = AppHost.nextStarted(controller.get());
        assertNotNull(next);
        assertEquals(UploadVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(composed.getPath(), next.getStringExtra("local_path"));
        assertEquals(2001, next.getIntExtra("material_id", -1));
        assertFalse(next.getBooleanExtra("is_compress", true));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void compositionRefusedByTheEngineIsReportedToTheScreen() throws Exception {
        ActivityController<ReactionActivity> controller = Robolectric.buildActivity(ReactionActivity.class, reaction(2001)).setup();
        AppHost.settle(1000);
        File output = new File(controller.get().getCacheDir(), "composed.mp4");
        ((CompoundService.CompoundBinder) service.onBind(new Intent())).startCompound(output.getPath(),
                CLIP.getPath(), CLIP.getPath(), 1, 720, 1280, 360, 640, 720, 1280);
        AppHost.settle(1500);
        assertEquals("视频合成失败", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(controller.get()));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass on the main looper's clock and on the real one, as on a device. */
    private static void waitFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        AppHost.settle(0);
    }

    /** The host's display creates the surfaces of the SurfaceViews on screen. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            SurfaceHolder holder = surfaceView.getHolder();
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(
                    Shadows.shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }
}
