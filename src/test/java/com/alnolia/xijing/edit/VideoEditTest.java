/*
 * Opens VideoEditActivity on a temporary copy of the bundled clip, with material id 2001. It
 * drives the sticker, subtitle, voice-over, camera and export controls by clicks and synthetic
 * touches. Native graphics mode makes BitmapFactory decode real image sizes. setUp runs before
 * every test: it starts the server and makes each MediaPlayer report a 2000 ms duration. It then
 * starts the activity through AppHost and keeps fl_view_layer, the container that placed stickers
 * and subtitles are added to as children. The helpers idle the looper for frames, dispatch one
 * touch or a tap, count MaskView nodes on the timeline, and open a record panel through its
 * countdown.
 */
package com.alnolia.xijing.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.edit.view.VideoEditActivity;
import com.alnolia.xijing.widget.MaskView;
import com.alnolia.xijing.widget.StickerView;
import com.alnolia.xijing.widget.TextStickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Video editing: VideoEditActivity opened with a video, its sticker and subtitle panels loaded
 * from the backend stand-in, and voice-over, camera clip and export through the refusing engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditTest {

    private static final File CLIP = new File(System.getProperty("user.dir"), "stubs/server/media/clip.mp4");

    private final AppHost host = new AppHost();
    private VideoEditActivity activity;
    private FrameLayout layer;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // MediaInfo(2000, 0) gives a duration of 2000 ms and no preparation delay for any data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Each test gets a fresh copy, and its path is what the activity receives as video_path.
        File video = File.createTempFile("holiday", ".mp4");
        Files.copy(CLIP.toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("video_path", video.getPath())
                .putExtra("material_id", 2001);
        activity = (VideoEditActivity) host.start(intent);
        layer = activity.findViewById(R.id.fl_view_layer);
    }

    @Test
    public void subtitleTakesAServerBubbleMovesAndIsEditedOnTheEditArea() {
        activity.findViewById(R.id.tv_sub_option_subtitle).performClick();
        AppHost.settle(2000);
        // The newly added subtitle is the last child of the layer.
        TextStickerView subtitle = (TextStickerView) layer.getChildAt(layer.getChildCount() - 1);

        // Bubbles and fonts come from the server; the first server bubble follows the local ones.
        activity.findViewById(R.id.tv_bubble).performClick();
        RecyclerView bubbles = activity.findViewById(R.id.rv_bubble);
        // Counting back two from the end points at the first server bubble when the server offers
        // two.
        int serverBubble = bubbles.getAdapter().getItemCount() - 2;
        bubbles.scrollToPosition(serverBubble);
        // The item's holder is bound only after scrolling and a layout pass; without them
        // findViewHolderForAdapterPosition returns null.
        frames();
        bubbles.findViewHolderForAdapterPosition(serverBubble).itemView.performClick();
        AppHost.settle(2000);
        frames();
        // Downloaded into bubbleDir and put on the subtitle (the item now shows no download mark).
        assertTrue(new File(AppConstants.StoragePaths.bubbleDir, "bubble_round.png").isFile());
        assertEquals(View.GONE, bubbles.findViewHolderForAdapterPosition(serverBubble).itemView
                .findViewById(R.id.iv_download).getVisibility());
        assertTrue(((RecyclerView) activity.findViewById(R.id.rv_typeface)).getAdapter().getItemCount() >= 1);

        // Dragged down by a third of the area, clear of where its border was; a tap at the new
        // place opens the text input.
        float x = subtitle.getWidth() / 2f;
        float y = subtitle.getHeight() / 2f;
        // For a subtitle 900 pixels high, the drag starts at y 450 and ends at 750, passing
        // through 600.
        float dy = subtitle.getHeight() / 3f;
        touch(subtitle, MotionEvent.ACTION_DOWN, x, y);
        // The halfway MOVE splits the drag into two steps of dy / 2.
        touch(subtitle, MotionEvent.ACTION_MOVE, x, y + dy / 2);
        touch(subtitle, MotionEvent.ACTION_MOVE, x, y + dy);
        touch(subtitle, MotionEvent.ACTION_UP, x, y + dy);
        tap(subtitle, x, y + dy);
        // The latest popup window is the text input that the tap opened.
        PopupWindow input = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(input.isShowing());
        ((EditText) input.getContentView().findViewById(R.id.et_input)).setText("Hello there");
        input.getContentView().findViewById(R.id.tv_confirm).performClick();
        assertFalse(input.isShowing());

        frames();
        host.report(activity);
        activity.findViewById(R.id.tv_ensure).performClick();
        AppHost.settle(300);
        // The subtitle is still a child of the layer after the panel is confirmed.
        assertTrue(layer.indexOfChild(subtitle) >= 0);
    }

    @Test
    public void serverStickerIsDownloadedOnceThenPlacedFromTheFileAndDeletedByItsHandle() {
        activity.findViewById(R.id.tv_sub_option_paster).performClick();
        AppHost.settle(2000);
        RecyclerView stickers = activity.findViewById(R.id.rv_paster);
        // 15 bundled stickers, then the 3 of the server.
        assertEquals(18, stickers.getAdapter().getItemCount());
        // Positions 0 to 14 are the bundled stickers, so 15 is the first server sticker.
        stickers.scrollToPosition(15);
        frames();
        View heart = stickers.findViewHolderForAdapterPosition(15).itemView;
        // Before its first use, the server sticker shows the download mark.
        assertEquals(View.VISIBLE, heart.findViewById(R.id.iv_download).getVisibility());
        heart.performClick();
        AppHost.settle(2000);
        frames();
        File file = new File(AppConstants.StoragePaths.stickerDir, "sticker_heart.png");
        assertTrue(file.isFile());
        // The placed sticker is the last child of the layer.
        StickerView sticker = (StickerView) layer.getChildAt(layer.getChildCount() - 1);
        // Confirming closes the panel, so the reopening below builds the list again.
        activity.findViewById(R.id.tv_ensure).performClick();

        // Opened again, the downloaded sticker is taken from the local file.
        activity.findViewById(R.id.tv_sub_option_paster).performClick();
        AppHost.settle(2000);
        // The list is looked up again after reopening, and its position 15 must now show no
        // download mark.
        stickers = activity.findViewById(R.id.rv_paster);
        stickers.scrollToPosition(15);
        frames();
        assertEquals(View.GONE, stickers.findViewHolderForAdapterPosition(15).itemView
                .findViewById(R.id.iv_download).getVisibility());

        // The delete handle sits on the top-left corner of the border around the centred image.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size, without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        // For a 200 by 100 image on a 600 by 600 sticker view: width = min(200, 300) = 200 and
        // height = 200 * 100 / 200 = 100. Then left = 300 - 100 - 25 = 175 and top = 300 - 50 - 25
        // = 225. The divisions are integer ones, done before the float conversion.
        int width = Math.min(size.outWidth, sticker.getWidth() / 2);
        int height = width * size.outHeight / size.outWidth;
        float left = sticker.getWidth() / 2 - width / 2 - 25;
        float top = sticker.getHeight() / 2 - height / 2 - 25;
        tap(sticker, sticker.getWidth() / 2f, sticker.getHeight() / 2f);  // select it
        tap(sticker, left, top);
        // indexOf returns -1 once the delete handle has removed the sticker from the layer.
        assertEquals(-1, layer.indexOfChild(sticker));
    }

    @Test
    public void exportRefusedByTheEngineKeepsTheEditorOpen() {
        // The next-step button asks for the export.
        activity.findViewById(R.id.tv_next_step).performClick();
        AppHost.settle(1500);
        // The export of the video is asked of the engine, which refuses it: the export pop-up
        // never opens and no upload screen follows.
        String refused = "refused (export of " + activity.getIntent().getStringExtra("video_path") + ")";
        // A log line must contain the refusal text for this exact video path.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(refused)));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // No activity was started from the editor.
        assertNull(AppHost.nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openedWithoutAVideoSaysSoAndCloses() {
        // Started with no extras at all, so there is no video to read.
        VideoEditActivity empty = (VideoEditActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class));
        // The fixed toast text the activity shows when it has no video.
        assertEquals("解析视频出错", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void voiceOverRefusedByTheEngineStillLeavesAClipOnTheTimelineUntilDeleted() {
        // After the countdown, the tip reads record_stop, so recording is under way.
        TextView tip = recordThroughTheCountdown(R.id.tv_menu_audio);
        assertEquals(activity.getString(R.string.record_stop), tip.getText().toString());
        activity.findViewById(R.id.tv_capture_btn).performClick();  // stop

        // The recorder returned no file, yet the voice-over stays on the timeline, with no message.
        View timeline = activity.findViewById(R.id.vepb);
        // A single MaskView stands for the voice-over clip on the timeline.
        assertEquals(1, masks(timeline));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Deleting the clip empties the timeline and resets the tip to click_start_record_audio.
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(0, masks(timeline));
        assertEquals(activity.getString(R.string.click_start_record_audio), tip.getText().toString());
        activity.findViewById(R.id.tv_ensure).performClick();
        // Confirming hides the operation container.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_operate_container).getVisibility());
    }

    @Test
    public void cameraRefusedByTheEngineShowsNoPictureAndAddsNoClip() {
        TextView tip = recordThroughTheCountdown(R.id.tv_menu_video);
        // The pad was refused: the panel prompts to stop shooting, with no picture and no message.
        assertEquals(activity.getString(R.string.capture_stop), tip.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.draw_pad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_switch_camera).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_capture_btn).performClick();  // stop
        activity.findViewById(R.id.tv_ensure).performClick();
        // Stopping a refused capture adds no clip to the timeline.
        assertEquals(0, masks(activity.findViewById(R.id.vepb)));
        assertEquals(View.GONE, activity.findViewById(R.id.fl_operate_container).getVisibility());
    }

    /** Opens the menu item's panel, allows its permissions, taps record and waits out the 3-2-1. */
    private TextView recordThroughTheCountdown(int menuItem) {
        activity.findViewById(menuItem).performClick();
        // The panel's permission requests are answered as granted before recording starts.
        host.answerPermissions(activity);
        activity.findViewById(R.id.tv_capture_btn).performClick();
        // Four seconds of idle time covers the three-second countdown with room to spare.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity.findViewById(R.id.tv_btn_tip);
    }

    /** The clips (masks) the timeline holds, shown or hidden. */
    private static int masks(View view) {
        // The view itself counts if it is a MaskView, and every ViewGroup is searched recursively,
        // so hidden masks count too.
        int count = view instanceof MaskView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += masks(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /** Lets the display draw frames for a second (layout passes and item animations). */
    private static void frames() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event uses the same down time and event time, and meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch; settle(0) then runs whatever the touch
        // posted.
        event.recycle();
        AppHost.settle(0);
    }
}
