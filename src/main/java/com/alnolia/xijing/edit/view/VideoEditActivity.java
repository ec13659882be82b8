/*
 * Plays one source video and lets the user place timed text stickers (type 1), image stickers
 * (type 2), camera clips shown in an inset (type 3) and microphone recordings (type 4), then
 * renders them into a new file for the upload screen. New elements wait in pendingElements until
 * their panel is confirmed, then live in stickerElements, indexed by per-type id lists, with
 * selectedElement marking the one being edited. The edit player's progress callback drives the
 * preview: sticker visibility, inset clip and recording playback, and main-volume ducking. Export
 * reads the same collections through DrawPadVideoExecute listeners. MediaInfo must be prepared
 * before frames are extracted and players are set up.
 */
package com.alnolia.xijing.edit.view;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.edit.model.biz.ExportPathHelper;
import com.alnolia.xijing.edit.model.entity.EditElement;
import com.alnolia.xijing.upload.view.UploadVideoActivity;
import com.alnolia.xijing.util.BitmapUtils;
import com.alnolia.xijing.widget.StickerView;
import com.alnolia.xijing.widget.TextStickerView;
import com.alnolia.xijing.widget.VideoEditProgressBar;
import com.alnolia.yiplayer.player.PlayerFactory;
import com.alnolia.yiplayer.player.VideoPlayer;
import com.lansosdk.box.AudioPad;
import com.lansosdk.box.AudioSource;
import com.lansosdk.box.CameraLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.ExtractVideoFrame;
import com.lansosdk.box.MicRecorder;
import com.lansosdk.box.VideoLayer;
import com.lansosdk.box.ViewLayer;
import com.lansosdk.box.onAudioPadThreadProgressListener;
import com.lansosdk.box.onDrawPadCompletedListener;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;
import com.lansosdk.box.onExtractVideoFrameCompletedListener;
import com.lansosdk.box.onExtractVideoFrameErrorListener;
import com.lansosdk.box.onExtractVideoFrameProgressListener;
import com.lansosdk.videoeditor.DrawPadCameraView;
import com.lansosdk.videoeditor.DrawPadVideoExecute;
import com.lansosdk.videoeditor.MediaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The activity is the listener for all four editing panels and for the timeline bar. Each panel
 * reports cancel, confirm, state changes or selections through one of the on... callbacks below,
 * and the bar reports play clicks and drags. The activity itself owns every element collection,
 * player and export object, so the panels only signal intent and never touch media directly.
 */
public class VideoEditActivity extends KankanBaseStartupActivity implements View.OnClickListener,
        CaptureVideoFragment.CaptureListener, RecordAudioFragment.RecordListener,
        StickerFragment.StickerListener, StyleFragment.StyleListener,
        VideoEditProgressBar.OnDragProgressListener, VideoEditProgressBar.OnPlayClickListener {

    private static final String TAG = "VideoEditActivity";

    /**
     * Request codes handed to PermissionHelper along with the matching callback object.
     * onRequestPermissionsResult forwards every system result to the helper rather than
     * dispatching on these codes itself.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_RECORD_PERMISSION = 1002;

    /**
     * Fraction of the displayed video size used for the inset camera preview and clip player. For
     * example, a 1080 px wide area gives a 324 px inset width (see adjustVideoArea).
     */
    private static final float SIZE_RATIO = 0.3f;
    /**
     * Main-track level used while a captured or recorded segment is playing, in both the live
     * preview (editPlayer) and the export (mainAudioSource). It is a small positive value rather
     * than zero.
     */
    private static final float VOLUME_SILENCE = 0.01f;
    /**
     * Static, so it is shared by every instance of this activity. setupEditPlayer and duckVolume
     * refresh it from the system music stream as current divided by max; for example, 9 of 15
     * steps gives 0.6.
     */
    private static float normalVolume = 0.99f;

    /**
     * Values stored in editMode. Only MODE_CAPTURE and MODE_RECORD change behaviour, in
     * updateCaptureButtonState. Each cancel or confirm path back to the main menu resets editMode
     * to MODE_NONE.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_STICKER = 2;
    public static final int MODE_CAPTURE = 3;
    public static final int MODE_RECORD = 4;

    private LinearLayout rootLayout;
    private FrameLayout navLayout;
    private ImageView navBack;
    private TextView nextStep;
    private TextView startPointTip;
    private VideoEditProgressBar progressBar;
    private ConstraintLayout editMenu;
    private TextView tvMenuElement;
    private TextView tvMenuVideo;
    private TextView tvMenuAudio;
    private ImageView ivSubOptionSubtitle;
    private TextView tvSubOptionSubtitle;
    private ImageView ivSubOptionPaster;
    private TextView tvSubOptionPaster;
    private FrameLayout flOperateContainer;
    private RelativeLayout rlEditArea;
    /**
     * drawPadCameraView previews and encodes the camera for new inset clips. captureEditPlayer
     * replays finished clips in the same inset. editPlayer plays the main source video whose
     * position drives everything else.
     */
    private DrawPadCameraView drawPadCameraView;
    private EditPlayer captureEditPlayer;
    private EditPlayer editPlayer;
    private FrameLayout flViewLayer;
    private ImageView ivSwitchCamera;

    private StyleFragment textStickerFragment;
    private StickerFragment stickerFragment;
    private CaptureVideoFragment captureFragment;
    private RecordAudioFragment recordFragment;

    private VideoPlayer recordPlayer;
    private MediaInfo mediaInfo;
    private AudioManager audioManager;
    private VideoLayer mainVideoLayer;
    private AudioSource mainAudioSource;
    private ViewLayer viewLayer;
    private CameraLayer cameraLayer;
    private MicRecorder micRecorder;
    /**
     * true only between starting and stopping a segment. While either flag is set, the progress
     * callback skips updateCaptureButtonState, and syncCapture or syncRecord may stop the segment
     * automatically.
     */
    private boolean capturing = false;
    private boolean recording = false;
    /**
     * A new executor is built by each startCompound call. The cancel path in the export popup
     * releases it and sets the field to null.
     */
    private DrawPadVideoExecute compoundExecute;
    /**
     * Guards duckVolume and restoreVolume so each acts only on a state change. Repeated calls from
     * every progress tick therefore do not reset the volume again and again.
     */
    private boolean volumeDucked = false;  // 主音量降低
    private long exportStartTime;
    private PopupWindow exportPopup;
    private LottieAnimationView exportAnimation;
    private TextView exportPercentText;
    /**
     * Released either one second after extraction completes or in releaseResources. Both paths
     * null the field so the other path skips it.
     */
    private ExtractVideoFrame frameExtractor;
    /**
     * Replaced in readIntent by the "video_path" extra before any use; if the extra is missing or
     * empty, prepareMediaInfo finishes the activity.
     */
    private String videoPath = Environment.getExternalStorageDirectory() + File.separator + "xijing" + File.separator
            + "input01.mp4";
    /**
     * frameNamePrefix is a String.format pattern containing %04d for the frame index, and frameDir
     * is a per-video folder under the external cache directory. Both are set in extractFrames.
     */
    private String frameNamePrefix;
    private String frameDir;
    private String outputPath;
    private String saveFilePath;
    /**
     * videoWidth and videoHeight are the on-screen edit area size, which is also passed as the
     * export pad size. padWidth and padHeight are the inset size derived from them in
     * adjustVideoArea.
     */
    private int videoWidth;
    private int videoHeight;
    private int padWidth;
    private int padHeight;
    /**
     * Set only after setupDrawpad succeeds inside the delayed runnable. Every camera call checks
     * it, and while it is false the next startCameraPreview tries the setup again.
     */
    private boolean drawPadReady;  // 滤镜容器初始化完成
    /**
     * Last volume applied, either to editPlayer during preview or to mainAudioSource during
     * export. The audio export listener compares against it so setVolume is called only on a
     * change.
     */
    private float currentVolume;
    /**
     * Defaults to -1 when the intent carries no "material_id"; it is passed unchanged to
     * UploadVideoActivity.
     */
    private int materialId;
    private int editMode;

    /**
     * Before the first layout pass, rlEditArea reports zero size, so adjustVideoArea fails. The
     * listener therefore stays registered and retries on each layout until a positive size is
     * computed, then removes itself so the layout params it sets do not trigger it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean success = adjustVideoArea();
            if (success) {
                rlEditArea.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    };

    // -----《拍摄视频》相关 ----------------------------------------------------------------------------------------

    private boolean captureReady;
    /**
     * captureReady is set when the inset player finishes preparing and cleared when syncCapture
     * loads another clip. capturePlaying is read at prepare time to choose start or pause.
     * captureCompleted, set on completion, forces syncCapture to reload the clip.
     */
    private boolean capturePlaying;
    private boolean captureCompleted;
    /**
     * Tracks whether the inset player is at pad size (true) or shrunk to 1×1 (false), so show and
     * hide only touch layout params on a change.
     */
    private boolean captureVisible;  // 是否显示拍摄视频
    private ProgressBar exportProgressBar;
    private TextView exportCountDownText;
    private ImageView exportCancelButton;
    /**
     * -1 means no remaining-time estimate has been made yet. showExportPopup resets it to -1
     * before each export, and updateExportProgress then keeps only the smallest estimate seen.
     */
    private int exportCountDown = -1;
    /**
     * Id of the element currently loaded into captureEditPlayer, or -1 when no clip is loaded.
     */
    private int captureReadyId = -1;

    /**
     * When a capture clip finishes preparing, it is positioned to match the main player, started
     * or paused, and kept hidden until syncCapture finds the playhead inside the clip's span.
     */
    private VideoPlayer.PreparedListener captureReadyListener = new VideoPlayer.PreparedListener() {

        @Override
        public void onPrepared(VideoPlayer player) {
            captureReady = true;
            // The lookup searches only stickerElements, so a clip still in pendingElements yields
            // null here and is not sought.
            EditElement addAudio = stickerElements.get(captureReadyId);
            // 计算seek到的位置
            int curPos = editPlayer.getCurrentPosition();
            // Seeks into the clip by the playhead's distance past the element start. For example,
            // start 5000 ms with the main player at 5800 ms seeks the clip to 800 ms. When the
            // playhead is not strictly inside the span, the clip stays at its beginning.
            if (addAudio != null && addAudio.start < curPos && addAudio.end > curPos) {
                captureEditPlayer.seekTo(curPos - addAudio.start);
            }
            if (capturePlaying) {
                captureEditPlayer.start();
            } else {
                captureEditPlayer.pause(false);
            }
            // Keeps the inset at 1×1 after preparing; syncCapture enlarges it once the playhead
            // enters the span.
            hideCapturePlayer();
        }
    };

    /**
     * Marks the clip as finished so the next syncCapture reloads a source, and brings the main
     * track back up because the inset audio has ended.
     */
    private VideoPlayer.CompletionListener captureCompletionListener = new VideoPlayer.CompletionListener() {

        @Override
        public void onCompletion(VideoPlayer player) {
            captureCompleted = true;
            restoreVolume();
            Logger.debug("editPlayerVolumeUpCheck", "up01");
        }
    };

    // -----《添加声音》相关 ---------------------------------------------------------------------------------------

    private int recordReadyId = -1;
    /**
     * recordReadyId, declared just above, holds the element loaded into recordPlayer (-1 for
     * none). On prepare, the player is sought to the playhead's offset inside that recording when
     * the playhead is strictly within its span; it is then started or paused according to
     * recordPlaying.
     */
    private VideoPlayer.PreparedListener recordPreparedListener = new VideoPlayer.PreparedListener() {

        @Override
        public void onPrepared(VideoPlayer player) {
            recordReady = true;
            EditElement addAudio = stickerElements.get(recordReadyId);
            // 计算seek到的位置
            int curPos = editPlayer.getCurrentPosition();
            if (addAudio != null && addAudio.start < curPos && addAudio.end > curPos) {
                int offset = curPos - addAudio.start;
                if (offset < 0) {
                    offset = 0;
                }
                recordPlayer.seekTo(offset);
            }
            if (recordPlaying) {
                recordPlayer.start();
                // recordStarted mirrors whether recordPlayer has been started. syncRecord calls
                // start only while it is false, so start is not issued on every progress tick.
                recordStarted = true;
            } else {
                recordPlayer.pause();
                recordStarted = false;
            }
            Logger.debug("RecordPlayerCheck", "onPrepared , pos = " + player.getCurrentPosition());
        }
    };

    /**
     * Clearing recordStarted here means that, if the playhead is still inside the span, the next
     * syncRecord would start the player again.
     */
    private VideoPlayer.CompletionListener recordCompletionListener = new VideoPlayer.CompletionListener() {

        @Override
        public void onCompletion(VideoPlayer player) {
            recordCompleted = true;
            recordStarted = false;
            Logger.debug("editPlayerVolumeUpCheck", "up02");
            Logger.debug("RecordPlayerCheck", "onCompletion , pos = " + player.getCurrentPosition()
             + " , duration = " + player.getDuration());
        }
    };

    /**
     * On the edit player's first start, all playback is paused and the bar is set to the player's
     * current position and duration, so the screen opens paused.
     */
    private EditPlayer.OnFirstStartListener firstStartListener = new EditPlayer.OnFirstStartListener() {

        @Override
        public void onFirstStart(VideoPlayer player) {
            pauseAllPlayback(false);
            if (progressBar != null) {
                progressBar.setPlayBtnState(false);
                progressBar.setProgress(player.getCurrentPosition(), player.getDuration());
            }
        }
    };

    private VideoPlayer.PreparedListener preparedListener = new VideoPlayer.PreparedListener() {

        @Override
        public void onPrepared(VideoPlayer player) {
            Logger.debug(TAG, "onPrepared");
        }
    };

    private boolean updateEnabled = true;
    /**
     * Info codes are matched by value only. Code 1001 resets the play button; the others only log.
     * Returning false leaves the event unhandled for the player.
     */
    private VideoPlayer.InfoListener infoListener = new VideoPlayer.InfoListener() {

        @Override
        public boolean onInfo(VideoPlayer player, int what, int extra) {
            switch (what) {
                case 1000:
                    Logger.debug(TAG, "media_info_video_start");
                    break;
                case 1001:
                    Logger.debug(TAG, "media_info_video_end");
                    progressBar.setPlayBtnState(false);
                    break;
                case 1002:
                    Logger.debug(TAG, "media_info_video_playing_start");
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private VideoPlayer.CompletionListener completionListener = new VideoPlayer.CompletionListener() {

        @Override
        public void onCompletion(VideoPlayer player) {
            progressBar.setPlayBtnState(false);
        }
    };

    /**
     * Runs on each progress report from editPlayer. It moves the bar, shows or hides stickers for
     * this time, syncs the inset clip and the recording, and, when no segment is being made,
     * updates the capture or record panel's button state.
     */
    private EditPlayer.OnProgressUpdateListener progressUpdateListener = new EditPlayer.OnProgressUpdateListener() {

        @Override
        public void onProgress(int position, int duration) {
            if (progressBar != null) {
                progressBar.setProgress(position, duration);
            }
            updateStickerVisibility(position);
            syncCapture(position);
            syncRecord(position);
            // While a segment is being captured or recorded, the panel's state belongs to that
            // flow, so the button state is not recomputed from the position.
            if (!capturing && !recording) {
                updateCaptureButtonState(position);
            }
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Created when the activity is constructed on the main thread, so posted runnables, such as
     * the frame-extractor release and the popup dismiss, run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Carries extracted thumbnail bitmaps from the extractor's callbacks into the frame pipeline.
     * extractFrames subscribes before starting the extractor, so no bitmap is emitted before a
     * subscriber exists.
     */
    private io.reactivex.subjects.PublishSubject<Bitmap> frameSubject = io.reactivex.subjects.PublishSubject.create();

    /**
     * Runs on an io thread through doOnNext and writes each bitmap to disk before the main-thread
     * observer adds that file to the bar.
     */
    private io.reactivex.functions.Consumer<Bitmap> frameConsumer = new io.reactivex.functions.Consumer<Bitmap>() {

        private int frameIndex;

        @Override
        public void accept(Bitmap bitmap) throws Exception {
            // The index is incremented before formatting, so the first frame is written as
            // ..._frame_0001.png.
            frameIndex++;
            saveFrameBitmap(String.format(Locale.US, frameNamePrefix, frameIndex), bitmap);
        }
    };

    /**
     * Receives the same bitmaps on the main thread after they are saved, and rebuilds each file
     * name from its own counter. Both counters advance once per bitmap in emission order, so the
     * names match.
     */
    private Observer<Bitmap> frameObserver = new Observer<Bitmap>() {

        private int frameIndex;

        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {

        }

        @Override
        public void onNext(Bitmap bitmap) {
            frameIndex++;
            progressBar.addFrame(new File(frameDir, String.format(Locale.US, frameNamePrefix, frameIndex)));
        }

        @Override
        public void onError(Throwable e) {
            // Resetting to 0 on error or completion lets a later stream number frames from 1
            // again.
            frameIndex = 0;
        }

        @Override
        public void onComplete() {
            frameIndex = 0;
        }
    };

    /**
     * Drives the export popup's percentage, progress bar and countdown from the pad's presentation
     * time in microseconds.
     */
    private onDrawPadProgressListener drawPadProgressListener = new onDrawPadProgressListener() {

        @Override
        public void onProgress(DrawPad v, long presentationTimeUs) {
            updateExportProgress(presentationTimeUs);
        }
    };

    /**
     * Called on each rendered export frame with its time. It adds a layer for each element whose
     * span covers that time and removes layers whose span has passed, so only elements visible at
     * the current moment hold layers.
     */
    private onDrawPadThreadProgressListener drawPadThreadProgressListener = new onDrawPadThreadProgressListener() {

        @Override
        public void onThreadProgress(DrawPad v, long presentationTimeUs) {
            // Converts microseconds to milliseconds to compare with element spans; for example,
            // 2,345,678 µs becomes 2345 ms.
            int ms = (int) (presentationTimeUs / 1000);
            for (int i = 0; i < stickerElements.size(); i++) {
                EditElement addSticker = stickerElements.valueAt(i);
                switch (addSticker.type) {
                    case 1:
                    case 2:
                        // Both ends are inclusive, matching updateStickerVisibility in the
                        // preview.
                        if (addSticker.start <= ms && addSticker.end >= ms) {
                            if (addSticker.bitmapLayer == null && addSticker.bitmap != null) {
                                // Text (1) and image (2) stickers become bitmap layers from the
                                // bitmaps taken in collectStickerBitmaps. An element with no
                                // bitmap gets no layer.
                                addSticker.bitmapLayer = v.addBitmapLayer(addSticker.bitmap, null);
                                // Scales the layer to the full pad, since the bitmaps are captured
                                // from sticker views that fill the whole edit area.
                                addSticker.bitmapLayer.setScaledValue(addSticker.bitmapLayer.getPadWidth(), addSticker.bitmapLayer.getPadHeight());
                            }
                        } else {
                            if (addSticker.bitmapLayer != null) {
                                v.removeLayer(addSticker.bitmapLayer);
                                addSticker.bitmapLayer = null;
                            }
                        }
                        break;
                    case 3:
                        if (addSticker.start <= ms && addSticker.end >= ms) {
                            if (addSticker.videoLayer == null && !TextUtils.isEmpty(addSticker.path)) {
                                // A captured clip becomes a video layer sized to the inset
                                // dimensions used in the preview.
                                addSticker.videoLayer = compoundExecute.addVideoLayer(addSticker.path, padWidth, padHeight, null);
                                addSticker.videoLayer.setScaledValue(padWidth, padHeight);  // Set视频在Pad中的宽度.
                                // Offsets are the pad size minus half the inset size. For example,
                                // a 1080×607 pad with a 324×576 inset gives x = 1080 - 162 = 918
                                // and y = 607 - 288 = 319.
                                int paddingX = addSticker.videoLayer.getPadWidth() - padWidth / 2;
                                int paddingY = addSticker.videoLayer.getPadHeight() - padHeight / 2;
                                addSticker.videoLayer.setPosition(paddingX, paddingY);
                            }
                        } else {
                            if (addSticker.videoLayer != null) {
                                compoundExecute.removeLayer(addSticker.videoLayer);
                                addSticker.videoLayer = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Lowers the main audio to VOLUME_SILENCE while the export time falls inside a captured or
     * recorded segment, and restores normalVolume outside them, so added audio is not masked.
     */
    private onAudioPadThreadProgressListener audioProgressListener = new onAudioPadThreadProgressListener() {

        @Override
        public void onProgress(AudioPad v, long presentationTimeUs) {
            final int ms = (int) (presentationTimeUs / 1000);
            EditElement curEditElement = null;
            // Captured segments are checked first, then recorded ones. The first span containing
            // ms, with both ends inclusive, is enough to choose the quiet level.
            for (int id : captureIds) {
                EditElement element = stickerElements.get(id);
                if (element.start <= ms && ms <= element.end) {
                    curEditElement = element;
                    break;
                }
            }

            if (curEditElement == null) {
                for (int id : recordIds) {
                    EditElement element = stickerElements.get(id);
                    if (element.start <= ms && ms <= element.end) {
                        curEditElement = element;
                        break;
                    }
                }
            }

            // Compares against currentVolume so setVolume runs only on the transition into or out
            // of a segment, not on every audio tick.
            if (curEditElement != null) {
                if (currentVolume > VOLUME_SILENCE) {
                    currentVolume = VOLUME_SILENCE;
                    mainAudioSource.setVolume(currentVolume);
                    Logger.debug("setVolume", "VOLUME_SILENCE , volume = " + currentVolume + " ， position = " + presentationTimeUs);
                }
            } else {
                if (currentVolume < normalVolume) {
                    currentVolume = normalVolume;
                    mainAudioSource.setVolume(currentVolume);
                    Logger.debug("setVolume", "VOLUME_NORMAL , volume = " + currentVolume + " ， position = " + presentationTimeUs);
                }
            }
        }
    };

    /**
     * On completion, the progress popup is closed and the output file is handed to the upload
     * screen, which also finishes this activity.
     */
    private onDrawPadCompletedListener drawPadCompletedListener = new onDrawPadCompletedListener() {

        @Override
        public void onCompleted(DrawPad v) {
            Logger.debug("onCompleted", "compound video complete");

            if (exportPopup != null && exportPopup.isShowing()) {
                exportPopup.dismiss();
            }
            finishAndUpload();
        }
    };

    private onDrawPadErrorListener drawPadErrorListener = new onDrawPadErrorListener() {

        @Override
        public void onError(DrawPad v, int what) {
            Logger.debug("onError", "compound video error");
        }
    };

    /**
     * cancelEnabled gates the popup's cancel button and turns false from 99 % on. exportRunning
     * turns false once cancel is pressed, so later progress ticks stop updating the popup.
     */
    private boolean cancelEnabled = true;
    private boolean exportRunning = true;

    /**
     * Passed to PermissionHelper for camera plus microphone. On grant, it opens the capture panel,
     * hides navigation and the menu, locks existing stickers and text, and sets the panel state
     * from whether the playhead lies on an existing segment.
     */
    private PermissionHelper.PermissionCallback cameraPermissionCallback = new PermissionHelper.PermissionCallback() {

        @Override
        public void onGranted() {
            replaceFragment(R.id.fl_operate_container, captureFragment);
            flOperateContainer.setVisibility(View.VISIBLE);
            navLayout.setVisibility(View.GONE);
            editMenu.setVisibility(View.GONE);
            setStickersSelectable(false);
            setTextsSelectable(false);
            showStartTip(1);
            // A segment counts as under the playhead within 100 ms on either side. For example, a
            // segment of 4000–6000 ms matches any position from 3900 to 6100 ms. Recordings are
            // checked too, so the capture panel also treats a recording there as occupied.
            int curPos = editPlayer.getCurrentPosition();
            // 看当前进度是否有可用片段
            boolean hasCaptureMaterial = false;
            for (Integer id : captureIds) {
                EditElement element = stickerElements.get(id);
                if (element != null && (element.start - 100) <= curPos && curPos <= (element.end + 100)) {
                    hasCaptureMaterial = true;
                    break;
                }
            }
            if (!hasCaptureMaterial) {
                for (Integer id : recordIds) {
                    EditElement element = stickerElements.get(id);
                    if (element != null && (element.start - 100) <= curPos && curPos <= (element.end + 100)) {
                        hasCaptureMaterial = true;
                        break;
                    }
                }
            }
            // With material under the playhead, the panel is moved to state 4 through
            // finishCapture; otherwise it is reset to state 0. In each case the call is skipped
            // when the panel is already in that state.
            if (hasCaptureMaterial) {
                if (captureFragment.getState() != 4) {
                    captureFragment.finishCapture();
                }
            } else {
                if (captureFragment.getState() != 0) {
                    captureFragment.reset();
                }
            }
            editMode = MODE_CAPTURE;
        }

        @Override
        public void onDenied(String[] permission) {
            ToastUtil.show("onPermissionDenied:" + Arrays.toString(permission));
        }
    };

    /**
     * The same flow as the camera callback, with only the microphone requested, using the
     * recording panel and its finishRecording or resetFlags calls.
     */
    private PermissionHelper.PermissionCallback recordPermissionCallback = new PermissionHelper.PermissionCallback() {

        @Override
        public void onGranted() {
            replaceFragment(R.id.fl_operate_container, recordFragment);
            flOperateContainer.setVisibility(View.VISIBLE);
            navLayout.setVisibility(View.GONE);
            editMenu.setVisibility(View.GONE);
            setTextsSelectable(false);
            setStickersSelectable(false);
            showStartTip(2);
            int curPos = editPlayer.getCurrentPosition();
            // 看当前进度是否有可用片段
            boolean hasRecordMaterial = false;
            for (Integer id : captureIds) {
                EditElement element = stickerElements.get(id);
                if (element != null && (element.start - 100) <= curPos && curPos <= (element.end + 100)) {
                    hasRecordMaterial = true;
                    break;
                }
            }
            if (!hasRecordMaterial) {
                for (Integer id : recordIds) {
                    EditElement element = stickerElements.get(id);
                    if (element != null && (element.start - 100) <= curPos && curPos <= (element.end + 100)) {
                        hasRecordMaterial = true;
                        break;
                    }
                }
            }
            if (hasRecordMaterial) {
                if (recordFragment.getState() != 4) {
                    recordFragment.finishRecording();
                }
            } else {
                if (recordFragment.getState() != 0) {
                    recordFragment.resetFlags();
                }
            }
            editMode = MODE_RECORD;
        }

        @Override
        public void onDenied(String[] permission) {
            ToastUtil.show("onPermissionDenied:" + Arrays.toString(permission));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        readIntent();
        bindViews();
        initFragments();
    }

    /**
     * A missing "video_path" extra sets videoPath to null; prepareMediaInfo then ends the
     * activity.
     */
    private void readIntent() {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video_path");
        materialId = intent.getIntExtra("material_id", -1);
    }

    /**
     * Finds the views, wires the click and bar listeners, and registers the layout listener. It
     * then prepares the media and sets up the frame extraction and all three players.
     */
    private void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_parent);
        navLayout = (FrameLayout) findViewById(R.id.fl_nav);
        navBack = (ImageView) findViewById(R.id.iv_nav_back);
        nextStep = (TextView) findViewById(R.id.tv_next_step);
        startPointTip = (TextView) findViewById(R.id.tv_start_point_tip);
        progressBar = (VideoEditProgressBar) findViewById(R.id.vepb);

        editMenu = (ConstraintLayout) findViewById(R.id.cl_edit_menu);
        tvMenuElement = (TextView) findViewById(R.id.tv_menu_element);
        tvMenuVideo = (TextView) findViewById(R.id.tv_menu_video);
        tvMenuAudio = (TextView) findViewById(R.id.tv_menu_audio);

        ivSubOptionSubtitle = (ImageView) findViewById(R.id.iv_sub_option_subtitle);
        tvSubOptionSubtitle = (TextView) findViewById(R.id.tv_sub_option_subtitle);
        ivSubOptionPaster = (ImageView) findViewById(R.id.iv_sub_option_paster);
        tvSubOptionPaster = (TextView) findViewById(R.id.tv_sub_option_paster);
        flOperateContainer = (FrameLayout) findViewById(R.id.fl_operate_container);
        rlEditArea = (RelativeLayout) findViewById(R.id.rl_edit_area);
        drawPadCameraView = (DrawPadCameraView) findViewById(R.id.draw_pad);
        captureEditPlayer = (EditPlayer) findViewById(R.id.ep_capture);
        editPlayer = (EditPlayer) findViewById(R.id.ep_player);
        flViewLayer = (FrameLayout) findViewById(R.id.fl_view_layer);
        ivSwitchCamera = (ImageView) findViewById(R.id.iv_switch_camera);

        navBack.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        tvMenuVideo.setOnClickListener(this);
        tvMenuAudio.setOnClickListener(this);
        ivSubOptionSubtitle.setOnClickListener(this);
        tvSubOptionSubtitle.setOnClickListener(this);
        ivSubOptionPaster.setOnClickListener(this);
        tvSubOptionPaster.setOnClickListener(this);
        ivSwitchCamera.setOnClickListener(this);
        progressBar.setOnPlayClickListener(this);
        progressBar.setOnDragProgressListener(this);
        // Registered before the early return; adjustVideoArea returns false while mediaInfo is
        // null, so the listener does nothing harmful if the activity is finishing.
        rlEditArea.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        prepareMediaInfo();
        // prepareMediaInfo calls finish() when the video cannot be read; the remaining setup needs
        // mediaInfo, so it is skipped.
        if (isFinishing()) {
            return;
        }
        // extractFrames reads mediaInfo and the bar. The edit player's listeners are set before
        // its data source, so no early callback is missed, and the inset and record players are
        // set up last.
        extractFrames();
        setupEditPlayer();
        setEditDataSource();
        setupCapturePlayer();
        setupRecordPlayer();
    }

    /**
     * Fits the edit area to the source aspect ratio, then sizes the inset and hides the inset
     * player. It reports success only once the measured area yields positive dimensions.
     */
    private boolean adjustVideoArea() {
        boolean success = false;
        // 界面上的视频宽高需要按照源视频的比例进行缩放
        if (mediaInfo != null) {
            // Landscape or square sources fill the area's width. For example, a 1920×1080 source
            // in a 1080 px wide area gets a height of 1080 / 1920 × 1080 = 607 px. Portrait
            // sources fill the height instead.
            if (mediaInfo.vWidth >= mediaInfo.vHeight) {  // 宽
                videoWidth = rlEditArea.getWidth();
                videoHeight = (int) (mediaInfo.vHeight * 1.0 / mediaInfo.vWidth * videoWidth);
            } else {  // 高
                videoHeight = rlEditArea.getHeight();
                videoWidth = (int) (mediaInfo.vWidth * 1.0 / mediaInfo.vHeight * videoHeight);
            }
            Logger.debug(TAG, "mVideoWidth = " + videoWidth + " , mVideoHeight = " + videoHeight);
            Logger.debug(TAG, "mRlEditArea.width = " + rlEditArea.getWidth() + " , mRlEditArea.height = " + rlEditArea.getHeight());

            ViewGroup.LayoutParams params = rlEditArea.getLayoutParams();
            params.width = videoWidth;
            params.height = videoHeight;
            rlEditArea.setLayoutParams(params);

            // 播放拍摄内容的界面大小使用流行的手机尺寸的宽高比
            if (videoWidth < videoHeight) {  // 竖
                // Portrait display: the inset keeps the video's own ratio at 30 %. For example,
                // 843×1500 gives an inset of 252×450.
                padWidth = (int) (videoWidth * SIZE_RATIO);
                padHeight = (int) (videoHeight * SIZE_RATIO);
            } else {  // 横（未考虑正方形）
                // Landscape display: the inset uses a 9:16 shape at 30 % of the width. For
                // example, a width of 1080 gives 324×576. If that is taller than 70 % of the video
                // height (607 × 0.7 = 424), the height is capped at 424 and the width becomes 424
                // / 16 × 9 = 238.
                padWidth = (int) (videoWidth * SIZE_RATIO);
                padHeight = (int) (padWidth / 9.0 * 16.0);
                if (padHeight > videoHeight * 0.7) {
                    padHeight = (int) (videoHeight * 0.7);
                    padWidth = (int) (padHeight / 16.0 * 9.0);
                }
            }

            // 隐藏拍摄的播放界面
            ViewGroup.LayoutParams captureParams = captureEditPlayer.getLayoutParams();
            // The inset player is hidden by shrinking it to 1×1 pixel; showCapturePlayer later
            // restores the pad size.
            if (captureParams == null) {
                captureParams = new RelativeLayout.LayoutParams(1, 1);
            } else {
                captureParams.width = 1;
                captureParams.height = 1;
            }
            captureEditPlayer.setLayoutParams(captureParams);

            // 设置 render view 大小
            ViewGroup.LayoutParams viewParams = drawPadCameraView.getLayoutParams();
            if (viewParams == null) {
                viewParams = new RelativeLayout.LayoutParams(padWidth, padHeight);
            } else {
                viewParams.width = padWidth;
                viewParams.height = padHeight;
            }
            drawPadCameraView.setLayoutParams(viewParams);

            // A zero from either dimension, for example from an area not yet measured, leaves the
            // layout listener registered for another try.
            success = videoWidth > 0 && videoHeight > 0;
        }
        return success;
    }

    /**
     * Shows a toast and finishes when there is no path or when MediaInfo cannot prepare the file.
     * The caller must check isFinishing afterwards, because this method does not stop the rest of
     * bindViews.
     */
    private void prepareMediaInfo() {
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtil.show("解析视频出错");
            finish();
            return;
        }
        mediaInfo = new MediaInfo(videoPath);
        if (!mediaInfo.prepare()) {
            ToastUtil.show("解析视频出错");
            finish();
        }
    }

    /**
     * Registers all edit-player listeners and turns on progress reports. It reads the music stream
     * level as the normal volume, or uses 0.5 when no AudioManager is available.
     */
    private void setupEditPlayer() {
        editPlayer.setOnFirstStartListener(firstStartListener);
        editPlayer.setPreparedListener(preparedListener);
        editPlayer.setInfoListener(infoListener);
        editPlayer.setCompletionListener(completionListener);
        editPlayer.setOnProgressUpdateListener(progressUpdateListener);
        editPlayer.setSHCallback(surfaceCallback);
        editPlayer.setIsUpdateProgress(true);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            normalVolume = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    * 1.0 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } else {
            normalVolume = 0.5f;
        }
        currentVolume = normalVolume;
    }

    /**
     * Pauses the main player, passing uiOnly through, and always pauses the inset player fully.
     * The record player is paused only once it is prepared, and recordStarted is cleared so
     * syncRecord can start it again later.
     */
    private void pauseAllPlayback(boolean uiOnly) {
        if (editPlayer != null) {
            editPlayer.pause(uiOnly);
            if (captureEditPlayer != null) {
                captureEditPlayer.pause(false);
            }
            if (recordReady && recordPlayer != null) {
                recordPlayer.pause();
                recordStarted = false;
            }
        }
    }

    /**
     * The three helpers act only on a prepared inset clip, and differ in whether the inset is left
     * shown or hidden afterwards.
     */
    private void resumeCaptureIfNeeded() {
        if (captureReady && captureEditPlayer != null) {
            captureEditPlayer.start();
            showCapturePlayer();
        }
    }

    private void pauseCaptureIfNeeded() {
        if (captureReady && captureEditPlayer != null) {
            captureEditPlayer.pause(false);
            showCapturePlayer();
        }
    }

    private void pauseCaptureAndHide() {
        if (captureReady && captureEditPlayer != null) {
            captureEditPlayer.pause(false);
            hideCapturePlayer();
        }
    }

    private void setupCapturePlayer() {
        captureEditPlayer.setPreparedListener(captureReadyListener);
        captureEditPlayer.setCompletionListener(captureCompletionListener);
    }

    /**
     * The record player is created through PlayerFactory and gets its prepare and completion
     * listeners here; data sources are set later by syncRecord.
     */
    private void setupRecordPlayer() {
        recordPlayer = PlayerFactory.create(0);
        recordPlayer.init(this);
        recordPlayer.setOnPreparedListener(recordPreparedListener);
        recordPlayer.setOnCompletionListener(recordCompletionListener);
    }

    private void setEditDataSource() {
        editPlayer.setDataSource(Uri.parse(videoPath));
    }

    /**
     * Pauses the edit preview and, on the first call, configures camera recording and then builds
     * the pad 300 ms later on the main thread. Success makes the camera view visible, starts the
     * preview, brings it above the other children and shows the switch-camera button.
     */
    private void startCameraPreview() {
        resumeEditPreview();
        if (!drawPadReady) {
            saveFilePath = ExportPathHelper.buildCapturePath(videoPath);
            drawPadCameraView.setRecordMic(true);
            drawPadCameraView.setCameraParam(true, null, true);
            // Encodes at the source video's pixel size, 1,000,000 bit/s and 25 fps, into the
            // capture path derived from the source video path.
            drawPadCameraView.setRealEncodeEnable(mediaInfo.vWidth, mediaInfo.vHeight, 1000 * 1000, 25, saveFilePath);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 画中画
                    boolean success = drawPadCameraView.setupDrawpad();
                    if (success) {
                        drawPadReady = true;
                        cameraLayer = drawPadCameraView.getCameraLayer();
                        drawPadCameraView.setVisibility(View.VISIBLE);
                        drawPadCameraView.startPreview();
                        rlEditArea.bringChildToFront(drawPadCameraView);
                        ivSwitchCamera.setVisibility(View.VISIBLE);
                    }
                }
            }, 300);
        }
    }

    /**
     * Stops playback, if the main player is running, before the camera preview is shown again.
     * Resuming the preview is skipped until the pad has been built.
     */
    private void resumeEditPreview() {
        if (editPlayer != null && editPlayer.isStarted()) {
            pauseAllPlayback(false);
            progressBar.setPlayBtnState(false);
        }
        if (drawPadReady) {
            drawPadCameraView.setVisibility(View.VISIBLE);
            drawPadCameraView.resumePreview();
            ivSwitchCamera.setVisibility(View.VISIBLE);
        }
    }

    private void pauseCameraPreview() {
        if (drawPadReady) {
            drawPadCameraView.setVisibility(View.GONE);
            drawPadCameraView.pausePreview();
        }
    }

    /**
     * Creates a type-3 element starting at the current playhead, adds a zero-width mask that grows
     * as playback advances, locks the bar, starts the camera segment, and plays the main video
     * with its volume ducked so the filmed clip lines up with it.
     */
    private void startCaptureSegment() {
        if (drawPadReady) {
            capturing = true;
            // 生成新的元素
            selectedElement = new EditElement();
            // Pre-increment, so the first element gets id 1 and each later element gets a new,
            // larger id.
            selectedElement.id = ++elementIdCounter;
            selectedElement.type = 3;
            selectedElement.originalStart = editPlayer.getCurrentPosition();
            selectedElement.start = selectedElement.originalStart;
            progressBar.addMaskByTime(selectedElement.id, 3, selectedElement.start, selectedElement.start);
            progressBar.setGrowingMask(true, selectedElement.id);
            progressBar.disablePlayLayout();
            progressBar.setCanDrag(false);

            // 开始拍摄片段
            drawPadCameraView.segmentStart();
            if (editPlayer != null) {
                duckVolume();
                editPlayer.start();
                progressBar.setPlayBtnState(true);
            }
        }
    }

    /**
     * Hides the camera, stops the segment to get its file path, pauses playback and reads the end
     * time, then stores the element as pending and unlocks the bar. finishCaptureSegment then
     * adjusts the times to the mask.
     */
    private void stopCaptureSegment() {
        if (drawPadReady) {
            drawPadCameraView.setVisibility(View.GONE);
            drawPadCameraView.pausePreview();
            ivSwitchCamera.setVisibility(View.GONE);
            // segmentStop returns the file of the clip just recorded; export and playback later
            // read it through element.path.
            selectedElement.path = drawPadCameraView.segmentStop();
            if (editPlayer != null) {
                pauseAllPlayback(false);
                progressBar.setPlayBtnState(false);
                // 获取结束时间
                selectedElement.originalEnd = editPlayer.getCurrentPosition();
                selectedElement.end = selectedElement.originalEnd;
            }
            pendingElements.put(selectedElement.id, selectedElement);
            progressBar.setGrowingMask(false, -1);
            progressBar.resetMask(selectedElement.id);
            progressBar.enablePlayLayout();
            progressBar.setCanDrag(true);
            finishCaptureSegment();
        }
    }

    /**
     * Replaces the recorded times with the span the bar's mask reports (indices 2 and 3), records
     * how far the mask's start moved past originalStart, and lists the id in captureIds in sorted
     * order.
     */
    private void finishCaptureSegment() {
        if (selectedElement != null) {
            // 拍摄结束使用实际开始和结束时间
            int[] maskSpan = progressBar.getMaskSpan(selectedElement.id);
            selectedElement.start = maskSpan[2];
            selectedElement.end = maskSpan[3];
            // start - originalStart is the offset into the clip file where the used part begins.
            // addRecordedAudio uses the same value as the audio's start time within the file.
            progressBar.setMaskUsedX(selectedElement.id, progressBar.timeToWidth(selectedElement.start - selectedElement.originalStart));
            progressBar.setMaskShowType(selectedElement.id, 2);
            // The id enters captureIds while the element is still pending, which is why the
            // lookups elsewhere fall back to pendingElements.
            captureIds.add(selectedElement.id);
            sortCaptureIds();
            if (editPlayer != null) {
                restoreVolume();
                Logger.debug("editPlayerVolumeUpCheck", "up03");
            }
            showStartTip(0);
            capturing = false;
        }
    }

    private void stopDrawPad() {
        if (drawPadCameraView != null && drawPadCameraView.isRunning()) {
            drawPadCameraView.stopDrawPad();
        }
    }

    /**
     * Replaces any previous recorder with a new one and pauses playback, preparing the next
     * recording segment.
     */
    private void createMicRecorder() {
        if (micRecorder != null) {
            micRecorder.release();
            micRecorder = null;
        }
        micRecorder = new MicRecorder(false);
        if (editPlayer != null) {
            pauseAllPlayback(false);
            progressBar.setPlayBtnState(false);
        }
    }

    /**
     * Mirrors startCaptureSegment for a type-4 microphone element. It does nothing unless
     * createMicRecorder has run first, which happens when the panel enters state 1.
     */
    private void startRecordSegment() {
        if (micRecorder != null) {
            recording = true;
            // 生成新的元素
            selectedElement = new EditElement();
            selectedElement.id = ++elementIdCounter;
            selectedElement.type = 4;
            selectedElement.originalStart = editPlayer.getCurrentPosition();
            selectedElement.start = selectedElement.originalStart;
            progressBar.addMaskByTime(selectedElement.id, 4, selectedElement.start, selectedElement.start);
            progressBar.setGrowingMask(true, selectedElement.id);
            progressBar.disablePlayLayout();
            progressBar.setCanDrag(false);

            // 开始录制
            micRecorder.start();

            if (editPlayer != null) {
                duckVolume();
                editPlayer.start();
                progressBar.setPlayBtnState(true);
            }
        }
    }

    /**
     * Unlike stopCaptureSegment, this restores the main volume itself. The end time is read after
     * pausing, then the recorder's output path is stored on the element.
     */
    private void stopRecordSegment() {
        if (micRecorder != null) {
            if (editPlayer != null) {
                pauseAllPlayback(false);
                restoreVolume();
                Logger.debug("editPlayerVolumeUpCheck", "up04");
                progressBar.setPlayBtnState(false);
                // 获取结束时间
                selectedElement.originalEnd = editPlayer.getCurrentPosition();
                selectedElement.end = selectedElement.originalEnd;
            }
            selectedElement.path = micRecorder.stop();
            pendingElements.put(selectedElement.id, selectedElement);
            progressBar.setGrowingMask(false, -1);
            progressBar.resetMask(selectedElement.id);
            progressBar.enablePlayLayout();
            progressBar.setCanDrag(true);
            finishRecordSegment();
        }
    }

    /**
     * Takes the final span from the mask and sorts the id into recordIds. It then releases the
     * recorder, so each further segment needs createMicRecorder again.
     */
    private void finishRecordSegment() {
        if (selectedElement != null) {
            // 录制结束使用实际开始和结束时间
            int[] maskSpan = progressBar.getMaskSpan(selectedElement.id);
            selectedElement.start = maskSpan[2];
            selectedElement.end = maskSpan[3];
            progressBar.setMaskUsedX(selectedElement.id, progressBar.timeToWidth(selectedElement.start - selectedElement.originalStart));
            progressBar.setMaskShowType(selectedElement.id, 2);
            recordIds.add(selectedElement.id);
            sortRecordIds();
            micRecorder.release();
            micRecorder = null;
            showStartTip(0);
            recording = false;
        }
    }

    private void releaseMicRecorder() {
        if (micRecorder != null) {
            micRecorder.release();
            micRecorder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * releaseResources may already have run from onBackPressed; it nulls each object it releases,
     * so this second call skips those objects.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
        releaseMicRecorder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 107 is the request code used when onPasterSelected opens AlbumActivity; the selected
        // photo path comes back in the "photo_path" extra.
        if (resultCode == RESULT_OK && requestCode == 107) {
            String localPath = data.getStringExtra("photo_path");
            if (!TextUtils.isEmpty(localPath)) {
                // Decodes a downsampled copy aimed at 300×300, then finishes the current sticker
                // before adding a new one.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(localPath, 300, 300);
                clearActiveSticker();
                addStickerFromBitmap(bitmap);
                // Resetting lastBitmapType to 0 makes the next paster selection create a new
                // sticker instead of replacing this one's bitmap.
                lastBitmapType = 0;
                stickerFragment.clearSelection();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releaseResources();
    }

    /**
     * Releases media info, all three players, the frame extractor and the camera pad, nulling each
     * field. The camera pad is only stopped if it is still running.
     */
    private void releaseResources() {
        if (mediaInfo != null) {
            mediaInfo.release();
            mediaInfo = null;
        }
        if (editPlayer != null) {
            editPlayer.destroy();
            editPlayer = null;
        }
        if (captureEditPlayer != null) {
            captureEditPlayer.destroy();
            captureEditPlayer = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
        if (frameExtractor != null) {
            frameExtractor.release();
            frameExtractor = null;
        }
        // Stops the preview, then recording, then the pad itself.
        if (drawPadCameraView != null) {
            if (drawPadCameraView.isRunning()) {
                drawPadCameraView.pausePreview();
                drawPadCameraView.pauseRecord();
                drawPadCameraView.stopDrawPad();
            }
            drawPadCameraView = null;
        }
    }

    /**
     * Overwrites any existing file of that name with a PNG. Errors are only printed, so a failed
     * write leaves no file behind for the bar to load.
     */
    private void saveFrameBitmap(String name, Bitmap bitmap) {
        File file = new File(frameDir, name);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets up the thumbnail strip. It names and creates a per-video cache folder, chooses a
     * thumbnail size, asks the extractor for one frame per 3 seconds of video, and wires the
     * extractor's callbacks into frameSubject before starting it.
     */
    private void extractFrames() {
        // 初始化预览界面使用的帧信息
        String fileNameNoSuffix = mediaInfo.fileName.substring(0, mediaInfo.fileName.lastIndexOf("."));
        frameNamePrefix = fileNameNoSuffix + "_frame_%04d.png";
        frameDir = getExternalCacheDir() + File.separator + "frame" + File.separator + fileNameNoSuffix;
        File dir = new File(frameDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Logger.debug(TAG, "mFrameNamePrefix = " + frameNamePrefix);

        // 每3秒一帧提取预览帧信息
        int frameCount = (int) mediaInfo.vDuration / 3;
        // vDuration is in seconds here (updateExportProgress multiplies it by 1,000,000 to get
        // microseconds). For example, a 31.5 s video gives 10 frames.
        progressBar.setFrameCount(frameCount);
        frameExtractor = new ExtractVideoFrame(this, videoPath);
        int reqSize = DensityUtil.dp2px(40.0F);
        int width = mediaInfo.vWidth;
        int height = mediaInfo.vHeight;
        // Halves both sides until either one reaches the 40 dp size, and the last halving is then
        // undone. For example, 1920×1080 with a 120 px target goes 960×540, 480×270, 240×135,
        // 120×67 and stops, giving 240×135.
        while (true) {
            width /= 2;
            height /= 2;
            if (width <= reqSize || height <= reqSize) {
                break;
            }
        }
        frameExtractor.setBitmapWH(width * 2, height * 2);
        frameExtractor.setExtractSomeFrame(frameCount);
        final long startMillis = System.currentTimeMillis();
        frameExtractor.setOnExtractCompletedListener(new onExtractVideoFrameCompletedListener() {
            @Override
            public void onCompleted(ExtractVideoFrame v) {
                long endMillis = System.currentTimeMillis();
                Logger.debug(TAG, "frame extra coast : " + (endMillis - startMillis) + " ms");
                frameSubject.onComplete();
                // The release is delayed one second after completion and re-checks the field,
                // since releaseResources may already have freed it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (frameExtractor != null) {
                            frameExtractor.release();
                            frameExtractor = null;
                        }
                    }
                }, 1000);
            }
        });
        frameExtractor.setOnExtractProgressListener(new onExtractVideoFrameProgressListener() {

            int extractedCount = 0;

            @Override
            public void onExtractBitmap(Bitmap bitmap, long presentationTimeUs) {
                frameSubject.onNext(bitmap);
                extractedCount++;
            }
        });
        frameExtractor.setOnExtractVideoFrameErrorListener(new onExtractVideoFrameErrorListener() {

            @Override
            public void onError(ExtractVideoFrame v) {
                frameSubject.onError(new Throwable("ExtractVideoFrame fail"));
            }
        });
        // Bitmaps are saved on an io thread, then handed to the bar on the main thread. The
        // subscription is made before start() so the PublishSubject has a subscriber for the first
        // frame.
        frameSubject.observeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(frameConsumer)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(frameObserver);
        frameExtractor.start();
    }

    // 稍后在主线程创建各个编辑页面
    private void initFragments() {
        // The four panels are built 100 ms after onCreate, on the main thread. Their fields stay
        // null until then, and the click and permission paths rely on them existing.
        io.reactivex.Observable.timer(100L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Long>() {

            @Override
            public void accept(Long tick) throws Exception {
                textStickerFragment = new StyleFragment();
                stickerFragment = new StickerFragment();
                captureFragment = new CaptureVideoFragment();
                recordFragment = new RecordAudioFragment();
            }
        });
    }

    /**
     * Both the icon and the label of each sub-option open the same panel. "Next" starts the
     * export.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_nav_back:
                goBack();
                break;
            case R.id.tv_menu_video:
                openMenuVideo();
                break;
            case R.id.tv_menu_audio:
                openMenuAudio();
                break;
            case R.id.tv_sub_option_subtitle:
                openSubtitleMenu();
                break;
            case R.id.tv_sub_option_paster:
                openPasterMenu();
                break;
            case R.id.tv_next_step:
                goNext();
                break;
            case R.id.iv_sub_option_subtitle:
                openSubtitleMenu();
                break;
            case R.id.iv_sub_option_paster:
                openPasterMenu();
                break;
            case R.id.iv_switch_camera:
                switchCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Only switches when the camera layer exists and is currently previewing.
     */
    private void switchCamera() {
        if (cameraLayer != null && cameraLayer.isPreviewing()) {
            cameraLayer.changeCamera();
        }
    }

    private void goBack() {
        onBackPressed();
    }

    private void goNext() {
        startCompound();
    }

    /**
     * Runs on export progress while the popup exists and cancel has not been pressed. It shows the
     * percentage done and an estimate of the remaining seconds.
     */
    private void updateExportProgress(long currentUs) {
        if (exportPopup != null && exportRunning) {
            // 判断导出进度
            int percent = (int) (currentUs / (mediaInfo.vDuration * 1000000F) * 100);
            exportPercentText.setText(percent + "%");
            exportProgressBar.setProgress(percent);

            // 计算倒计时
            int countDown = (int) ((System.currentTimeMillis() - exportStartTime) * 1.0 / percent * (100 - percent) / 1000);
            // Keeping the minimum means the displayed countdown only decreases.
            if (exportCountDown == -1) {
                exportCountDown = countDown;
            } else {
                exportCountDown = Math.min(exportCountDown, countDown);
            }
            exportCountDownText.setText(String.format(Locale.US, getString(R.string.video_export_count_down_pattern), exportCountDown));

            // From 99 % on, the cancel button is hidden and its click is ignored.
            cancelEnabled = percent < 99;
            if (cancelEnabled) {
                exportCancelButton.setVisibility(View.VISIBLE);
            } else {
                exportCancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ducks the main volume while the position lies within any recorded or captured span (both
     * ends inclusive) and restores it once outside all spans. It acts only when the state changes.
     */
    private void updateVolumeForPosition(int position) {
        // 当前进度是否位于录制的语音中
        boolean audioMute = false;
        for (int id : recordIds) {
            EditElement editElement = stickerElements.get(id);
            if (position >= editElement.start && position <= editElement.end) {
                audioMute = true;
            }
            if (audioMute) {
                break;
            }
        }

        // 当前进度是否位于拍摄的片段中
        if (!audioMute) {
            for (int id : captureIds) {
                EditElement editElement = stickerElements.get(id);
                if (position >= editElement.start && position <= editElement.end) {
                    audioMute = true;
                }
                if (audioMute) {
                    break;
                }
            }
        }

        // 位于录制或者拍摄中，降低主音量
        if (audioMute && !volumeDucked) {
            duckVolume();
            volumeDucked = true;
        } else if (!audioMute && volumeDucked) {
            restoreVolume();
            Logger.debug("editPlayerVolumeUpCheck", "up05");
            volumeDucked = false;
        }
    }

    /**
     * Passes the export path and material id to the upload screen with false, then closes this
     * screen.
     */
    private void finishAndUpload() {
        UploadVideoActivity.start(this, outputPath, materialId, false);
        finish();
    }

    /**
     * Builds the export executor over the source video at the edit-area size and 1,000,000 bit/s,
     * and registers all listeners. Added audio and sticker bitmaps are gathered before the pad
     * starts, because the thread listener reads them during rendering.
     */
    private void startCompound() {
        outputPath = ExportPathHelper.buildExportPath(videoPath);
        Logger.debug("compoundVideo", "output file path : " + outputPath);
        Logger.debug("compoundVideo", MediaInfo.checkFile(videoPath));
        compoundExecute = new DrawPadVideoExecute(this, videoPath, videoWidth, videoHeight, 1000 * 1000,
                null, outputPath);
        compoundExecute.setUseMainVideoPts(true);
        compoundExecute.setDrawPadProgressListener(drawPadProgressListener);
        compoundExecute.setDrawPadThreadProgressListener(drawPadThreadProgressListener);
        compoundExecute.setAudioProgressListener(audioProgressListener);
        compoundExecute.setDrawPadCompletedListener(drawPadCompletedListener);
        compoundExecute.setDrawPadErrorListener(drawPadErrorListener);
        addRecordedAudio();
        collectStickerBitmaps();
        // Recording is held while the main video layer is scaled and the main audio volume is set,
        // then resumed, so the first frames are produced with those settings.
        compoundExecute.pauseRecord();
        if (compoundExecute.startDrawPad()) {
            // 原始视频自动占满容器
            mainVideoLayer = compoundExecute.getMainVideoLayer();
            // Scales the main video to fill the whole pad.
            mainVideoLayer.setScaledValue(mainVideoLayer.getPadWidth(), mainVideoLayer.getPadHeight());
            mainAudioSource = compoundExecute.getMainAudioSource();
            currentVolume = normalVolume;
            mainAudioSource.setVolume(currentVolume);

            compoundExecute.resumeRecord();

            if (editPlayer != null) {
                pauseAllPlayback(false);
                progressBar.setPlayBtnState(false);
            }
            showExportPopup();
        }
        // Set even if startDrawPad fails, in which case no popup appears and no progress is
        // reported.
        exportStartTime = System.currentTimeMillis();
    }

    /**
     * Snapshots each image and text sticker view as a bitmap. Elements that are neither type keep
     * their existing bitmap field.
     */
    private void collectStickerBitmaps() {
        for (int i = 0; i < stickerElements.size(); i++) {
            EditElement editElement = stickerElements.valueAt(i);
            if (editElement != null) {
                if (editElement.type == 2) {
                    editElement.bitmap = ((StickerView) editElement.view).captureBitmap();
                } else if (editElement.type == 1) {
                    editElement.bitmap = ((TextStickerView) editElement.view).captureBitmap();
                }
            }
        }
    }

    /**
     * Adds each confirmed recording, then each captured clip, as a sub-audio track, with times
     * converted from milliseconds to microseconds. Elements with no file path are skipped.
     */
    private void addRecordedAudio() {
        // 遍历语音列表
        if (compoundExecute != null) {
            for (int id : recordIds) {
                EditElement addAudio = stickerElements.get(id);
                if (addAudio.type == 4 && !TextUtils.isEmpty(addAudio.path)) {
                    // 转成微秒
                    long startPtsUs = addAudio.start * 1000;
                    // For originalStart 4000, start 4500 and end 7000: placement is 4,500,000 µs,
                    // the offset into the file is 500,000 µs, and the length is 2,500,000 µs. Each
                    // negative value is clamped to 0.
                    long startTimeUs = (addAudio.start - addAudio.originalStart) * 1000;
                    long endAudioUs = (addAudio.end - addAudio.start) * 1000;
                    if (startPtsUs < 0) {
                        startPtsUs = 0;
                    }
                    if (startTimeUs < 0) {
                        startTimeUs = 0;
                    }
                    if (endAudioUs < 0) {
                        endAudioUs = 0;
                    }
                    compoundExecute.addSubAudio(addAudio.path, startPtsUs, startTimeUs, endAudioUs);
                    Logger.debug("addRecordAudio", "id = " + addAudio.id);
                }
            }

            // Captured clips contribute their sound as sub-audio; their picture is added
            // separately as a video layer by the thread listener.
            for (int id : captureIds) {
                EditElement addAudio = stickerElements.get(id);
                if (addAudio.type == 3 && !TextUtils.isEmpty(addAudio.path)) {
                    // 转成微秒
                    long startPtsUs = addAudio.start * 1000;
                    long startTimeUs = (addAudio.start - addAudio.originalStart) * 1000;
                    long endAudioUs = (addAudio.end - addAudio.start) * 1000;
                    if (startPtsUs < 0) {
                        startPtsUs = 0;
                    }
                    if (startTimeUs < 0) {
                        startTimeUs = 0;
                    }
                    if (endAudioUs < 0) {
                        endAudioUs = 0;
                    }
                    compoundExecute.addSubAudio(addAudio.path, startPtsUs, startTimeUs, endAudioUs);
                    Logger.debug("addCaptureAudio", "id = " + addAudio.id);
                }
            }
        }
    }

    /**
     * Builds the full-screen progress popup once and reuses it. The cancel handler stops and frees
     * the executor; the dismiss handler resets the percentage, bar, countdown, button and
     * animation. Each call re-enables progress updates.
     */
    private void initExportPopup() {
        if (exportPopup == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.popup_video_export_out_progress, null);
            exportAnimation = (LottieAnimationView) popupView.findViewById(R.id.lav_animation);
            exportPercentText = (TextView) popupView.findViewById(R.id.tv_percent);
            exportProgressBar = (ProgressBar) popupView.findViewById(R.id.pb);
            exportCountDownText = (TextView) popupView.findViewById(R.id.tv_count_down);
            exportCancelButton = (ImageView) popupView.findViewById(R.id.iv_cancel);
            exportCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cancelEnabled) {
                        exportCancelButton.setVisibility(View.GONE);
                        exportCountDownText.setText(R.string.video_export_cancel_tip);
                        exportRunning = false;
                        // subscribeOn(main) runs the stop-and-release body on the main thread,
                        // while observeOn(io) delivers the results on an io thread. The popup
                        // dismiss is therefore posted back to the main thread through the handler.
                        io.reactivex.Observable.create(new ObservableOnSubscribe<Long>() {

                            @Override
                            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                                try {
                                    long timeStart = System.currentTimeMillis();
                                    compoundExecute.pauseRecord();
                                    compoundExecute.stopDrawPad();
                                    compoundExecute.releaseDrawPad();
                                    compoundExecute.release();
                                    compoundExecute = null;
                                    long timeEnd = System.currentTimeMillis();
                                    Logger.debug(TAG, "cancel compound video coast : " + (timeEnd - timeStart) + " ms");
                                    Logger.debug(TAG, "mediaInfo = " + MediaInfo.checkFile(videoPath));
                                    emitter.onNext(timeEnd - timeStart);
                                    emitter.onComplete();
                                } catch (Exception e) {
                                    emitter.onError(new Throwable(e.getMessage()));
                                }
                            }
                        }).observeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Long>() {

                                    @Override
                                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Long duration) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Logger.debug(TAG, "cancel compound video failed , e = " + e.getMessage());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                exportPopup.dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onComplete() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                exportPopup.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                }
            });

            // Sized to the whole screen and created with focusable false; touches are accepted
            // inside it but not passed outside.
            exportPopup = new PopupWindow(popupView, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight(), false);
            exportPopup.setTouchable(true);
            exportPopup.setOutsideTouchable(false);
            exportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Clears the percentage and countdown, zeroes the bar, shows cancel again and
                    // stops the animation, so the next export starts from a clean popup.
                    if (exportPercentText != null) {
                        exportPercentText.setText(null);
                    }
                    if (exportProgressBar != null) {
                        exportProgressBar.setProgress(0);
                    }
                    if (exportCountDownText != null) {
                        exportCountDownText.setText(null);
                    }
                    if (exportCancelButton != null) {
                        exportCancelButton.setVisibility(View.VISIBLE);
                    }
                    if (exportAnimation != null && exportAnimation.isAnimating()) {
                        exportAnimation.pauseAnimation();
                    }
                    cancelEnabled = true;
                }
            });
        } else {
            // On reuse, only the cancel button needs showing again; the dismiss handler has reset
            // the rest.
            exportCancelButton.setVisibility(View.VISIBLE);
        }
        exportRunning = true;
    }

    /**
     * Shows the popup only when it is not already showing. The countdown is reset to -1 so that
     * updateExportProgress takes the first estimate as is.
     */
    private void showExportPopup() {
        initExportPopup();
        if (exportPopup != null && !exportPopup.isShowing()) {
            if (exportAnimation != null && !exportAnimation.isAnimating()) {
                exportAnimation.playAnimation();
            }
            exportCountDown = -1;
            exportPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Playback is paused right away, while the panel itself opens from the permission callback
     * once access is granted.
     */
    private void openMenuVideo() {
        requestCameraPermission();
        if (editPlayer != null) {
            pauseAllPlayback(false);
            progressBar.setPlayBtnState(false);
        }
    }

    private void openMenuAudio() {
        // 请求录音权限
        requestRecordPermission();

        if (editPlayer != null) {
            pauseAllPlayback(false);
            progressBar.setPlayBtnState(false);
        }
    }

    /**
     * 请求相机权限
     */
    private void requestCameraPermission() {
        // Capture needs the microphone as well as the camera, since the pad records sound into
        // each clip.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionHelper.requestPermissions(this, REQUEST_CAMERA_PERMISSION, permissions, cameraPermissionCallback);
    }

    private void requestRecordPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        PermissionHelper.requestPermissions(this, REQUEST_RECORD_PERMISSION, permissions, recordPermissionCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Mode 1 and mode 2 set the capture or record hint text; any other mode only shows the tip
     * again with whatever text it last had.
     */
    private void showStartTip(int mode) {
        switch (mode) {
            case 1:
                startPointTip.setText(R.string.capture_start_point_tip);
                break;
            case 2:
                startPointTip.setText(R.string.record_start_point_tip);
                break;
            default:
                break;
        }
        startPointTip.setVisibility(View.VISIBLE);
    }

    private void hideStartTip() {
        startPointTip.setVisibility(View.GONE);
    }

    // -----《字幕》相关 ------------------------------------------------------------------------------------------

    private PopupWindow subtitlePopup;
    private EditText subtitleInput;

    /**
     * Builds the bottom text-input popup once. Focus shows or hides the keyboard, confirm copies
     * the input into the selected text sticker, and dismissing lets that sticker be edited again.
     */
    private void ensureSubtitleDialog() {
        if (subtitlePopup == null) {
            View subtitleView = LayoutInflater.from(this).inflate(R.layout.dialog_subtitle_edit, null);
            subtitleInput = (EditText) subtitleView.findViewById(R.id.et_input);
            subtitleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        KeyboardUtils.showSoftInput(VideoEditActivity.this);
                    } else {
                        KeyboardUtils.hideKeyboard(VideoEditActivity.this);
                    }
                }
            });
            subtitleView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is applied only when a type-1 element is selected; in any case the
                    // popup is dismissed.
                    if (selectedElement != null && selectedElement.type == 1) {
                        TextStickerView textStickerView = (TextStickerView) selectedElement.view;
                        textStickerView.setText(subtitleInput.getText().toString());
                        textStickerView.setCanEdit(true);
                    }
                    subtitlePopup.dismiss();
                }
            });
            // One row, 48 dp high, across the full screen width. Focusable with
            // INPUT_METHOD_NEEDED and ADJUST_RESIZE, so the keyboard opens with it and the window
            // resizes.
            subtitlePopup = new PopupWindow(subtitleView, ScreenUtil.getScreenWidth(), DensityUtil.dp2px(48.0F));
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Re-enables editing that textEditListener disabled while the popup was open.
                    if (selectedElement != null && selectedElement.type == 1) {
                        ((TextStickerView) selectedElement.view).setCanEdit(true);
                    }
                }
            });
            subtitlePopup.setFocusable(true);
            subtitlePopup.setTouchable(true);
            subtitlePopup.setOutsideTouchable(true);
            subtitlePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            subtitlePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * 字幕功能：打开字幕编辑页面并新建一个字幕
     */
    private void openSubtitleMenu() {
        // Opening the panel immediately creates a new text sticker with no bubble and locks the
        // image stickers, so the text being placed cannot be confused with them.
        replaceFragment(R.id.fl_operate_container, textStickerFragment);
        flOperateContainer.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.GONE);
        navLayout.setVisibility(View.GONE);
        ensureSubtitleDialog();
        addTextSticker(0, 0, null);
        setStickersSelectable(false);
        editMode = MODE_TEXT;
    }

    /**
     * Only confirmed stickers are affected; pending ones are not in stickerIds yet.
     */
    private void setStickersSelectable(boolean selectable) {
        for (int id : stickerIds) {
            EditElement element = stickerElements.get(id);
            if (element != null && element.type == 2) {
                StickerView sticker = (StickerView) element.view;
                sticker.setCanSelected(selectable);
            }
        }
    }

    private void setTextsSelectable(boolean selectable) {
        for (int id : textIds) {
            EditElement element = stickerElements.get(id);
            if (element != null && element.type == 1) {
                TextStickerView lastSticker = (TextStickerView) element.view;
                lastSticker.setCanSelected(selectable);
            }
        }
    }

    private void openPasterMenu() {
        replaceFragment(R.id.fl_operate_container, stickerFragment);
        flOperateContainer.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.GONE);
        navLayout.setVisibility(View.GONE);
        setTextsSelectable(false);
        editMode = MODE_STICKER;
    }

    /**
     * The view's tag holds the element id. Pending elements are checked first, then confirmed
     * ones; the paster panel opens, playback pauses, and the bar shows the element's span for
     * adjusting.
     */
    private void selectSticker(View v) {
        int id = (int) v.getTag();
        selectedElement = pendingElements.get(id);
        if (selectedElement == null) {
            selectedElement = stickerElements.get(id);
        }
        if (selectedElement != null) {
            openPasterMenu();
            pauseAllPlayback(false);
            progressBar.disablePlayControls();
            // The bar uses mask type 1 for image stickers and 2 for text, the reverse of the
            // element type numbers.
            progressBar.updateMaskVisibility(1, selectedElement.id);
            progressBar.setTimeSpanByTime(selectedElement.start, selectedElement.end);
            progressBar.showNormalState();
            setTextsSelectable(false);
        }
    }

    /**
     * INVISIBLE keeps each sticker view in the layout while hiding it. Both ends of the span are
     * inclusive.
     */
    private void updateStickerVisibility(int time) {
        //开启所有时间时间范围内的贴纸显示, 否则不显示
        for (int id : stickerIds) {
            EditElement element = stickerElements.get(id);
            if (element.start <= time && element.end >= time) {
                element.view.setVisibility(View.VISIBLE);
            } else {
                element.view.setVisibility(View.INVISIBLE);
            }
        }

        for (int id : textIds) {
            EditElement element = stickerElements.get(id);
            if (element.start <= time && element.end >= time) {
                element.view.setVisibility(View.VISIBLE);
            } else {
                element.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads, plays or pauses the inset clip to match curPos, and ends a running capture when it
     * reaches another segment or the end of the video.
     */
    private void syncCapture(int curPos) {
        if (captureIds.size() > 0) {
            // 定位要播放的视频片段，根据这个视频的起始位置，切换视频，并seek到需要播放的位置
            int tempId = captureReadyId;
            // captureIds is sorted by start, latest first. The loop stops at the first segment
            // that has already ended, so tempId becomes the segment containing curPos or the next
            // one ahead. For example, with segments A 1000–2000, B 5000–6000 and C 8000–9000,
            // curPos 3000 or 5500 selects B.
            for (int id : captureIds) {
                EditElement element = stickerElements.get(id);
                if (element == null) {
                    element = pendingElements.get(id);
                }
                if (curPos > element.end) {
                    break;
                }
                tempId = element.id;
            }
            // A different target or a finished clip causes a reload. Otherwise, once the clip is
            // prepared, only its playing state and visibility are kept in line with the main
            // player.
            if (captureReadyId != tempId || captureCompleted) {
                Logger.debug("updateCaptureVideo", "mCurReadyId = " + captureReadyId + " , selectedId = " + tempId + " , completion = " + captureCompleted);
                captureReady = false;
                captureCompleted = false;
                EditElement addAudio = stickerElements.get(tempId);
                if (addAudio == null) {
                    addAudio = pendingElements.get(tempId);
                }
                hideCapturePlayer();
                captureEditPlayer.reset();
                // A clip is loaded only if at least 500 ms of it remains past curPos. For example,
                // a segment ending at 6000 ms is loaded at 5400 ms but not at 5600 ms, where the
                // id becomes -1.
                if (addAudio.end > curPos + 500) {
                    captureEditPlayer.setDataSource(Uri.parse(addAudio.path));
                    captureReadyId = tempId;
                    Logger.debug("updateCaptureVideo", "setDataSource , end = " + addAudio.end + " , position = " + curPos);
                } else {
                    captureReadyId = -1;
                }
            } else if (captureReady) {
                // Inside the span (both ends inclusive) the main track is ducked and the clip
                // follows the main player's play or pause state. Outside it, the clip is paused,
                // hidden and the volume restored.
                EditElement addAudio = stickerElements.get(captureReadyId);
                if (addAudio == null) {
                    addAudio = pendingElements.get(captureReadyId);
                }
                if (addAudio.start <= curPos && addAudio.end >= curPos) {
                    duckVolume();
                    if (editPlayer.isPlaying()) {
                        captureEditPlayer.start();
                    } else {
                        captureEditPlayer.pause(false);
                    }
                    showCapturePlayer();
                } else {
                    captureEditPlayer.pause(false);
                    restoreVolume();
                    Logger.debug("editPlayerVolumeUpCheck", "up06");
                    hideCapturePlayer();
                }
            }
        }
        // Capture stops automatically when the playhead moves strictly inside another segment or
        // reaches the video's duration. The panel is then moved to its finished state.
        if (capturing) {
            if (curPos < editPlayer.getDuration()) {
                for (int i = 0; i < captureIds.size(); i++) {
                    int id = captureIds.get(i);
                    EditElement element = stickerElements.get(id);
                    if (element == null) {
                        element = pendingElements.get(id);
                    }
                    if (element != null) {
                        // 拍摄进入了已有片段，结束拍摄
                        if (curPos > element.start && curPos < element.end) {
                            stopCaptureSegment();
                            captureFragment.finishCapture();
                            break;
                        }
                    }
                }
            } else {
                stopCaptureSegment();
                captureFragment.finishCapture();
            }
        }
    }

    /**
     * Same selection logic as syncCapture, applied to recordIds and recordPlayer. A reload happens
     * only when the target id changes; a recording that has finished is not reloaded until the
     * target changes.
     */
    private void syncRecord(int curPos) {
        if (recordIds.size() > 0) {
            // 定位要播放的录音片段，根据这个录音的起始位置，切换录音，并seek到需要播放的位置
            int tempId = recordReadyId;
            for (int id : recordIds) {
                EditElement element = stickerElements.get(id);
                if (element == null) {
                    element = pendingElements.get(id);
                }
                if (curPos > element.end) {
                    break;
                }
                tempId = element.id;
            }
            if (recordReadyId != tempId) {
                Logger.debug("updateRecordAudio", "mCurReadyRecordId = " + recordReadyId + " , selectedId = " + tempId + " , completion = " + recordCompleted);
                recordReady = false;
                recordCompleted = false;
                EditElement addAudio = stickerElements.get(tempId);
                if (addAudio == null) {
                    addAudio = pendingElements.get(tempId);
                }
                recordPlayer.reset();
                // The same 500 ms rule as for captured clips. Preparing is asynchronous;
                // recordPreparedListener performs the seek and the start.
                if (addAudio.end > curPos + 500) {
                    try {
                        recordPlayer.setDataSource(this, Uri.parse(addAudio.path), null);
                        recordPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordReadyId = tempId;
                    Logger.debug("updateRecordAudio", "setDataSource , end = " + addAudio.end + " , position = " + curPos);
                } else {
                    recordReadyId = -1;
                }
            } else if (recordReady) {
                EditElement addAudio = stickerElements.get(recordReadyId);
                if (addAudio == null) {
                    addAudio = pendingElements.get(recordReadyId);
                }
                if (addAudio.start <= curPos && addAudio.end >= curPos) {
                    duckVolume();
                    // The player is started only once per entry into the span; recordStarted stops
                    // repeated start calls on each tick.
                    if (editPlayer.isPlaying()) {
                        if (!recordStarted) {
                            recordPlayer.start();
                            recordStarted = true;
                        }
                    } else {
                        recordPlayer.pause();
                        recordStarted = false;
                    }
                    Logger.debug("updateRecordAudio", "start");
                } else {
                    recordPlayer.pause();
                    recordStarted = false;
                    restoreVolume();
                    Logger.debug("editPlayerVolumeUpCheck", "up07");
                    Logger.debug("updateRecordAudio", "pause");
                }
            }
        }
        // Recording stops automatically on entering another recording or at the video's end, in
        // the same way as capture.
        if (recording) {
            if (curPos < editPlayer.getDuration()) {
                for (int i = 0; i < recordIds.size(); i++) {
                    int id = recordIds.get(i);
                    EditElement element = stickerElements.get(id);
                    if (element == null) {
                        element = pendingElements.get(id);
                    }
                    if (element != null) {
                        // 录音进入了已有片段，结束录音
                        if (curPos > element.start && curPos < element.end) {
                            stopRecordSegment();
                            recordFragment.finishRecording();
                            break;
                        }
                    }
                }
            } else {
                stopRecordSegment();
                recordFragment.finishRecording();
            }
        }
    }

    /**
     * Before ducking, the current system level is saved as normalVolume so that restoreVolume
     * brings back the level the user had. Only the edit player's volume changes.
     */
    private void duckVolume() {
        if (!volumeDucked) {
            normalVolume = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    * 1.0 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            currentVolume = VOLUME_SILENCE;
            editPlayer.setVolume(currentVolume, currentVolume);
            volumeDucked = true;
            Logger.debug("volume", "editPlayerVolumeDown , volume = " + currentVolume);
        }
    }

    /**
     * Restores the edit player to the last saved normal level. The call is skipped when the volume
     * is not ducked.
     */
    private void restoreVolume() {
        if (volumeDucked) {
            currentVolume = normalVolume;
            editPlayer.setVolume(currentVolume, currentVolume);
            volumeDucked = false;
            Logger.debug("volume", "editPlayerVolumeUp , volume = " + currentVolume);
        }
    }

    /**
     * Toggles the inset between pad size and 1×1 through its layout params. captureVisible makes
     * repeated calls cost nothing.
     */
    private void showCapturePlayer() {
        if (captureEditPlayer != null && !captureVisible) {
            ViewGroup.LayoutParams captureParams = captureEditPlayer.getLayoutParams();
            captureParams.width = padWidth;
            captureParams.height = padHeight;
            captureEditPlayer.setLayoutParams(captureParams);
            captureVisible = true;
            Logger.debug("updateCaptureVideo", "showCPlayer");
        }
    }

    private void hideCapturePlayer() {
        if (captureEditPlayer != null && captureVisible) {
            ViewGroup.LayoutParams captureParams = captureEditPlayer.getLayoutParams();
            captureParams.width = 1;
            captureParams.height = 1;
            captureEditPlayer.setLayoutParams(captureParams);
            captureVisible = false;
            Logger.debug("updateCaptureVideo", "hideCPlayer");
        }

    }

    /**
     * Adds a full-area image sticker for the bitmap and pauses playback. It shows a 3 s span
     * around the bar's position for adjusting and registers a new pending type-2 element tagged
     * with its id. A null bitmap is ignored.
     */
    private void addStickerFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            pauseAllPlayback(false);
            progressBar.disablePlayControls();

            StickerView sticker = new StickerView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            sticker.setLayoutParams(params);
            sticker.setBitImage(bitmap);
            sticker.setOnDeleteListener(stickerDeleteListener);
            sticker.setOnSelectedListener(stickerSelectListener);
            flViewLayer.addView(sticker);
            int curPos = progressBar.getPosition();
            int duration = progressBar.getDuration();
            // The span is centred on the playhead. For example, position 800 gives -700 to 2300,
            // moved to 0–3000. For 9500 in a 10,000 ms video it gives 8000–11,000, capped to
            // 8000–10,000.
            int start = curPos - 1500;
            int end = curPos + 1500;
            if (start < 0) {
                start = 0;
                end = 3000;
            }
            if (end > duration) {
                end = duration;
            }
            Logger.debug(TAG, "addSticker , start = " + start + " , end = " + end);
            progressBar.updateMaskVisibility(1, -1);
            progressBar.setTimeSpanByTime(start, end);
            progressBar.showNormalState();

            // The tag links the view back to this element for the select and delete callbacks.
            selectedElement = new EditElement();
            selectedElement.id = ++elementIdCounter;
            sticker.setTag(selectedElement.id);
            selectedElement.type = 2;
            selectedElement.view = sticker;
            pendingElements.put(selectedElement.id, selectedElement);
        }
    }

    // -----《新增贴纸》相关结束 -----> 后续集中在文字和字幕的实现上 ----------------------------------------------

    private void addTextSticker(int bubbleType, int bubbleId, String bubbleStickerName) {
        // Creates a full-area text sticker with the current colour and typeface, pauses playback,
        // and proposes a 3 s span around the edit player's position, clamped as in
        // addStickerFromBitmap. It then registers a pending type-1 element.
        pauseAllPlayback(false);
        progressBar.disablePlayControls();
        TextStickerView sticker = new TextStickerView(this);
        sticker.setTextColor(textColor);
        sticker.setTypeface(typeface);
        // Bubble type 1 uses a drawable resource id and type 2 a file in the bubble directory; any
        // other type leaves the sticker without a bubble.
        if (bubbleType == 1) {
            sticker.setBubble(bubbleId);
        } else if (bubbleType == 2) {
            sticker.setBubble(AppConstants.StoragePaths.bubbleDir + File.separator + bubbleStickerName);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        sticker.setLayoutParams(params);
        sticker.setOnDeleteListener(textDeleteListener);
        sticker.setOnSelectChangeListener(textSelectListener);
        sticker.setOnEditListener(textEditListener);
        flViewLayer.addView(sticker);

        int curPos = editPlayer.getCurrentPosition();
        int duration = editPlayer.getDuration();
        int start = curPos - 1500;
        int end = curPos + 1500;
        if (start < 0) {
            start = 0;
            end = 3000;
        }
        if (end > duration) {
            end = duration;
        }
        progressBar.updateMaskVisibility(2, -1);
        progressBar.setTimeSpanByTime(start, end);
        progressBar.showNormalState();

        selectedElement = new EditElement();
        selectedElement.id = ++elementIdCounter;
        sticker.setTag(selectedElement.id);
        selectedElement.type = 1;
        selectedElement.view = sticker;
        pendingElements.put(selectedElement.id, selectedElement);
    }

    /**
     * Opens the text panel for the tagged element, looked up first among pending then confirmed
     * elements, and shows its span on the bar, locking the image stickers meanwhile.
     */
    private void selectTextSticker(View v) {
        int id = (int) v.getTag();
        selectedElement = pendingElements.get(id);
        if (selectedElement == null) {
            selectedElement = stickerElements.get(id);
        }
        if (selectedElement != null) {
            replaceFragment(R.id.fl_operate_container, textStickerFragment);
            flOperateContainer.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.GONE);
            navLayout.setVisibility(View.GONE);
            pauseAllPlayback(false);
            progressBar.disablePlayControls();
            progressBar.updateMaskVisibility(2, selectedElement.id);
            progressBar.setTimeSpanByTime(selectedElement.start, selectedElement.end);
            progressBar.showNormalState();
            setStickersSelectable(false);
        }
    }

    // -----《添加字幕》相关结束 -----> 开始添加进度条回调 ----------------------------------------------------

    @Override
    public void onPlayClick(View parent, boolean playable) {
        // Play only starts the main player; the inset and recording players follow on the next
        // progress tick through syncCapture and syncRecord. Pause stops all three.
        if (editPlayer != null) {
            if (playable) {
                editPlayer.start();
            } else {
                pauseAllPlayback(false);
                captureEditPlayer.pause(false);
                if (recordPlayer != null && recordPlayer.isPlaying()) {
                    recordPlayer.pause();
                    recordStarted = false;
                }
            }
        }
    }

    /**
     * Stopping playback when a drag begins keeps the inset and recording players from running
     * while the position is moved.
     */
    @Override
    public void onDragStart() {
        if (editPlayer != null) {
            pauseAllPlayback(false);
            progressBar.setPlayBtnState(false);
        }
    }

    @Override
    public void onDragProgress(float percent) {
        if (editPlayer != null) {
            // The drag fraction maps to a time in the video. For example, 0.25 of 60,000 ms seeks
            // to 15,000 ms. The same syncs as a progress tick then run at once.
            int seekTo = (int) (editPlayer.getDuration() * percent);
            editPlayer.seekTo(seekTo);
            updateStickerVisibility(seekTo);
            syncCapture(seekTo);
            syncRecord(seekTo);
            updateCaptureButtonState(seekTo);
        }
    }

    /**
     * In capture or record mode, selects the pending or confirmed segment within 100 ms of the
     * position (bounds exclusive) and moves the panel to finished; with none, it resets the panel.
     * Pending elements are searched first, without filtering by type.
     */
    private void updateCaptureButtonState(int position) {
        boolean dragMask1 = false;
        Logger.debug("updateCaptureBtnState", "mCurEditType = " + editMode);
        if (editMode == MODE_CAPTURE) {
            for (int i = 0; i < pendingElements.size(); i++) {
                EditElement element = pendingElements.valueAt(i);
                if (position > (element.start - 100) && position < (element.end + 100)) {
                    dragMask1 = true;
                    selectedElement = element;
                    break;
                }
            }
            if (!dragMask1) {
                for (int i = 0; i < captureIds.size(); i++) {
                    int id = captureIds.get(i);
                    EditElement element = stickerElements.get(id);
                    if (element == null) {
                        element = pendingElements.get(id);
                    }
                    if (element != null) {
                        Logger.debug("updateCaptureBtnState", "pos = " + position + " , start = " + element.start + " , end = " + element.end);
                        if (position > (element.start - 100) && position < (element.end + 100)) {
                            dragMask1 = true;
                            selectedElement = element;
                            break;
                        }
                    }
                }
            }
            // finishCapture puts the panel in its state for an existing segment, allowing delete,
            // while reset returns it to state 0, ready for a new capture.
            if (dragMask1) {
                captureFragment.finishCapture();
            } else {
                captureFragment.reset();
            }
        } else if (editMode == MODE_RECORD) {
            boolean dragMask = false;
            for (int i = 0; i < pendingElements.size(); i++) {
                EditElement element = pendingElements.valueAt(i);
                if (position > (element.start - 100) && position < (element.end + 100)) {
                    dragMask = true;
                    selectedElement = element;
                    break;
                }
            }
            if (!dragMask) {
                for (int i = 0; i < recordIds.size(); i++) {
                    int id = recordIds.get(i);
                    EditElement element = stickerElements.get(id);
                    if (element == null) {
                        element = pendingElements.get(id);
                    }
                    if (element != null) {
                        Logger.debug("updateCaptureBtnState", "pos = " + position + " , start = " + element.start + " , end = " + element.end);
                        if (position > (element.start - 100) && position < (element.end + 100)) {
                            dragMask = true;
                            selectedElement = element;
                            break;
                        }
                    }
                }
            }
            if (dragMask) {
                recordFragment.finishRecording();
            } else {
                recordFragment.resetFlags();
                selectedElement = null;
            }
        }
    }

    /**
     * The last chosen typeface and colour are applied to every text sticker created afterwards.
     */
    private Typeface typeface;
    private int textColor = Color.WHITE;
    /** 每向队列中添加一个元素，都会自动增1 **/
    private int elementIdCounter;
    /**
     * Removes the view and forgets its element in every collection, clearing the current
     * selection.
     */
    private StickerView.DeleteListener stickerDeleteListener = new StickerView.DeleteListener() {

        @Override
        public void onDelete(View v) {
            flViewLayer.removeView(v);
            int id = (int) v.getTag();
            pendingElements.remove(id);
            stickerElements.remove(id);
            // Casting to Integer calls remove(Object), which removes the id value, rather than
            // remove(int), which would remove by index.
            stickerIds.remove((Integer) id);
            selectedElement = null;
            stickerFragment.clearSelection();
        }
    };
    /**
     * On select with a current selection, the old view is reset and the new element gets the bar's
     * span. On the first selection the paster panel opens. On deselect of the selected view, the
     * bar's span is saved into the element and its mask is updated.
     */
    private StickerView.SelectionListener stickerSelectListener = new StickerView.SelectionListener() {

        @Override
        public void onSelectionChanged(View newSelection, boolean selected) {
            if (selected) {
                if (selectedElement != null) {
                    // 状态复原
                    if (selectedElement.type == 2) {
                        ((StickerView) selectedElement.view).reset();
                    } else if (selectedElement.type == 1) {
                        ((TextStickerView) selectedElement.view).reset();
                    }
                    // 选中其他贴纸
                    int id = (int) newSelection.getTag();
                    selectedElement = pendingElements.get(id);
                    if (selectedElement == null) {
                        selectedElement = stickerElements.get(id);
                    }
                    // Maps the element type to the bar's mask type: image sticker 2 becomes mask
                    // 1, and text 1 becomes mask 2.
                    int type = -1;
                    if (selectedElement.type == 2) {
                        type = 1;
                    } else if (selectedElement.type == 1) {
                        type = 2;
                    }
                    if (type > 0) {
                        progressBar.updateMaskVisibility(type, selectedElement.id);
                        progressBar.setTimeSpanByTime(selectedElement.start, selectedElement.end);
                        progressBar.showNormalState();
                    }
                } else {
                    selectSticker(newSelection);
                }
            } else {
                // 未选中状态
                if (selectedElement != null && selectedElement.view == newSelection) {
                    // The span edited on the bar becomes the element's start and end. An existing
                    // mask is fitted to it, or a new type-1 mask is shown inside it.
                    int[] rangeArray = progressBar.getCurTimeSpan();
                    selectedElement.start = rangeArray[0];
                    selectedElement.end = rangeArray[1];
                    if (progressBar.hasMask(selectedElement.id)) {
                        progressBar.fitMaskToSpan(selectedElement.id);
                    } else {
                        progressBar.showMaskInSpan(selectedElement.id, 1);
                    }
                    progressBar.hideTimeSpan();
                    progressBar.updateMaskVisibility(1, -1);
                    selectedElement = null;
                }
                stickerFragment.clearSelection();
            }
        }
    };
    /**
     * Same cleanup as for image stickers, using textIds and resetting the bubble choices in the
     * text panel.
     */
    private TextStickerView.DeleteListener textDeleteListener = new TextStickerView.DeleteListener() {

        @Override
        public void onDelete(View v) {
            flViewLayer.removeView(v);
            int id = (int) v.getTag();
            pendingElements.remove(id);
            stickerElements.remove(id);
            textIds.remove((Integer) id);
            selectedElement = null;
            textStickerFragment.resetBubbles();
        }
    };
    /**
     * Mirrors stickerSelectListener for text stickers, opening the text panel on the first
     * selection and saving spans with mask type 2.
     */
    private TextStickerView.SelectChangeListener textSelectListener = new TextStickerView.SelectChangeListener() {

        @Override
        public void onSelectionChanged(View newSelection, boolean selected) {
            if (selected) {
                if (selectedElement != null) {
                    // 状态复原
                    if (selectedElement.type == 2) {
                        ((StickerView) selectedElement.view).reset();
                    } else if (selectedElement.type == 1) {
                        ((TextStickerView) selectedElement.view).reset();
                    }
                    // 选中其他贴纸
                    int id = (int) newSelection.getTag();
                    selectedElement = pendingElements.get(id);
                    if (selectedElement == null) {
                        selectedElement = stickerElements.get(id);
                    }
                    int type = -1;
                    if (selectedElement.type == 2) {
                        type = 1;
                    } else if (selectedElement.type == 1) {
                        type = 2;
                    }
                    if (type > 0) {
                        progressBar.updateMaskVisibility(type, selectedElement.id);
                        progressBar.setTimeSpanByTime(selectedElement.start, selectedElement.end);
                        progressBar.showNormalState();
                    }
                } else {
                    selectTextSticker(newSelection);
                }
            } else {
                // 未选中状态
                if (selectedElement != null && selectedElement.view == newSelection) {
                    int[] rangeArray = progressBar.getCurTimeSpan();
                    selectedElement.start = rangeArray[0];
                    selectedElement.end = rangeArray[1];
                    if (progressBar.hasMask(selectedElement.id)) {
                        progressBar.fitMaskToSpan(selectedElement.id);
                    } else {
                        progressBar.showMaskInSpan(selectedElement.id, 2);
                    }
                    progressBar.hideTimeSpan();
                    progressBar.updateMaskVisibility(2, -1);
                    selectedElement = null;
                }
                textStickerFragment.resetBubbles();
            }
        }
    };
    /**
     * Opens the input popup for the selected text sticker, pre-filled with its text, and blocks
     * editing on the sticker until the popup closes.
     */
    private TextStickerView.EditListener textEditListener = new TextStickerView.EditListener() {

        @Override
        public void onEdit(View v, String text) {
            if (selectedElement != null && selectedElement.type == 1) {
                // When the sticker still shows its placeholder string, the input starts empty
                // instead; otherwise the cursor is placed after the existing text.
                if (!"点击编辑".equals(text)) {
                    subtitleInput.setText(text);
                    subtitleInput.setSelection(text.length());
                } else {
                    subtitleInput.setText(null);
                }
                subtitlePopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
                subtitleInput.requestFocus();
                ((TextStickerView) selectedElement.view).setCanEdit(false);
            }
        }
    };

    /** 当前选中的元素 */
    private EditElement selectedElement;

    /**
     * stickerElements holds confirmed elements of every type by id; pendingElements holds those
     * added while the current panel is open. The id lists give per-type order: text and image ids
     * in confirmation order, capture and record ids sorted by start.
     */
    private SparseArray<EditElement> stickerElements = new SparseArray<>();
    private SparseArray<EditElement> pendingElements = new SparseArray<>();
    private List<Integer> stickerIds = new ArrayList<>();
    private List<Integer> textIds = new ArrayList<>();
    private List<Integer> captureIds = new ArrayList<>();
    private List<Integer> recordIds = new ArrayList<>();

    /**
     * One comparator, created on first use, serves both capture and record lists. It looks up each
     * id among confirmed and then pending elements.
     */
    private Comparator<Integer> idComparator;

    private void sortCaptureIds() {
        if (idComparator == null) {
            idComparator = new Comparator<Integer>() {

                @Override
                public int compare(Integer o1, Integer o2) {
                    EditElement element1 = stickerElements.get(o1);
                    if (element1 == null) {
                        element1 = pendingElements.get(o1);
                    }
                    EditElement element2 = stickerElements.get(o2);
                    if (element2 == null) {
                        element2 = pendingElements.get(o2);
                    }
                    // Subtracting o1 from o2 sorts by start in descending order, latest segment
                    // first, which the selection loops in syncCapture and syncRecord depend on.
                    return element2.start - element1.start;
                }
            };
        }
        Collections.sort(captureIds, idComparator);
    }

    private void sortRecordIds() {
        if (idComparator == null) {
            idComparator = new Comparator<Integer>() {

                @Override
                public int compare(Integer o1, Integer o2) {
                    EditElement element1 = stickerElements.get(o1);
                    if (element1 == null) {
                        element1 = pendingElements.get(o1);
                    }
                    EditElement element2 = stickerElements.get(o2);
                    if (element2 == null) {
                        element2 = pendingElements.get(o2);
                    }
                    return element2.start - element1.start;
                }
            };
        }
        Collections.sort(recordIds, idComparator);
    }

    // -----《文字》相关 ------------------------------------------------------------------------------------------

    private CommonDialog cancelStickerDialog;
    private CommonDialog cancelCaptureDialog;
    private CommonDialog cancelRecordDialog;

    /**
     * Builds, once, the dialog that discards pending stickers or texts: it removes their views and
     * masks, unlocks the other sticker kind based on the first pending element's type, clears
     * pending elements and resumes playback. The caller shows it.
     */
    private void confirmCancelSticker() {
        if (cancelStickerDialog == null) {
            cancelStickerDialog = CommonDialog.create(this)
                    .setMessage(R.string.dialog_msg_cancel_sticker)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flOperateContainer.setVisibility(View.GONE);
                            navLayout.setVisibility(View.VISIBLE);
                            editMenu.setVisibility(View.VISIBLE);
                            for (int i = 0; i < pendingElements.size(); i++) {
                                EditElement element = pendingElements.valueAt(i);
                                if (element != null) {
                                    flViewLayer.removeView(element.view);
                                    progressBar.removeMask(element.id);
                                }
                            }
                            // Only reached when pendingElements is non-empty, since the cancel
                            // handlers show this dialog only in that case.
                            int type = pendingElements.valueAt(0).type;
                            if (type == 1) {
                                setStickersSelectable(true);
                                textStickerFragment.resetBubbles();
                            } else if (type == 2) {
                                setTextsSelectable(true);
                                stickerFragment.clearSelection();
                            }
                            pendingElements.clear();
                            selectedElement = null;
                            editPlayer.start();
                            progressBar.enablePlayControls();
                            progressBar.setPlayBtnState(true);
                            progressBar.hideTimeSpan();
                            progressBar.hideAllMasks();
                        }
                    });
        }
    }

    /**
     * Cancel from the text panel closes it directly when nothing is pending; otherwise it asks
     * before discarding the new elements.
     */
    @Override
    public void onCancelRequested() {
        editMode = MODE_NONE;
        if (pendingElements.size() <= 0) {
            flOperateContainer.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.VISIBLE);
            stickerFragment.clearSelection();
            setStickersSelectable(true);
        } else {
            confirmCancelSticker();
            cancelStickerDialog.show();
        }
    }

    /**
     * Confirm from the text panel saves the selected sticker's span from the bar, hides all bar
     * overlays, moves pending elements into stickerElements and textIds, and resumes playback with
     * image stickers selectable again.
     */
    @Override
    public void onEnsureRequested() {
        editMode = MODE_NONE;
        flOperateContainer.setVisibility(View.GONE);
        navLayout.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.VISIBLE);
        textStickerFragment.resetBubbles();
        // Expects a type-1 element here, since its view is cast to TextStickerView.
        if (selectedElement != null) {
            ((TextStickerView) selectedElement.view).reset();
            int[] rangeArray = progressBar.getCurTimeSpan();
            selectedElement.start = rangeArray[0];
            selectedElement.end = rangeArray[1];
            if (progressBar.hasMask(selectedElement.id)) {
                progressBar.fitMaskToSpan(selectedElement.id);
            } else {
                progressBar.showMaskInSpan(selectedElement.id, 2);
            }
            selectedElement = null;
        }
        progressBar.hideTimeSpan();
        progressBar.hideAllMasks();
        // 修改元素的状态为确认
        for (int i = 0; i < pendingElements.size(); i++) {
            // Each pending element from the text panel is recorded as text by adding its id to
            // textIds.
            EditElement element = pendingElements.valueAt(i);
            if (element != null) {
                stickerElements.put(element.id, element);
                textIds.add(element.id);
            }
        }
        pendingElements.clear();
        editPlayer.start();
        progressBar.enablePlayControls();
        progressBar.setPlayBtnState(true);
        progressBar.hideTimeSpan();
        setStickersSelectable(true);
    }

    /**
     * Loads the font from the typeface directory; if loading fails, the sticker and later stickers
     * fall back to a null typeface.
     */
    @Override
    public void onTypefaceSelected(String typefaceName) {
        if (selectedElement != null && selectedElement.type == 1) {
            TextStickerView sticker = (TextStickerView) selectedElement.view;
            try {
                typeface = Typeface.createFromFile(new File(AppConstants.StoragePaths.typefaceDir, typefaceName));
            } catch (Exception e) {
                Logger.debug(TAG, "Typeface.createFromFile failed , err = " + e.getMessage());
                typeface = null;
            }
            sticker.setTypeface(typeface);
        }
    }

    /**
     * Colour changes apply only with a text sticker selected, and the colour is kept for later
     * stickers.
     */
    @Override
    public void onColorSelected(int color) {
        if (selectedElement != null && selectedElement.type == 1) {
            textColor = color;
            TextStickerView sticker = (TextStickerView) selectedElement.view;
            sticker.setTextColor(textColor);
        }
    }

    /**
     * With a text sticker selected, the bubble is replaced: 0 removes it, 1 uses a resource and 2
     * a file. With none selected, a new text sticker is created with that bubble.
     */
    @Override
    public void onBubbleSelected(int type, int drawableId, String stickerName) {
        if (selectedElement != null && selectedElement.type == 1) {
            TextStickerView sticker = (TextStickerView) selectedElement.view;
            switch (type) {
                case 0:
                    sticker.setBubble(null);
                    break;
                case 1:
                    sticker.setBubble(drawableId);
                    break;
                case 2:
                    sticker.setBubble(AppConstants.StoragePaths.bubbleDir + File.separator + stickerName);
                    break;
                default:
                    break;
            }
        } else {
            addTextSticker(type, drawableId, stickerName);
        }
    }

    // -----《贴纸》相关 ------------------------------------------------------------------------------------------

    @Override
    public void onCancelRequested2() {
        // Cancel from the paster panel; same flow as onCancelRequested, but it unlocks the text
        // stickers instead.
        editMode = MODE_NONE;
        if (pendingElements.size() <= 0) {
            flOperateContainer.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.VISIBLE);
            stickerFragment.clearSelection();
            setTextsSelectable(true);
        } else {
            confirmCancelSticker();
            cancelStickerDialog.show();
        }
    }

    /**
     * Confirm from the paster panel saves the active sticker's span, moves pending elements into
     * stickerElements and stickerIds, and resumes playback with text stickers selectable again.
     */
    @Override
    public void onEnsureRequested2() {
        editMode = MODE_NONE;
        flOperateContainer.setVisibility(View.GONE);
        navLayout.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.VISIBLE);
        stickerFragment.clearSelection();
        // Must run before pending elements are moved, so the active sticker's span from the bar is
        // stored in its element.
        clearActiveSticker();
        progressBar.hideTimeSpan();
        progressBar.hideAllMasks();
        // 修改元素的状态为确认
        for (int i = 0; i < pendingElements.size(); i++) {
            EditElement element = pendingElements.valueAt(i);
            if (element != null) {
                stickerElements.put(element.id, element);
                stickerIds.add(element.id);
            }
        }
        pendingElements.clear();
        editPlayer.start();
        progressBar.enablePlayControls();
        progressBar.setPlayBtnState(true);
        progressBar.hideTimeSpan();
        setTextsSelectable(true);
    }

    // -----《贴纸》相关结束 ----------------------------------------------------------------------------------

    private void clearActiveSticker() {
        // Finishes editing the selected image sticker: resets the view, stores the bar's span and
        // fits or shows its type-1 mask. Other types are left untouched.
        if (selectedElement != null && selectedElement.type == 2) {
            // 状态复原
            ((StickerView) selectedElement.view).reset();
            int[] rangeArray = progressBar.getCurTimeSpan();
            selectedElement.start = rangeArray[0];
            selectedElement.end = rangeArray[1];
            if (progressBar.hasMask(selectedElement.id)) {
                progressBar.fitMaskToSpan(selectedElement.id);
            } else {
                progressBar.showMaskInSpan(selectedElement.id, 1);
            }
            selectedElement = null;
        }
    }

    /**
     * Type of the last paster that produced a bitmap, with 0 for album photos. It decides between
     * adding a new sticker and replacing the selected one's bitmap.
     */
    private int lastBitmapType;

    /**
     * Type 1 decodes a resource, type 2 a file from the sticker directory, and type 0 opens the
     * album for a result. When a bitmap was obtained, it either starts a new sticker or replaces
     * the selected sticker's image.
     */
    @Override
    public void onPasterSelected(int type, int drawableId, String fileName) {
        Bitmap bitmap = null;
        if (type == 1 && drawableId > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        } else if (type == 2 && !TextUtils.isEmpty(fileName)) {
            bitmap = BitmapFactory.decodeFile(AppConstants.StoragePaths.stickerDir + File.separator + fileName);
        } else if (type == 0) {
            Intent intent = new Intent(this, AlbumActivity.class);
            // Passes uiOnly as true to the edit player's pause while the album is open.
            pauseAllPlayback(true);
            startActivityForResult(intent, 107);
        }
        if (bitmap != null) {
            // After an album photo, or at the start, a new sticker is created. Otherwise a
            // selected image sticker has its bitmap swapped, or a new sticker is added when none
            // is selected.
            if (lastBitmapType == 0) {
                clearActiveSticker();
                addStickerFromBitmap(bitmap);
            } else if (selectedElement != null && selectedElement.type == 2) {
                ((StickerView) selectedElement.view).replaceBitmap(bitmap);
            } else {
                addStickerFromBitmap(bitmap);
            }
            lastBitmapType = type;
        }
    }

    // -----《拍摄》相关 ------------------------------------------------------------------------------------------

    private void confirmCancelCapture() {
        // Builds, once, the dialog that discards the capture panel's new clips: it deletes their
        // files and masks, removes their ids from captureIds and clears pending elements before
        // resuming playback.
        if (cancelCaptureDialog == null) {
            cancelCaptureDialog = CommonDialog.create(this)
                    .setMessage(R.string.dialog_msg_cancel_capture)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flOperateContainer.setVisibility(View.GONE);
                            navLayout.setVisibility(View.VISIBLE);
                            editMenu.setVisibility(View.VISIBLE);
                            for (int i = 0; i < pendingElements.size(); i++) {
                                EditElement element = pendingElements.valueAt(i);
                                if (element != null) {
                                    // Clip files are deleted here because nothing else refers to
                                    // them once the elements are dropped.
                                    if (!TextUtils.isEmpty(element.path)) {
                                        FileUtils2.deleteFile(element.path);
                                    }
                                    progressBar.removeMask(element.id);
                                }
                            }
                            setTextsSelectable(true);
                            setStickersSelectable(true);
                            // Ids are removed while pendingElements still holds them; clearing
                            // comes after.
                            for (int i = 0; i < pendingElements.size(); i++) {
                                captureIds.remove((Integer) pendingElements.valueAt(i).id);
                            }
                            pendingElements.clear();
                            selectedElement = null;
                            editPlayer.start();
                            progressBar.enablePlayControls();
                            progressBar.setPlayBtnState(true);
                            progressBar.hideTimeSpan();
                            progressBar.hideAllMasks();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    /**
     * Same discard flow as confirmCancelCapture, applied to recordings and recordIds.
     */
    private void confirmCancelRecord() {
        if (cancelRecordDialog == null) {
            cancelRecordDialog = CommonDialog.create(this)
                    .setMessage(R.string.dialog_msg_cancel_record)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flOperateContainer.setVisibility(View.GONE);
                            navLayout.setVisibility(View.VISIBLE);
                            editMenu.setVisibility(View.VISIBLE);
                            for (int i = 0; i < pendingElements.size(); i++) {
                                EditElement element = pendingElements.valueAt(i);
                                if (element != null) {
                                    if (!TextUtils.isEmpty(element.path)) {
                                        FileUtils2.deleteFile(element.path);
                                    }
                                    progressBar.removeMask(element.id);
                                }
                            }
                            setTextsSelectable(true);
                            setStickersSelectable(true);
                            for (int i = 0; i < pendingElements.size(); i++) {
                                recordIds.remove((Integer) pendingElements.valueAt(i).id);
                            }
                            pendingElements.clear();
                            selectedElement = null;
                            editPlayer.start();
                            progressBar.enablePlayControls();
                            progressBar.setPlayBtnState(true);
                            progressBar.hideTimeSpan();
                            progressBar.hideAllMasks();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    /**
     * Cancel from the capture panel. State 1, preview only, hides the camera and resets the panel;
     * state 2, filming, stops the segment first. With no new clips the panel closes; otherwise the
     * discard dialog is shown.
     */
    @Override
    public void onCaptureCancel() {
        editMode = MODE_NONE;
        switch (captureFragment.getState()) {
            case 1:
                if (drawPadReady) {
                    pauseCameraPreview();
                }
                captureFragment.reset();
                break;
            case 2:
                stopCaptureSegment();
                break;
            default:
                break;
        }
        if (pendingElements.size() <= 0) {
            flOperateContainer.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.VISIBLE);
            editPlayer.start();
            progressBar.enablePlayControls();
            progressBar.setPlayBtnState(true);
            setStickersSelectable(false);
            setTextsSelectable(false);
        } else {
            confirmCancelCapture();
            cancelCaptureDialog.show();
        }

    }

    /**
     * Confirm from the capture panel stops any preview or segment in progress, then moves new
     * clips into stickerElements and resumes playback.
     */
    @Override
    public void onCaptureEnsure() {
        editMode = MODE_NONE;
        flOperateContainer.setVisibility(View.GONE);
        navLayout.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.VISIBLE);
        switch (captureFragment.getState()) {
            case 1:
                if (drawPadReady) {
                    pauseCameraPreview();
                }
                captureFragment.reset();
                break;
            case 2:
                stopCaptureSegment();
                break;
            default:
                break;
        }
        progressBar.hideTimeSpan();
        progressBar.hideAllMasks();
        // 修改元素的状态为确认
        for (int i = 0; i < pendingElements.size(); i++) {
            EditElement element = pendingElements.valueAt(i);
            if (element != null) {
                // Only stickerElements needs updating, because captureIds already received the id
                // in finishCaptureSegment.
                stickerElements.put(element.id, element);
            }
        }
        pendingElements.clear();
        editPlayer.start();
        progressBar.enablePlayControls();
        progressBar.setPlayBtnState(true);
        setStickersSelectable(false);
        setTextsSelectable(false);
    }

    /**
     * Maps capture panel states to actions: 0 shows the tip, 1 opens the camera, 2 starts a
     * segment, 3 stops it and 4 finalises it.
     */
    @Override
    public void onStateChanged2(int state) {
        switch (state) {
            case 0:
                showStartTip(0);
                break;
            case 1:
                startCameraPreview();
                hideStartTip();
                break;
            case 2:
                startCaptureSegment();
                break;
            case 3:
                stopCaptureSegment();
                break;
            case 4:
                finishCaptureSegment();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the selected clip from every collection and from the bar, stopping the segment first
     * if filming. It resets the panel and hides the inset if it is showing.
     */
    @Override
    public void onCaptureDelete() {
        if (selectedElement != null) {
            if (captureFragment.getState() == 2) {
                stopCaptureSegment();
            }
            stickerElements.remove(selectedElement.id);
            pendingElements.remove(selectedElement.id);
            progressBar.removeMask(selectedElement.id);
            captureIds.remove((Integer) selectedElement.id);
            selectedElement = null;
            captureFragment.reset();
            if (captureEditPlayer != null && captureVisible) {
                captureEditPlayer.pause(false);
                hideCapturePlayer();
            }
        }
    }

    // -----《添加声音》相关 ---------------------------------------------------------------------------------------

    @Override
    public void onRecordCancel() {
        // Cancel from the record panel. State 1 releases the prepared recorder; state 2 stops the
        // segment in progress. The panel then closes or asks before discarding, as for capture.
        editMode = MODE_NONE;
        switch (recordFragment.getState()) {
            case 1:
                releaseMicRecorder();
                recordFragment.resetFlags();
                break;
            case 2:
                stopRecordSegment();
                break;
            default:
                break;
        }
        if (pendingElements.size() <= 0) {
            flOperateContainer.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.VISIBLE);
            editPlayer.start();
            progressBar.enablePlayControls();
            progressBar.setPlayBtnState(true);
            setStickersSelectable(false);
            setTextsSelectable(false);
        } else {
            confirmCancelRecord();
            cancelRecordDialog.show();
        }

    }

    /**
     * Confirm from the record panel; recordIds already holds the new ids, so only stickerElements
     * is updated before playback resumes. The loop at the end only logs the confirmed elements.
     */
    @Override
    public void onRecordEnsure() {
        editMode = MODE_NONE;
        flOperateContainer.setVisibility(View.GONE);
        navLayout.setVisibility(View.VISIBLE);
        editMenu.setVisibility(View.VISIBLE);
        switch (recordFragment.getState()) {
            case 1:
                releaseMicRecorder();
                recordFragment.resetFlags();
                break;
            case 2:
                stopRecordSegment();
                break;
            default:
                break;
        }
        progressBar.hideTimeSpan();
        progressBar.hideAllMasks();
        // 修改元素的状态为确认
        for (int i = 0; i < pendingElements.size(); i++) {
            EditElement element = pendingElements.valueAt(i);
            if (element != null) {
                stickerElements.put(element.id, element);
            }
        }
        pendingElements.clear();
        editPlayer.start();
        progressBar.enablePlayControls();
        progressBar.setPlayBtnState(true);
        setStickersSelectable(false);
        setTextsSelectable(false);
        Logger.debug("EditElement", "element count = " + stickerElements.size() + " , add count = " + pendingElements.size());
        for (int i = 0; i < stickerElements.size(); i++) {
            EditElement element = stickerElements.valueAt(i);
            Logger.debug("EditElement", element);
        }
    }

    /**
     * Maps record panel states: 1 creates the recorder, 2 starts and 3 stops a segment, 4
     * finalises it, and 0 shows the tip.
     */
    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
                showStartTip(0);
                break;
            case 1:
                createMicRecorder();
                hideStartTip();
                break;
            case 2:
                startRecordSegment();
                break;
            case 3:
                stopRecordSegment();
                break;
            case 4:
                finishRecordSegment();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the selected recording, stopping the segment first if recording, and pauses the
     * record player if it is playing.
     */
    @Override
    public void onRecordDelete() {
        if (selectedElement != null) {
            if (recordFragment.getState() == 2) {
                stopRecordSegment();
            }
            stickerElements.remove(selectedElement.id);
            pendingElements.remove(selectedElement.id);
            progressBar.removeMask(selectedElement.id);
            recordIds.remove((Integer) selectedElement.id);
            selectedElement = null;
            recordFragment.resetFlags();
            if (recordPlayer != null && recordPlayer.isPlaying()) {
                recordPlayer.pause();
            }
        }
    }

    /**
     * recordReady is set when recordPlayer has prepared its source; recordStarted, recordCompleted
     * and recordPlaying follow the same roles as their capture counterparts.
     */
    private boolean recordReady;  // 语音文件是否已加载完毕
    private boolean recordStarted;
    private boolean recordCompleted;
    private boolean recordPlaying;
}
