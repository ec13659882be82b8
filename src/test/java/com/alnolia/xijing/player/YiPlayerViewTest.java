/*
 * Exercises YiPlayerView as the material detail screen wires it: open() builds the view, adds
 * listeners that append "prepared" and "completed" to events, fills PlayerState from a parsed
 * material and hands the view a play queue made from an intent. The tests then drive playback,
 * surface loss, controller visibility, orientation, touch gestures and the mobile-network prompt.
 * Time moves only through advance() or AppHost.settle(), never by itself. Every test relies on
 * setUp() having installed the 60 s media info and an empty content layout before open() runs.
 */
package com.alnolia.xijing.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.material.model.entity.MaterialDetailEntity;
import com.alnolia.yiplayer.MediaController;
import com.alnolia.yiplayer.VideoView;
import com.alnolia.yiplayer.YiPlayerView;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.data.PlayerFactory;
import com.alnolia.yiplayer.data.PlayerState;
import com.alnolia.yiplayer.player.VideoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The player library as the material detail screen sets it up: YiPlayerView with its controller,
 * a play queue built from a material of the server, android.media.MediaPlayer under it (a
 * Robolectric shadow that plays a 60 s video by the clock).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YiPlayerViewTest {

    /**
     * Duration every faked video reports; the seek bar check derives from it, e.g. 5000 ms of
     * 60000 gives 1000 * 5000 / 60000 = 83 on the 0 to 1000 scale the test expects.
     */
    private static final int DURATION_MS = 60000;

    private Activity activity;
    private YiPlayerView player;
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty list; tests
     * check its first entry or whether it contains a name.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Started once for the class; the play-record test reads the tracking records this server
     * collects.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Before
    public void setUp() {
        AppHost.device();
        // Every data source reports 60000 ms and a 0 ms preparation delay, so preparation
        // completes as soon as the looper runs; loadTimeIsReportedWithThePlay replaces this with a
        // 1500 ms delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // open() adds the player to the android.R.id.content frame, which holds this layout once
        // it is set as content.
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
    }

    /** As MaterialDetailActivity does it, in the given mode. */
    private void open(MediaController.PlayMode mode) {
        player = new YiPlayerView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(player);
        // mode picks the layout: FLOW in most tests, PORTRAIT where the fullscreen button and the
        // drag gestures are exercised.
        player.setUp(activity, VideoView.SourceType.DATA_STREAM, mode, null, null, MediaController.DecoderType.HARD);
        player.setNeedStaticsVv(false);
        // Both listeners only record a name; the assertions read their order and presence from
        // events.
        player.setPreparedListener(new VideoPlayer.PreparedListener() {
            @Override
            public void onPrepared(VideoPlayer vp) {
                events.add("prepared");
            }
        });
        player.setCompletionListener(new VideoPlayer.CompletionListener() {
            @Override
            public void onCompletion(VideoPlayer vp) {
                events.add("completed");
            }
        });
        // Enabled as the detail screen does; fullscreenAndBack then checks the sensor-based
        // orientations the view requests.
        player.enableOrientationSensor();
        // Material 2001 is the id the play-record test later looks for in u5; PlayerState is
        // filled before the queue is created from the intent with PLAY_MODE 0.
        MaterialDetailEntity material = JsonParser.fromJson("{\"material_id\":2001,\"title\":\"Clip\","
                + "\"urls\":[{\"url\":\"http://video.example/v/clip.mp4\",\"rate\":1}]}", MaterialDetailEntity.class);
        PlayerState.play(material.getEpisodeList(), 0, 0);
        player.setPlayList((PlayQueue) PlayerFactory.createFromIntent(new Intent().putExtra("PLAY_MODE", 0)));
        // Lets preparation run; afterwards tests expect "prepared" first in events unless a load
        // delay or the mobile-network prompt holds it back.
        AppHost.settle(200);
    }

    @Test
    public void playsPausesResumesSeeksAndCompletes() {
        open(MediaController.PlayMode.FLOW);
        assertEquals("prepared", events.get(0));
        // isPlaying() is the view's "is playing" (the hosts read it so).
        assertTrue(player.isPlaying());
        // Equals DURATION_MS because it comes from the media info set in setUp().
        assertEquals(DURATION_MS, player.getDuration());

        // One second of playback, then a pause; a further second on the clock must leave the
        // position where the pause left it.
        advance(1000);
        player.pause();
        int pausedAt = player.getCurrentPosition();
        advance(1000);
        assertFalse(player.isPlaying());
        assertEquals(pausedAt, player.getCurrentPosition());

        player.resume(); // the hosts' resume
        assertTrue(player.isPlaying());
        // The settle lets the seek complete before the position, the controller and the seek bar
        // are read.
        player.seekTo(5000);
        AppHost.settle(50);
        assertEquals(5000, player.getCurrentPosition());
        // updateProgress returns the position it shows, 5000 here, and the seek bar then reads 83.
        assertEquals(5000, player.getMediaController().updateProgress());
        assertEquals(1000 * 5000 / DURATION_MS, ((android.widget.SeekBar) player.findViewById(R.id.seekbar_video_progress)).getProgress());

        // A full duration from 5000 ms is more than enough to reach the end and fire the
        // completion listener.
        advance(DURATION_MS);
        // events is the failure message, so a missing "completed" shows what did fire.
        assertTrue(events.toString(), events.contains("completed"));
        assertTrue(player.isCompleted());
    }

    /** The surface goes and comes back (screen off and on) while playing: it plays on. */
    @Test
    public void playsOnWhenTheSurfaceComesBack() {
        open(MediaController.PlayMode.FLOW);
        advance(1000);
        // The test calls the fake holder's callbacks itself to make the surface go and come back,
        // destroyed first and created second, as with screen off and on.
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) player.findViewById(R.id.video)).getFakeSurfaceHolder();
        // Each loop iterates a copy, so a callback that adds or removes itself while being called
        // cannot disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        AppHost.settle(200);
        assertTrue(player.isPlaying());
    }

    /** A video that takes over a second to load reports the seconds it took with its play record. */
    @Test
    public void loadTimeIsReportedWithThePlay() throws InterruptedException {
        // Preparation now takes 1500 ms, so the load counts as slow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 1500));
        open(MediaController.PlayMode.FLOW);
        // Passes 1500 ms of real time as well as of looper time, so the load lasts at least a
        // second on either clock before preparation completes.
        Thread.sleep(1500);
        advance(1500);
        assertEquals("prepared", events.get(0));
        AppHost.settle(1500);
        boolean reported = false;
        for (JsonElement record : AppHost.server().getBackend().trackingRecords()) {
            JsonObject play = record.getAsJsonObject();
            // A record matches when u is 4, u5 is 2001 and u13 is at least 1; |= keeps reported
            // true once any record matches.
            reported |= play.get("u").getAsInt() == 4 && play.get("u5").getAsInt() == 2001 && play.get("u13").getAsInt() >= 1;
        }
        assertTrue(reported);
    }

    @Test
    public void tapShowsAndHidesTheControllerWhichHidesByItself() {
        open(MediaController.PlayMode.FLOW);
        MediaController controller = player.getMediaController();
        // Starts from a hidden controller and lets the hide settle, so the first tap must show it.
        controller.hideController();
        advance(100);

        // Each tap is a down and up at the centre of the video's parent, followed by 400 ms of
        // looper time.
        tap();
        assertEquals(View.VISIBLE, player.findViewById(R.id.rl_controller).getVisibility());
        assertTrue(controller.isControllerShown());
        new AppHost().report(activity);
        tap();
        assertFalse(controller.isControllerShown());
        assertEquals(View.GONE, player.findViewById(R.id.rl_controller).getVisibility());

        // Enabling auto-hide shows the controller at once; 3500 ms later it has hidden itself
        // without a tap.
        player.setControlsAutoHide(true);
        assertTrue(controller.isControllerShown());
        advance(3500);
        assertFalse(controller.isControllerShown());
    }

    @Test
    public void fullscreenAndBack() {
        open(MediaController.PlayMode.PORTRAIT);

        // The play-mode button goes fullscreen: landscape is requested and the landscape controls,
        // including layout_quality, exist.
        player.findViewById(R.id.rl_change_playmode).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull("the landscape controls", player.findViewById(R.id.layout_quality));

        // Back in fullscreen returns to portrait without finishing; only a second back, in
        // portrait, finishes the activity.
        player.findViewById(R.id.player_btn_goback).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        player.findViewById(R.id.player_btn_goback).performClick();
        assertTrue("back in portrait leaves the screen", activity.isFinishing());
    }

    @Test
    public void dragsSeekSetVolumeAndBrightness() {
        open(MediaController.PlayMode.PORTRAIT);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3 so the upward drag on the right can be seen to raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Gestures go to the same parent view tap() uses, and positions are fractions of its size.
        View anchor = (View) player.findViewById(R.id.video).getParent();
        int w = anchor.getWidth();
        int h = anchor.getHeight();

        int before = player.getCurrentPosition();
        // A 40 px horizontal drag in the left half at mid-height must seek forward at least 3000
        // ms and stay short of the end.
        drag(anchor, w / 4f, h / 2f, w / 4f + 40, h / 2f);
        int after = player.getCurrentPosition();
        assertTrue(before + " -> " + after, after >= before + 3000 && after < DURATION_MS);
        assertTrue("playing again after the seek", player.isPlaying());

        // Drags up from 80% to 20% of the height: at three quarters of the width they raise the
        // volume, at one quarter the window brightness.
        drag(anchor, w * 0.75f, h * 0.8f, w * 0.75f, h * 0.2f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3);

        drag(anchor, w * 0.25f, h * 0.8f, w * 0.25f, h * 0.2f);
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0);
    }

    @Test
    public void mobileNetworkAlertStopsUntilContinued() {
        // The active network is mobile before open(), so an alert appears and nothing is prepared
        // until it is answered.
        network(ConnectivityManager.TYPE_MOBILE);
        player = null;
        open(MediaController.PlayMode.FLOW);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(events.isEmpty());

        // The negative button, Exit, leaves nothing prepared and the play button visible.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(200);
        assertTrue("nothing plays after Exit", events.isEmpty());
        assertEquals(View.VISIBLE, player.findViewById(R.id.ib_play).getVisibility());

        // Setting the same play list again brings the alert back; its positive button then lets
        // preparation and playback go on.
        player.setPlayList(player.getPlayList());
        AppHost.settle(100);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        assertEquals("prepared", events.get(0));
        assertTrue(player.isPlaying());
    }

    /**
     * Makes a connected network of the given type the active one and also registers it under that
     * type, so lookups of either kind find it.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        Shadows.shadowOf(cm).setNetworkInfo(type, info);
    }

    /** Moves the clock of the main looper, where the media player's timers run. */
    private static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap() {
        View anchor = (View) player.findViewById(R.id.video).getParent();
        float x = anchor.getWidth() / 2f;
        float y = anchor.getHeight() / 2f;
        // Both events share downTime t, with the up 50 ms later; the 400 ms advance after them
        // lets delayed handling on the main looper run.
        long t = SystemClock.uptimeMillis();
        anchor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        anchor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        advance(400);
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves 20 ms apart, each a tenth of the way; in the seek drag x grows by 4 px per
        // step.
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            float x = x0 + (x1 - x0) * i / steps;
            float y = y0 + (y1 - y0) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up lands on the end point at t + 250, 50 ms after the last move at t + 200.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
        // The overlays hide by themselves before the next gesture.
        advance(1000);
    }
}
