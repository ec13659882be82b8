/*
 * Runs the reaction-recording screen: it fetches a material video, plays it beside a live camera
 * preview, and records the camera while the material plays. onCreate reads the intent extras,
 * sizes both the portrait and landscape layouts, asks the presenter for material details and binds
 * CompoundService. onDetailLoaded, or a URL passed in the extras, starts the download. The
 * download result stores the local file, reads its real size through MediaInfo and builds the
 * player. A start tap runs a three-second countdown, then starts the player and the camera
 * recording together. When playback completes, recording stops and the compound service merges the
 * capture with the material; on completion the upload screen opens. The flags downloaded,
 * recording, playerStarted, resumed and pendingExport carry this state between the lifecycle
 * callbacks and the listeners.
 */
package com.alnolia.xijing.reaction.view;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import b.a.a.a.a.cn_2;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.TimeFormatUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.download.DownloadManager;
import com.alnolia.xijing.download.callback.DownloadCallback;
import com.alnolia.xijing.edit.model.biz.ExportPathHelper;
import com.alnolia.xijing.reaction.presenter.ReactionPresenter;
import com.alnolia.xijing.reaction.presenter.ReactionPresenterImpl;
import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;
import com.alnolia.xijing.upload.view.UploadVideoActivity;
import com.alnolia.yiplayer.player.VideoPlayer;
import com.lansosdk.box.CameraLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;
import com.lansosdk.videoeditor.DrawPadCameraView;
import com.lansosdk.videoeditor.MediaInfo;

import java.util.concurrent.TimeUnit;

/**
 * 跟拍页面
 */
public class ReactionActivity extends KankanBaseStartupActivity implements View.OnClickListener, MaterialDetailListener {

    /**
     * Long side of the export resolution chosen in startCompound; portrait exports 720x1280 and
     * landscape exports 1280x720.
     */
    private static final int VIDEO_LONG_SIDE = 1280;

    private static final int VIDEO_SHORT_SIDE = 720;

    /**
     * Cleared while a countdown or recording is running and set again by cancelCountDown and
     * onStart; while it is false, toggleOrientation only shows a tip.
     */
    private boolean orientationSwitchable = true;

    /**
     * Screen sizes come from ScreenUtil in parseArguments; cameraWidth/cameraHeight are 40% of the
     * swapped screen sizes (set in findLandscapeViews); encode sizes are set in startCompound;
     * video sizes come from the extras and are later replaced by MediaInfo.
     */
    private int screenWidth, screenHeight, cameraWidth, cameraHeight, encodeWidth, encodeHeight, videoWidth, videoHeight;

    /**
     * Tracks which layout currently holds the player and camera views; only onConfigurationChanged
     * updates it, and the release methods read it to decide which container to remove views from.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Flipped on every camera switch and passed to setCameraParam, so a rebuilt camera view opens
     * the same side.
     */
    private boolean frontCamera = true;

    /**
     * downloaded gates player creation, orientation switching and recording; autoStart makes the
     * first rendered frame pause playback; resumed limits configuration handling and the upload
     * jump to the foreground; pendingExport defers the upload jump to onResume.
     */
    private boolean downloaded, playerInitialized, playerStarted, autoStart = true, resumed, recording,
            pendingExport;

    private ReactionPlayer player;

    /**
     * Default path, used until a successful download replaces it with the downloaded file; the
     * capture and export paths are also built from it.
     */
    private String sourcePath = "/sdcard/xijing/input02.mp4";

    private String videoUrl;

    /**
     * First built in startCompound, then overwritten by the path the compound service reports in
     * onComplete; passed to the upload screen.
     */
    private String outputPath;

    private String logTag = "ReactionActivity";

    private CircleProgressBar loadingProgress, exportProgress;

    private TextView loadingPercent, exportPercent;

    private LinearLayout downloadProgressLayout;

    private ImageView posterImage;

    private DrawPadCameraView cameraView;

    /**
     * Recreated on every initCamera and applied to the camera layer in startDrawPad while
     * filterEnabled is true.
     */
    private cn_2 beautyFilter;

    /**
     * Non-null only after setupDrawpad succeeds and until stopDrawPad; while it is null,
     * switchCamera and toggleBeautyFilter do nothing.
     */
    private CameraLayer cameraLayer;

    /**
     * Output file of the camera recording; rebuilt from sourcePath in initCamera and handed to the
     * compound service as the capture input.
     */
    private String tempPath;

    private boolean filterEnabled = true;

    private PopupWindow exportPopup;

    /**
     * Counts down from 3; the recording starts when a tick brings it to 0.
     */
    private int countDownSeconds = 3;

    /**
     * Subscription for the countdown ticks; non-null only while a countdown is pending.
     */
    private Disposable countDownDisposable;

    private FrameLayout playerContainerPortrait, cameraContainerPortrait, playerContainerLandscape,
            cameraContainerLandscape;

    private ConstraintLayout landscapeLayout, portraitLayout, rootLayout;

    private TextView recordTimePortrait, recordTimeLandscape;

    private TextView countDownPortrait, countDownLandscape;

    private ImageView playPortrait, playLandscape, giveUpPortrait, giveUpLandscape;

    private TextView changeOrientationPortrait, changeCameraPortrait, beautyFilterPortrait,
            changeOrientationLandscape, changeCameraLandscape, beautyFilterLandscape;

    private ImageView startReactionPortrait, startReactionLandscape;

    private ReactionPresenter presenter;

    /**
     * Set to -1 when the extra is missing; only a positive id triggers a presenter load, otherwise
     * the video_url extra is used.
     */
    private int materialId;

    private View videoAreaMask;

    private long drawPadTime;

    /**
     * Binder received on connection; it is null before the connection and after a disconnect, and
     * startCompound skips the call while it is null.
     */
    private CompoundService.CompoundBinder compoundService;

    private int compoundState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("onCreate");
        // Android requires requestWindowFeature before setContentView, so the window setup must
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reaction);
        // Must run before the find*Views calls, because those size the containers from the video
        // and screen dimensions it sets.
        parseArguments();
        findPortraitViews();
        findLandscapeViews();
        loadMaterialDetail();
        // BIND_AUTO_CREATE starts the service if needed; the binding is undone in onDestroy.
        Intent intent = new Intent(this, CompoundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates the presenter once, with this activity as the MaterialDetailListener; results come
     * back in onDetailLoaded or onLoadFailed. With no positive id, no request is made.
     */
    private void loadMaterialDetail() {
        if (presenter == null) {
            presenter = new ReactionPresenterImpl(this);
        }
        if (materialId > 0) {
            presenter.loadMaterial(materialId);
        }
    }

    /**
     * 解析参数
     */
    private void parseArguments() {
        // If there are no extras, the video sizes stay 0 and materialId stays 0, so no detail load
        // happens.
        Bundle bundle = getIntent().getExtras();
        screenWidth = ScreenUtil.getScreenWidth();
        screenHeight = ScreenUtil.getScreenHeight();
        if (bundle != null) {
            materialId = bundle.getInt("material_id", -1);
            // The URL extra is read only when there is no material id; otherwise the URL comes
            // from the loaded detail.
            if (materialId <= 0) {
                videoUrl = bundle.getString("video_url");
            }
            videoWidth = bundle.getInt("video_width", screenWidth);
            videoHeight = bundle.getInt("video_height", screenHeight);
            // The defaults apply only when a key is absent; an explicit 0 lands here. Example:
            // screen width 1080 gives 1080 / 16 * 9 = 607.5, truncated to 607, which is a 16:9
            // box.
            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = screenWidth;
                videoHeight = (int) (videoWidth / 16.0 * 9.0);
            }
            Logger.log("parseArgument",
                    "videoWidth = " + videoWidth + " , videoHeight = " + videoHeight);
        }
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // The callback is registered before the download starts, so progress and the result reach
        // downloadListener; an empty URL does nothing.
        if (!TextUtils.isEmpty(videoUrl)) {
            DownloadManager.getInstance().setCallback(downloadListener);
            DownloadManager.getInstance().download(videoUrl, materialId);
        }
    }

    /**
     * 停止下载
     */
    private void stopDownload() {
        // Acts only while a download may still be running; the callback is cleared first so a late
        // result cannot touch this activity.
        if (!downloaded && !TextUtils.isEmpty(videoUrl)) {
            DownloadManager.getInstance().clearCallback();
            DownloadManager.getInstance().cancel();
        }
    }

    /**
     * 查找纵屏的View
     */
    private void findPortraitViews() {
        // Also finds the shared loading progress, percent text, poster and download-progress views
        // used by both orientations.
        portraitLayout = (ConstraintLayout) findViewById(R.id.cl_portrait);
        playerContainerPortrait = (FrameLayout) findViewById(R.id.fl_player_container_portrait);
        cameraContainerPortrait = (FrameLayout) findViewById(R.id.fl_camera_container_portrait);
        playPortrait = (ImageView) findViewById(R.id.iv_play_portrait);
        giveUpPortrait = (ImageView) findViewById(R.id.iv_give_up_capture_portrait);
        changeOrientationPortrait = (TextView) findViewById(R.id.tv_change_orientation_portrait);
        changeCameraPortrait = (TextView) findViewById(R.id.tv_change_camera_portrait);
        beautyFilterPortrait = (TextView) findViewById(R.id.tv_beauty_filter_portrait);
        startReactionPortrait = (ImageView) findViewById(R.id.iv_start_reaction_portrait);
        recordTimePortrait = (TextView) findViewById(R.id.tv_record_time_portrait);
        countDownPortrait = (TextView) findViewById(R.id.tv_record_count_down_portrait);
        loadingProgress = (CircleProgressBar) findViewById(R.id.cpb_loading_progress);
        loadingPercent = (TextView) findViewById(R.id.tv_video_loading_percent);
        posterImage = (ImageView) findViewById(R.id.iv_material_poster);
        downloadProgressLayout = (LinearLayout) findViewById(R.id.ll_download_progress);
        adjustPortraitPlayerSize();
        beautyFilterPortrait.setSelected(filterEnabled);
        playPortrait.setOnClickListener(this);
        giveUpPortrait.setOnClickListener(this);
        changeOrientationPortrait.setOnClickListener(this);
        changeCameraPortrait.setOnClickListener(this);
        beautyFilterPortrait.setOnClickListener(this);
        startReactionPortrait.setOnClickListener(this);
    }

    /**
     * 调整纵屏视频显示区域的大小
     */
    private void adjustPortraitPlayerSize() {
        // Landscape or square video fills the screen width and keeps its aspect ratio; e.g. screen
        // width 1080 with a 1920x1080 video gives 1080 / 1920 * 1080 = 607 px of height.
        if (videoWidth >= videoHeight) {
            int playerWidth = screenWidth;
            int playerHeight = (int) (playerWidth * 1.0 / videoWidth * videoHeight);
            ViewGroup.LayoutParams params = playerContainerPortrait.getLayoutParams();
            params.width = playerWidth;
            params.height = playerHeight;
            playerContainerPortrait.setLayoutParams(params);
        } else {
            // Portrait video fits inside a box of 40% of each screen side; e.g. a 1080x1920 screen
            // gives a 432x768 box with ratio 0.5625.
            int containerWidth = (int) (screenWidth * 0.4);
            int containerHeight = (int) (screenHeight * 0.4);
            double videoRatio = videoWidth * 1.0 / videoHeight;
            double containerRatio = containerWidth * 1.0 / containerHeight;
            ViewGroup.LayoutParams params = playerContainerPortrait.getLayoutParams();
            // Exact double comparison; e.g. a 720x1280 video also has ratio 0.5625, so it takes
            // the whole 432x768 box.
            if (videoRatio == containerRatio) {
                params.width = containerWidth;
                params.height = containerHeight;
            } else if (videoRatio > containerRatio) {
                params.width = containerWidth;
                params.height = (int) (containerWidth * 1.0 / videoWidth * videoHeight);
            } else {
                params.height = containerHeight;
                params.width = (int) (containerHeight * 1.0 / videoHeight * videoWidth);
            }
            playerContainerPortrait.setLayoutParams(params);
        }
    }

    /**
     * 查找横屏的View
     */
    private void findLandscapeViews() {
        // Landscape sizing treats screenHeight as the width and screenWidth as the height. The
        // camera container is 40% of each; e.g. a 1080x1920 screen gives 768x432.
        rootLayout = (ConstraintLayout) findViewById(R.id.cl_root);
        landscapeLayout = (ConstraintLayout) findViewById(R.id.cl_landscape);
        playerContainerLandscape = (FrameLayout) findViewById(R.id.fl_player_container_landscape);
        cameraContainerLandscape = (FrameLayout) findViewById(R.id.fl_camera_container_landscape);
        playLandscape = (ImageView) findViewById(R.id.iv_play_landscape);
        giveUpLandscape = (ImageView) findViewById(R.id.iv_give_up_capture_landscape);
        changeOrientationLandscape = (TextView) findViewById(R.id.tv_change_orientation_landscape);
        changeCameraLandscape = (TextView) findViewById(R.id.tv_change_camera_landscape);
        beautyFilterLandscape = (TextView) findViewById(R.id.tv_beauty_filter_landscape);
        startReactionLandscape = (ImageView) findViewById(R.id.iv_start_reaction_landscape);
        recordTimeLandscape = (TextView) findViewById(R.id.tv_record_time_landscape);
        countDownLandscape = (TextView) findViewById(R.id.tv_record_count_down_landscape);
        videoAreaMask = findViewById(R.id.view_video_area_mask);
        cameraWidth = (int) (screenHeight * 0.4);
        cameraHeight = (int) (screenWidth * 0.4);
        ViewGroup.LayoutParams params = cameraContainerLandscape.getLayoutParams();
        params.width = cameraWidth;
        params.height = cameraHeight;
        cameraContainerLandscape.setLayoutParams(params);

        int boxWidth = screenHeight, boxHeight = screenWidth;
        // Strictly greater here, unlike the >= in portrait sizing, so a square video takes the
        // height-filling branch below. E.g. 1920x1080 in a 1920-wide box gets a height of 1080,
        // and the mask is 768 * 0.4 = 307 wide by 307 / 1920 * 1080 = 172 high.
        if (videoWidth > videoHeight) {
            int playerContainerHeight = (int) (boxWidth * 1.0 / videoWidth * videoHeight);
            ViewGroup.LayoutParams playerParams = playerContainerLandscape.getLayoutParams();
            playerParams.width = boxWidth;
            playerParams.height = playerContainerHeight;
            playerContainerLandscape.setLayoutParams(playerParams);

            int videoAreaWidth = (int) (cameraWidth * 0.4);
            int videoAreaHeight = (int) (videoAreaWidth * 1.0 / videoWidth * videoHeight);
            ViewGroup.LayoutParams maskParams = videoAreaMask.getLayoutParams();
            maskParams.width = videoAreaWidth;
            maskParams.height = videoAreaHeight;
            videoAreaMask.setLayoutParams(maskParams);
        } else {
            // The player fills the box height; e.g. box height 1080 and a 720x1280 video give a
            // width of 1080 / 1280 * 720 = 607.
            int playerContainerWidth = (int) (boxHeight * 1.0 / videoHeight * videoWidth);
            ViewGroup.LayoutParams playerParams = playerContainerLandscape.getLayoutParams();
            playerParams.width = playerContainerWidth;
            playerParams.height = boxHeight;
            playerContainerLandscape.setLayoutParams(playerParams);

            // The mask height starts at 40% of the camera width, e.g. 307; since 307 <= 432, the
            // width is 307 / 1280 * 720 = 172. The else branch applies only when cameraWidth * 0.4
            // exceeds cameraHeight.
            int videoAreaHeight = (int) (cameraWidth * 0.4);
            int videoAreaWidth;
            if (videoAreaHeight <= cameraHeight) {
                videoAreaWidth = (int) (videoAreaHeight * 1.0 / videoHeight * videoWidth);
            } else {
                videoAreaWidth = (int) (cameraHeight * 0.4);
                videoAreaHeight = (int) (videoAreaWidth * 1.0 / videoWidth * videoHeight);
            }
            ViewGroup.LayoutParams maskParams = videoAreaMask.getLayoutParams();
            maskParams.width = videoAreaWidth;
            maskParams.height = videoAreaHeight;
            videoAreaMask.setLayoutParams(maskParams);
        }
        // prepareMedia calls this method again; the views are looked up again and the same
        // listener is set once more.
        beautyFilterLandscape.setSelected(filterEnabled);
        playLandscape.setOnClickListener(this);
        giveUpLandscape.setOnClickListener(this);
        changeOrientationLandscape.setOnClickListener(this);
        changeCameraLandscape.setOnClickListener(this);
        beautyFilterLandscape.setOnClickListener(this);
        startReactionLandscape.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logEvent("onStart");
        // The player is built only for a downloaded file; otherwise the download is (re)started.
        // The camera view is rebuilt on every start because onStop released it.
        if (downloaded) {
            initPlayer();
        } else {
            startDownload();
        }
        initCamera();
        // Resets the start buttons, which a countdown leaves disabled and selected.
        if (startReactionPortrait != null) {
            startReactionPortrait.setEnabled(true);
            startReactionPortrait.setSelected(false);
        }
        if (startReactionLandscape != null) {
            startReactionLandscape.setEnabled(true);
            startReactionLandscape.setSelected(false);
        }
        // Only the button of the current layout is re-enabled; the other one keeps the state that
        // toggleOrientation gave it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            changeOrientationPortrait.setEnabled(true);
        } else {
            changeOrientationLandscape.setEnabled(true);
        }
        orientationSwitchable = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        logEvent("onResume");
        // An export that finished while the activity was in the background is handed over here;
        // goUpload finishes the activity.
        if (pendingExport) {
            goUpload();
            pendingExport = false;
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logEvent("onPause");
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        logEvent("onStop");
        // Leaving the foreground tears down the player, camera, countdown and any running
        // download; releaseCamera also stops a drawpad that is recording.
        releaseResources();
    }

    /**
     * Shared by onStop, giveUp and goUpload. Each step checks its own state, so the later onStop
     * that follows finish() finds the player and camera already null.
     */
    private void releaseResources() {
        releasePlayer();
        releaseCamera();
        cancelCountDown();
        stopDownload();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logEvent("onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logEvent("onDestroy");
        // The popup is dismissed here so no window outlives the activity. mediaInfo is released
        // only here, not in onStop, because initPlayer calls it again after a stop/start cycle.
        dismissExportPopup();
        releaseMedia();
        unbindService(serviceConnection);
    }

    /**
     * The null check and reset make repeated calls from giveUp, goUpload and onDestroy do nothing
     * after the first.
     */
    private void releaseMedia() {
        if (mediaInfo != null) {
            mediaInfo.release();
            mediaInfo = null;
        }
    }

    /**
     * The body is empty, so the lifecycle calls to it have no effect.
     */
    private void logEvent(String event) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logEvent("onConfigurationChanged");
        // Acts only while resumed; a change that arrives otherwise leaves the layouts and the
        // orientation field as they were.
        if (resumed) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                landscapeLayout.setVisibility(View.GONE);
                portraitLayout.setVisibility(View.VISIBLE);
                // Release runs before orientation is updated because releasePlayer/releaseCamera
                // pick their container from the field; updating it first would remove the views
                // from the wrong container. The init methods place the new views by the current
                // resource configuration.
                releasePlayer();
                releaseCamera();
                orientation = newConfig.orientation;
                initCamera();
                initPlayer();
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitLayout.setVisibility(View.GONE);
                landscapeLayout.setVisibility(View.VISIBLE);
                releasePlayer();
                releaseCamera();
                orientation = newConfig.orientation;
                initCamera();
                initPlayer();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each action has a portrait and a landscape control, and both map to the same handler.
        switch (v.getId()) {
            case R.id.iv_play_portrait:
            case R.id.iv_play_landscape:
                togglePlay();
                break;

            case R.id.iv_give_up_capture_portrait:
            case R.id.iv_give_up_capture_landscape:
                giveUp();
                break;

            case R.id.tv_change_orientation_portrait:
            case R.id.tv_change_orientation_landscape:
                // Orientation switching and the start button both need the downloaded file;
                // otherwise a toast is shown.
                if (downloaded) {
                    toggleOrientation();
                } else {
                    ToastUtil.show(R.string.reaction_can_operate_after_download);
                }
                break;

            case R.id.tv_change_camera_portrait:
            case R.id.tv_change_camera_landscape:
                switchCamera();
                break;

            case R.id.tv_beauty_filter_portrait:
            case R.id.tv_beauty_filter_landscape:
                toggleBeautyFilter();
                break;

            case R.id.iv_start_reaction_portrait:
            case R.id.iv_start_reaction_landscape:
                boolean reactionEnable = downloaded;
                if (reactionEnable) {
                    startCountDown();
                } else {
                    ToastUtil.show(R.string.reaction_can_start_after_download);
                }
                break;

            default:
                break;
        }
    }

    private void togglePlay() {
        // playerStarted mirrors the last start or pause issued here, so each tap alternates
        // between them; with no player, the tap is ignored.
        if (player != null) {
            if (playerStarted) {
                player.pause(true);
                playerStarted = false;
            } else {
                player.start();
                playerStarted = true;
            }
        }
    }

    private void giveUp() {
        // Releases everything, including mediaInfo, before finish(); onStop and onDestroy still
        // run afterwards.
        releaseResources();
        releaseMedia();
        finish();
    }

    /**
     * 切换屏幕方向
     */
    private void toggleOrientation() {
        if (!orientationSwitchable) {
            ToastUtil.show(R.string.reaction_switch_orientation_tip);
        } else {
            // Reads the live configuration rather than the orientation field. It locks the
            // opposite orientation and disables the current layout's button;
            // onConfigurationChanged does the layout swap and rebuild once the new configuration
            // arrives.
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                changeOrientationPortrait.setEnabled(false);
                changeOrientationLandscape.setEnabled(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                changeOrientationLandscape.setEnabled(false);
                changeOrientationPortrait.setEnabled(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * 切换摄像头
     */
    private void switchCamera() {
        // Only works while a drawpad is running; frontCamera is flipped so the next initCamera
        // opens the same side.
        if (cameraLayer != null) {
            cameraLayer.changeCamera();
            frontCamera = !frontCamera;
        }
    }

    /**
     * 切换磨皮滤镜
     */
    private void toggleBeautyFilter() {
        if (cameraLayer != null && beautyFilter != null) {
            // Switching to null removes the filter. Both orientation buttons are updated so they
            // stay in sync whichever layout is shown later.
            if (filterEnabled) {
                cameraLayer.switchFilterTo(null);
                filterEnabled = false;
            } else {
                cameraLayer.switchFilterTo(beautyFilter);
                filterEnabled = true;
            }
            beautyFilterPortrait.setSelected(filterEnabled);
            beautyFilterLandscape.setSelected(filterEnabled);
        }
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        // Needs a running drawpad and no recording in progress. Starting the player and the camera
        // recording back to back keeps the capture aligned with the material playback.
        if (cameraView.isRunning() && !recording) {
            player.start();
            playerStarted = true;
            cameraView.startRecord();
            recording = true;
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // The previous countdown is cancelled first, because cancelCountDown hides the record-time
        // labels and re-enables orientation switching; the lines after it then show the label and
        // lock orientation again.
        cancelCountDown();
        countDownSeconds = 3;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            countDownPortrait.setText(String.valueOf(countDownSeconds));
            countDownPortrait.setVisibility(View.VISIBLE);
            startReactionPortrait.setEnabled(false);
            startReactionPortrait.setSelected(true);
            recordTimePortrait.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            countDownLandscape.setText(String.valueOf(countDownSeconds));
            countDownLandscape.setVisibility(View.VISIBLE);
            startReactionLandscape.setEnabled(false);
            startReactionLandscape.setSelected(true);
            recordTimeLandscape.setVisibility(View.VISIBLE);
        }
        orientationSwitchable = false;
        // interval emits its first tick after one second and ticks are observed on the main
        // thread, so the views can be changed here. Trace: 3 is shown, the ticks give 2, then 1,
        // then 0, and at 0 recording starts about three seconds after the tap.
        countDownDisposable = io.reactivex.Observable
                .interval(1L, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        countDownSeconds--;
                        if (countDownSeconds > 0) {
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                countDownPortrait.setText(String.valueOf(countDownSeconds));
                            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                countDownLandscape.setText(String.valueOf(countDownSeconds));
                            }
                        } else {
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                countDownPortrait.setVisibility(View.GONE);
                            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                countDownLandscape.setVisibility(View.GONE);
                            }
                            // Disposing inside the callback stops further ticks, and the null
                            // reference keeps cancelCountDown from disposing again.
                            // orientationSwitchable stays false while recording.
                            countDownDisposable.dispose();
                            countDownDisposable = null;
                            startRecording();
                        }
                    }
                });
    }

    /**
     * 取消录制倒计时
     */
    private void cancelCountDown() {
        // Also runs from onStop. Besides stopping pending ticks, it resets both record-time labels
        // to 00:00, hides them, and allows orientation switching again.
        if (countDownDisposable != null) {
            if (!countDownDisposable.isDisposed()) {
                countDownDisposable.dispose();
            }
            countDownDisposable = null;
        }
        if (recordTimePortrait != null) {
            recordTimePortrait.setText("00:00");
            recordTimePortrait.setVisibility(View.GONE);
        }
        if (recordTimeLandscape != null) {
            recordTimeLandscape.setText("00:00");
            recordTimeLandscape.setVisibility(View.GONE);
        }
        orientationSwitchable = true;
    }

    private void startCompound() {
        // Runs from the completion listener after a recording. The popup is shown at 1% before the
        // service call; progress and the result arrive through compoundListener.
        compoundState = 1;
        showExportPopup();
        outputPath = ExportPathHelper.buildExportPath(sourcePath);
        Logger.log("compoundVideo", "output file path : " + outputPath);

        Logger.log("compoundVideo", MediaInfo.checkFile(sourcePath));

        // The export size follows the layout: 720x1280 in portrait, otherwise 1280x720. The video
        // and screen sizes go to the service with the three paths.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            encodeWidth = VIDEO_SHORT_SIDE;
            encodeHeight = VIDEO_LONG_SIDE;
        } else {
            encodeWidth = VIDEO_LONG_SIDE;
            encodeHeight = VIDEO_SHORT_SIDE;
        }
        if (compoundService != null) {
            compoundService.startCompound(outputPath, tempPath, sourcePath, orientation, encodeWidth, encodeHeight, videoWidth, videoHeight, screenWidth, screenHeight);
        }
    }

    /**
     * Created by prepareMedia once the download succeeds; initPlayer calls prepare on it again
     * before setting the data source.
     */
    private MediaInfo mediaInfo;

    /**
     * 解析素材视频的分辨率
     */
    private void prepareMedia() {
        // The size fields are read even when prepare fails, after the toast. Both layouts are then
        // re-sized with the file's real dimensions in place of those from the extras.
        mediaInfo = new MediaInfo(sourcePath, false);
        if (!mediaInfo.prepare()) {
            ToastUtil.show("视频解析失败");
        }
        videoWidth = mediaInfo.vWidth;
        videoHeight = mediaInfo.vHeight;
        adjustPortraitPlayerSize();
        findLandscapeViews();

        Logger.log("checkVideo", MediaInfo.checkFile(sourcePath));
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        // The guard means the two callers, onStart and the download result, build at most one
        // player. autoStart is re-armed so the first rendered frame pauses playback.
        if (downloaded && !playerInitialized) {
            playerInitialized = true;
            autoStart = true;
            player = new ReactionPlayer(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            player.setLayoutParams(params);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait inserts the player at index 0, beneath the container's other children;
                // landscape appends it on top.
                playerContainerPortrait.addView(player, 0);
            } else {
                playerContainerLandscape.addView(player);
            }
            player.setPreparedListener(preparedListener);
            player.setInfoListener(infoListener);
            player.setErrorListener(errorListener);
            player.setCompletionListener(completionListener);
            player.setOnProgressUpdateListener(progressUpdateListener);
            player.setIsUpdateProgress(true);
            // The data source is set only when MediaInfo can read the file.
            if(mediaInfo.prepare()) {
                player.setDataSource(Uri.parse(sourcePath));
            }
            Logger.log(logTag, "initPlayer");
        }
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // The view is removed from the container named by the orientation field. The flags are
        // reset so initPlayer can build a new player and togglePlay starts from a paused state.
        if (player != null) {
            player.destroy();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerContainerPortrait.removeView(player);
            } else {
                playerContainerLandscape.removeView(player);
            }
            player = null;
            playerInitialized = false;
            playerStarted = false;
        }
    }

    /**
     * 初始化DrawPad容器
     */
    private void initCamera() {
        // A new DrawPadCameraView is created on every call and placed according to the current
        // resource configuration.
        cameraView = new DrawPadCameraView(this);
        int encodingWidth, encodingHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            cameraView.setLayoutParams(params);
            cameraContainerPortrait.addView(cameraView);
            encodingWidth = screenWidth;
            encodingHeight = screenHeight;
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenHeight, screenWidth);
            cameraView.setLayoutParams(params);
            cameraContainerLandscape.addView(cameraView);
            // Landscape scales a screen-sized view to 0.4 around its centre, which leaves a 0.3
            // margin on each side. E.g. width 1920 shows as 768 px spanning 576..1344, so
            // setX(-576) moves it to 0..768, filling the 768-wide container.
            cameraView.setScaleX(0.4f);
            cameraView.setScaleY(0.4f);
            cameraView.setX(-screenHeight * 0.3f);
            cameraView.setY(-screenWidth * 0.3f);
            encodingWidth = screenHeight;
            encodingHeight = screenWidth;
        }

        // The capture path is rebuilt on each init from the current sourcePath.
        tempPath = ExportPathHelper.buildCapturePath(sourcePath);

        beautyFilter = new cn_2();
        beautyFilter.a(0.3f);

        // The camera output is encoded into tempPath at the encoding size chosen above.
        cameraView.setRealEncodeEnable(encodingWidth, encodingHeight, 1048576, 25, tempPath);
        cameraView.setOnDrawPadProgressListener(progressListener);
        cameraView.setOnDrawPadThreadProgressListener(threadProgressListener);
        // frontCamera carries the selected side across rebuilds; the microphone is recorded too.
        cameraView.setCameraParam(frontCamera, null, true);
        cameraView.setRecordMic(true);
        // The drawpad can only be set up once the view is available, so startDrawPad runs from
        // this callback.
        cameraView.setOnViewAvailable(new DrawPadCameraView.onViewAvailable() {
            @Override
            public void viewAvailable(DrawPadCameraView v) {
                startDrawPad();
            }
        });
        cameraView.setOnDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad d, int what) {
                Log.e(logTag, "DrawPad容器线程运行出错!!!" + what);
            }
        });
    }

    private void startDrawPad() {
        // The camera layer exists only after a successful setup; the filter is applied before
        // preview starts. On failure only a log line is written and cameraLayer stays null.
        if (cameraView.setupDrawpad()) {
            cameraLayer = cameraView.getCameraLayer();
            if (filterEnabled && cameraLayer != null) {
                cameraLayer.switchFilterTo(beautyFilter);
            }
            cameraView.startPreview();
        } else {
            Log.i(logTag, "建立drawpad线程失败.");
        }
    }

    private void stopDrawPad() {
        // Used at playback completion to end the recording before compounding. The view stays
        // attached until releaseCamera; clearing cameraLayer makes the camera and filter buttons
        // do nothing.
        if (cameraView != null && cameraView.isRunning()) {
            cameraView.stopDrawPad();
            cameraLayer = null;
        }
    }

    /**
     * 释放DrawPad容器
     */
    private void releaseCamera() {
        if (cameraView != null) {
            if (cameraView.isRunning()) {
                cameraView.stopDrawPad();
            }
            // Listeners are detached before the view is removed. recording is reset so a fresh
            // camera view can start a new recording.
            cameraView.setOnDrawPadProgressListener(null);
            cameraView.setOnDrawPadThreadProgressListener(null);
            cameraView.setOnViewAvailable(null);
            cameraView.setOnDrawPadErrorListener(null);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                cameraContainerPortrait.removeView(cameraView);
            } else {
                cameraContainerLandscape.removeView(cameraView);
            }
            cameraView = null;
            recording = false;
        }
    }

    /**
     * 初始化合成进度弹出窗口
     */
    private void initExportPopup() {
        // Built once and reused. The popup is screen-sized, touchable and not closed by outside
        // touches, so it covers the screen while the export runs.
        if (exportPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_reaction_export_progress, null);
            exportProgress = (CircleProgressBar) contentView.findViewById(R.id.cpb_export_progress);
            exportPercent = (TextView) contentView.findViewById(R.id.tv_video_export_percent);
            exportPopup = new PopupWindow(contentView, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight(), false);
            exportPopup.setTouchable(true);
            exportPopup.setOutsideTouchable(false);
        }
    }

    /**
     * 显示合成进度
     */
    private void showExportPopup() {
        initExportPopup();
        // Every show restarts the display at 1%, whatever a previous export reached.
        exportProgress.setProgress(1);
        exportPercent.setText("1%");
        if (exportPopup != null && !exportPopup.isShowing()) {
            exportPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 关闭合成进度弹出窗口
     */
    private void dismissExportPopup() {
        // Called from onFail and onDestroy; a successful export leaves through goUpload, which
        // finishes the activity.
        if (exportPopup != null && exportPopup.isShowing()) {
            exportPopup.dismiss();
        }
    }

    /**
     * 跳转到上传页面
     */
    private void goUpload() {
        // Hands outputPath and materialId to the upload screen, then releases everything and
        // finishes.
        UploadVideoActivity.start(this, outputPath, materialId, false);
        releaseResources();
        releaseMedia();
        finish();
    }

    @Override
    public void onDetailLoaded(MaterialDetailEntity.Data data) {
        // null data is ignored. The URL from the detail starts the download, and the poster stays
        // visible until the player is prepared.
        if (data != null) {
            videoUrl = data.getMaterialUrl();
            startDownload();
            ImageLoader.getInstance().load((Object) this, data.poster, (Object) posterImage);
        }
    }

    @Override
    public void onLoadFailed() {
        // Only a toast is shown; nothing is retried.
        ToastUtil.show(R.string.reaction_download_material_fail);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered as soon as the binder arrives, so the service's progress,
            // completion and failure come back to this activity.
            compoundService = (CompoundService.CompoundBinder) service;
            compoundService.setListener(compoundListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            compoundService = null;
        }
    };

    private VideoPlayer.PreparedListener preparedListener = new VideoPlayer.PreparedListener() {
        @Override
        public void onPrepared(VideoPlayer mp) {
            // Hides the poster once the player is prepared, uncovering the video surface.
            posterImage.setVisibility(View.GONE);
        }
    };

    private VideoPlayer.InfoListener infoListener = new VideoPlayer.InfoListener() {
        @Override
        public boolean onInfo(VideoPlayer mp, int what, int extra) {
            switch (what) {
                // On the first rendered frame with autoStart set, playback is paused, so the frame
                // stays visible as a preview until play or recording starts.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (autoStart) {
                        player.pause(true);
                        autoStart = false;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private VideoPlayer.ErrorListener errorListener = new VideoPlayer.ErrorListener() {
        @Override
        public boolean onError(VideoPlayer mp, int what, int extra) {
            // Errors are not handled here; returning false reports them as unhandled.
            return false;
        }
    };

    private VideoPlayer.CompletionListener completionListener = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion(VideoPlayer mp) {
            // Resets the start button and stops progress updates. autoStart is re-armed for the
            // next player.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                startReactionPortrait.setSelected(false);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                startReactionLandscape.setSelected(false);
            }
            player.setIsUpdateProgress(false);
            autoStart = true;
            // Playback ending is what ends a recording: the drawpad is stopped first, so the
            // capture file is closed before compounding begins.
            if (recording) {
                stopDrawPad();
                startCompound();
            }
        }
    };

    /**
     * 录制进度监听器
     */
    private onDrawPadProgressListener progressListener = new onDrawPadProgressListener() {
        @Override
        public void onProgress(DrawPad d, long presentationTimeUs) {
        }
    };

    private onDrawPadThreadProgressListener threadProgressListener = new onDrawPadThreadProgressListener() {
        @Override
        public void onThreadProgress(DrawPad d, long presentationTimeUs) {
            if (!playerStarted) {
                drawPadTime = presentationTimeUs;
            }
        }
    };

    private ReactionPlayer.ProgressUpdateListener progressUpdateListener = new ReactionPlayer.ProgressUpdateListener() {
        @Override
        public void onProgressUpdate(int currentTime, int duration) {
            // currentTime is divided by 1000 before formatting, e.g. 65432 becomes 65 seconds;
            // only the current orientation's label is updated.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                recordTimePortrait.setText(TimeFormatUtil.formatSeconds(currentTime / 1000));
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                recordTimeLandscape.setText(TimeFormatUtil.formatSeconds(currentTime / 1000));
            }
        }
    };

    /**
     * 素材下载回调
     */
    private DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public void onProgress(int percent) {
            // The null checks cover progress that arrives before the views are found.
            if (loadingProgress != null) {
                loadingProgress.setProgress(percent);
            }
            if (loadingPercent != null) {
                loadingPercent.setText(percent + "%");
            }
        }

        @Override
        public void onResult(boolean success, String videoId, String filePath) {
            // Only success is handled. prepareMedia must run before initPlayer, because initPlayer
            // calls mediaInfo.prepare().
            if (success) {
                downloaded = true;
                sourcePath = filePath;
                downloadProgressLayout.setVisibility(View.GONE);
                prepareMedia();
                initPlayer();
            }
        }

        @Override
        public void onRemove(boolean success) {
        }
    };

    /**
     * 异步合成回调
     */
    private CompoundService.CompoundListener compoundListener = new CompoundService.CompoundListener() {
        @Override
        public void onProgress2(int percent) {
            // Updates only while the popup is showing; the two-argument setProgress is used only
            // on API 24 and later.
            if (exportPopup != null && exportPopup.isShowing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    exportProgress.setProgress(percent, true);
                } else {
                    exportProgress.setProgress(percent);
                }
                exportPercent.setText(percent + "%");
            }
        }

        @Override
        public void onComplete(String path) {
            // The service's path replaces the one built in startCompound. If the activity is not
            // resumed, the jump waits for onResume through pendingExport.
            outputPath = path;
            if (resumed) {
                goUpload();
            } else {
                pendingExport = true;
            }
        }

        @Override
        public void onFail() {
            // Closes the popup and shows a toast; the user stays on this screen.
            dismissExportPopup();
            ToastUtil.show("视频合成失败");
        }
    };
}
