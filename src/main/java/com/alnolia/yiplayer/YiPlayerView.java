/*
 * A FrameLayout that hosts the video surface, a buffering animation and a play button, and drives
 * playback of a PlayQueue through a VideoView. setUp or setUpSimple must run first, because
 * playCurrentVideo refuses to play until playerSetUp is true. After that, setPlayList or the play
 * button checks the network and plays the current item: playCurrentVideo picks a quality and calls
 * playUri, which starts the VideoView and opens a statistics session through
 * playbackControl.onShow. Player callbacks (prepared, info, completion, error, surface) then
 * update the buffering UI, audio focus and the statistics. The fields playbackPending,
 * savedPosition, pendingSeekPosition, pausedByUser and resumeOnSurface carry requests across the
 * gaps before the player is ready and across surface loss.
 */
package com.alnolia.yiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.airbnb.lottie.LottieAnimationView;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticEntity;
import com.alnolia.yiplayer.data.PlaybackControl;
import com.alnolia.yiplayer.data.PlayItem;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.player.PlayerStatistics;
import com.alnolia.yiplayer.player.VideoPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YiPlayerView extends FrameLayout {
    private static final String TAG = "YiPlayerView";

    /**
     * Delay passed to showController when the controls should hide on their own; the non-hiding
     * paths pass 0 instead.
     */
    private static final int HIDE_DELAY_MS = 3000;

    private VideoView videoView;
    private LottieAnimationView bufferingView;
    private ImageButton playButton;

    private MediaController mediaController;
    private Activity activity;
    private PlayQueue playList;
    private VideoView.SourceType videoConfig;
    private OnActionListener playbackStateListener;
    private BackListener backListener;
    private SeekListener seekListener;
    private MediaController.PlayMode playMode;
    private MediaController.PlayModeListener playModeListener;
    private FullscreenController uiHider;

    private NoNetworkListener noNetworkListener;
    private MobileCancelListener mobileCancelListener;

    /**
     * Gates the type-1 record sent in playbackControl.onShow; true by default.
     */
    private boolean needStatsVv = true;
    private String statFrom;
    private String statPageTag;
    /**
     * statSent and statStarted are both set only when onShow sends its record. onShow returns
     * early while statStarted is true, and onHide does nothing unless it is true. So with
     * needStatsVv false, or with no current video, no duration is ever reported.
     */
    private boolean statSent;
    private boolean statStarted;
    private long statStartTime;
    /**
     * Stall time summed from BUFFERING_START to BUFFERING_END and subtracted in getElapsedTime;
     * bufferingStartMs of 0 means no stall is open.
     */
    private int bufferingTotalMs;
    private long bufferingStartMs;

    /**
     * onHide reports the played duration when this is true, or when playback has reached the end.
     */
    private boolean shouldStat;
    private PlayStatisticsListener playStatisticsListener;

    /**
     * Set by onShow and cleared by onHide; info 1002 with extra 0 measures the first-buffer wait
     * from it, and only while it is positive.
     */
    private long loadingStartTime;

    private io.reactivex.disposables.Disposable loadingTimeoutSubscription;
    private static final String LOADING_TIMEOUT_EVENT = "loading_timeout_60s";
    private static final String VIDEO_START_SUCCESS_EVENT = "video_start_success";
    private static final int LOADING_TIMEOUT_SECONDS = 60;
    /**
     * Seconds counted by the loading timer; set to -1 once reportPlayResult cancels the timer,
     * which makes errorHandler fall back to the playback position.
     */
    private int loadingElapsedSeconds;

    /**
     * Position captured in surfaceDestroyed; surfaceCreated seeks back to it once and then zeroes
     * it.
     */
    private int savedPosition;
    /**
     * A seek asked for before the player could take it; playCurrentVideo uses it as the start
     * position and clears it.
     */
    private int pendingSeekPosition;

    /**
     * Whether a first play went through from setPlayList or the play button; afterwards a
     * play-button click calls restart instead of reloading the item.
     */
    private boolean started;
    /**
     * Set when pause() arrives before the player can pause; info 1002 applies the pause once
     * playback begins and then clears the flag.
     */
    private boolean pausedByUser;
    private boolean playerSetUp;
    /**
     * True from a start request until completion, error, reset, stopPlayback or releasePlayback;
     * surfaceCreated resumes playback only while it is true.
     */
    private boolean playbackPending;
    private boolean autoPlayNext;

    private boolean audioFocusGranted;
    /**
     * True when the surface was destroyed while the video was paused, so that surfaceCreated
     * pauses again after restarting; resume() clears it.
     */
    private boolean resumeOnSurface;

    private MediaController.DecoderType decodeMode;
    private GestureController playerCore;
    private MediaController.FlowPlayModeListener flowPlayModeListener;
    private VideoPlayer.PreparedListener preparedListener;
    private VideoPlayer.InfoListener infoListener;
    private VideoPlayer.PlaybackBufferingListener bufferingListener;
    private VideoPlayer.CompletionListener completionListener;
    private VideoPlayer.ErrorListener errorListener;

    /**
     * Every constructor goes through initViews, so the buffering animation runs from the moment
     * the view is created.
     */
    public YiPlayerView(Context context) {
        super(context);
        initViews();
    }

    public YiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public YiPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The setters below only store values that playbackControl and reportPlayResult read later.
     */
    public void setShouldStat(boolean shouldStat) {
        this.shouldStat = shouldStat;
    }

    public void setOnPlayStatisticsListener(PlayStatisticsListener l) {
        this.playStatisticsListener = l;
    }

    public void setStatFrom(String from) {
        this.statFrom = from;
    }

    public void setStatPageTag(String tag) {
        this.statPageTag = tag;
    }

    public void setNeedStaticsVv(boolean isNeedStaticsVv) {
        needStatsVv = isNeedStaticsVv;
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added by hand; the findViewById calls below
        // search this view's subtree, so the layout must contain these IDs.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_yi_player_view, this, false);
        addView(view);
        videoView = findViewById(R.id.video);
        bufferingView = findViewById(R.id.lav_buffering);
        playButton = findViewById(R.id.ib_play);
        playButton.setOnClickListener(playClickListener);
        // mediaController is still null here, so only the animation starts; the controller's play
        // button is not touched.
        showBuffering();
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    /**
     * Full setup: stores the configuration, builds the MediaController and the gesture handler,
     * then binds the player callbacks. createController must run before bindPlayerListeners,
     * because bindPlayerListeners hands mediaController to the VideoView. Call this before
     * setPlayList; otherwise playCurrentVideo only logs and returns.
     */
    public void setUp(Activity activity, VideoView.SourceType config, MediaController.PlayMode mode, OnActionListener stateListener, MediaController.PlayModeListener modeListener, MediaController.DecoderType decoder) {
        this.activity = activity;
        this.videoConfig = config;
        this.playMode = mode;
        this.playbackStateListener = stateListener;
        this.playModeListener = modeListener;
        this.decodeMode = decoder;

        playerSetUp = true;
        createController();
        bindPlayerListeners();
    }

    /**
     * Setup without building a controller: mediaController keeps whatever it held, null if setUp
     * never ran. Every controller call in this class is guarded by a null check, so playback works
     * without one.
     */
    public void setUpSimple(Activity activity, VideoView.SourceType config, OnActionListener stateListener, MediaController.DecoderType decoder) {
        this.activity = activity;
        this.videoConfig = config;
        this.playbackStateListener = stateListener;
        this.decodeMode = decoder;

        playerSetUp = true;
        bindPlayerListeners();
    }

    /**
     * The controller gets the VideoView as its player before any listeners are attached. The
     * GestureController receives this view and is installed as the controller's touch listener.
     * The flow-mode listener and the UI hider are applied here only if they were registered before
     * setup; setFlowPlayModeListener and setSystemUiHider cover registration after setup.
     */
    private void createController() {
        mediaController = new MediaController(getContext(), playbackControl, videoConfig);
        mediaController.setPlayMode(playMode);
        mediaController.setMediaPlayer(videoView);

        mediaController.setPlayModeListener(playModeListener);

        mediaController.setOnClickPannelListener(panelClickListener);

        playerCore = new GestureController(activity, mediaController, videoView, this);
        mediaController.setTouchListener(playerCore);

        mediaController.setPlayerStatistics(playerStatsListener);
        if (playMode == MediaController.PlayMode.FLOW && flowPlayModeListener != null) {
            mediaController.setFlowPlayModeListener(flowPlayModeListener);
        }

        if (uiHider != null) {
            mediaController.setUiHider(uiHider);
        }
    }

    public void enableOrientationSensor() {
        if (mediaController != null) {
            mediaController.enableOrientationSensor();
        }
    }

    public void disableOrientationSensor() {
        if (mediaController != null) {
            mediaController.disableOrientationSensor();
        }
    }

    public void suspendAutoRotate(MediaController.PlayMode playMode) {
        if (mediaController != null) {
            mediaController.suspendAutoRotate(playMode);
        }
    }

    public int getCurOrientation() {
        if (mediaController != null) {
            return mediaController.getCurOrientation();
        }
        // Without a controller there is no tracked orientation, so UNSPECIFIED is returned.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * All player callbacks go to this class's handlers first, which then forward to the listeners
     * stored by setPreparedListener and the other setters. Those setters can therefore be called
     * at any time, before or after setup.
     */
    private void bindPlayerListeners() {
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(preparedHandler);
        videoView.setOnInfoListener(infoHandler);
        videoView.setOnCompletionListener(completionHandler);
        videoView.setOnErrorListener(errorHandler);
        videoView.setSurfaceListener(surfaceCallback);
        videoView.setOnPlaybackBufferingListener(bufferingHandler);
    }

    /**
     * Starting playback needs an Activity for the network check. With one, the check ends in
     * exactly one of three callbacks: go ahead, or one of two refusals that show the play button
     * and notify mobileCancelListener or noNetworkListener. Without an Activity, setup has not
     * run, so only the play button is shown.
     */
    public void setPlayList(PlayQueue list) {
        this.playList = list;
        if (mediaController != null) {

            mediaController.setPlayList(playList);
            mediaController.setVideoTitle(playList.getTitle());
        }
        if (activity != null) {
            NetworkAlertManager.getInstance().checkNetworkWithFallback(activity, 0,
                    () -> {
                        // On the go-ahead path the loading timer starts right after the play
                        // request, so its tick count measures the time until onPrepared.
                        playCurrentVideo();
                        startLoadingTimeout();
                        started = true;
                    }, () -> {
                        playButton.setVisibility(View.VISIBLE);
                        hideBuffering();
                        started = false;
                        if (mobileCancelListener != null) {
                            mobileCancelListener.onCancel();
                        }
                    }, () -> {
                        playButton.setVisibility(View.VISIBLE);
                        hideBuffering();
                        started = false;
                        if (noNetworkListener != null) {
                            noNetworkListener.onNoNetwork();
                        }
                    });
        } else {
            playButton.setVisibility(View.VISIBLE);
            hideBuffering();
        }
    }

    public void setOnNoNetworkListener(NoNetworkListener listener) {
        this.noNetworkListener = listener;
    }

    public void setOnMobileCancelListener(MobileCancelListener listener) {
        this.mobileCancelListener = listener;
    }

    /**
     * Each tick, once a second, increments loadingElapsedSeconds, which preparedHandler reports as
     * the load time. The completion callback, after LOADING_TIMEOUT_SECONDS ticks, reports a
     * failed play of LOADING_TIMEOUT_SECONDS. Both paths clear loadingTimeoutSubscription so
     * reportPlayResult will not cancel it again.
     */
    private void startLoadingTimeout() {
        // The counter is zeroed before subscribing, so a count left from an earlier item does not
        // carry over.
        loadingElapsedSeconds = 0;
        loadingTimeoutSubscription = io.reactivex.Observable.interval(1, TimeUnit.SECONDS).take(LOADING_TIMEOUT_SECONDS)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        loadingElapsedSeconds++;
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        loadingTimeoutSubscription = null;
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // Reached only if 60 ticks pass without reportPlayResult disposing the
                        // subscription. reportEvent is true, so both the entity and the player
                        // event are sent. cancelTimeout is false because the subscription is
                        // already completing.
                        reportPlayResult(false, LOADING_TIMEOUT_EVENT, LOADING_TIMEOUT_SECONDS, true, false);
                        loadingTimeoutSubscription = null;
                    }
                });
    }

    /**
     * Records the result only when the current item has a positive video id, as a type-4 entity
     * with the target sub-id added only when the inner video id is positive. The event map is sent
     * only if reportEvent is true. The timer cancel below is separate from the id check and runs
     * even when nothing is recorded. Example: onPrepared after 7 ticks records success with
     * playLength 7, disposes the timer and sets loadingElapsedSeconds to -1.
     */
    private void reportPlayResult(boolean success, String explain, int playLength, boolean reportEvent, boolean cancelTimeout) {
        if (playList != null && playList.getCurrentItem() != null && playList.getCurrentItem().getVideoId() > 0) {
            KkStatisticEntity entity = new KkStatisticEntity()
                    .type(4)
                    .fromPage(statFrom)
                    .currentPage(statPageTag)
                    .targetId(playList.getCurrentItem().getVideoId())
                    .playSuccess(success)
                    .playExplain(explain)
                    .playLength(playLength);
            if (playList.getCurrentItem().getVideo().id > 0) {
                entity.targetSubid(playList.getCurrentItem().getVideo().id);
            }
            StatisticsManager.getInstance().recordEntity(entity, true);

            if (reportEvent) {
                Map<String, String> params = new StatisticsManager.ParamsBuilder()
                        .put("state", success ? "play_success" : "play_error")
                        .put("play_loading_time", "" + playLength)
                        .put("play_error_what", explain)
                        .put("movie_id", "" + playList.getCurrentItem().getVideoId())
                        .build();
                if (playList.getCurrentItem().getVideo().id > 0) {
                    params.put("sub_id", "" + playList.getCurrentItem().getVideo().id);
                }
                StatisticsManager.getInstance().trackEventMap("Player", params);
            }
        }
        if (cancelTimeout && loadingTimeoutSubscription != null && !loadingTimeoutSubscription.isDisposed()) {
            loadingTimeoutSubscription.dispose();
            loadingTimeoutSubscription = null;
            // -1 marks the timer as cancelled; errorHandler's greater-than-zero test then uses the
            // playback position instead.
            loadingElapsedSeconds = -1;
        }
    }

    /**
     * The animation is started only if it is not already running. The controller's own play button
     * is hidden while buffering so only one indicator shows.
     */
    private void showBuffering() {
        if (bufferingView != null) {
            if (!bufferingView.isAnimating()) {
                bufferingView.playAnimation();
            }
            if (mediaController != null) {
                mediaController.hidePlayButton();
            }
            bufferingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBuffering() {
        if (bufferingView != null) {
            // The animation is paused rather than cancelled so it can resume; only releasePlayback
            // cancels it.
            if (bufferingView.isAnimating()) {
                bufferingView.pauseAnimation();
            }
            bufferingView.setVisibility(View.GONE);
            if (mediaController != null) {
                mediaController.showPlayButton();
            }
        }
    }

    public void setMCVisibilityChangeListener(MediaController.VisibilityListener listener) {
        if (mediaController != null) {
            mediaController.setVisibilityChangeListener(listener);
        }
    }

    public PlayQueue getPlayList() {
        return playList;
    }

    /**
     * Sorts a copy in ascending order and scans from the top for the highest value not above
     * target; if every value is above target, the lowest is returned. Example: for {1, 2, 3},
     * target 2 gives 2 and target 0 gives 1. The collection must not be empty, since sorted.get(0)
     * would then throw.
     */
    private int findQualityAtOrBelow(Collection<Integer> qualities, int target) {
        List<Integer> sorted = new ArrayList<>(qualities);
        Collections.sort(sorted);
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Integer quality = sorted.get(i);
            if (target >= quality) {
                return quality;
            }
        }
        return sorted.get(0);
    }

    private void playCurrentVideo() {
        if (!playerSetUp) {
            Logger.debug(TAG, "PlayerView has not set up");
            return;
        }
        // The previous player is closed before a new URI is loaded, so switching items never
        // leaves two streams going.
        videoView.closePlayer();
        showBuffering();

        if (playList != null) {
            PlayItem item = playList.getCurrentItem();
            if (item != null) {
                // The saved quality preference is applied only when it is above the UNKNOWN code;
                // otherwise the item keeps its own level.
                int preferredCode = PreferenceHelper.getInstance().getInt("player_quality", VideoQuality.UNKNOWN.getCode());
                if (preferredCode > VideoQuality.UNKNOWN.getCode()) {
                    item.setLevel(findQualityAtOrBelow(item.getAvailableLevels(), preferredCode));
                }

                String uri = item.getPlayUrl();
                String title = item.getTitle();
                if (mediaController != null) {
                    mediaController.setVideoTitle(title);
                }
                // The deferred seek is consumed here and zeroed, so it applies to this item only.
                playUri(Uri.parse(uri), pendingSeekPosition);
                pendingSeekPosition = 0;
            }
        }
    }

    /**
     * Loads and starts the URI, marks playback pending, and seeks after start only for a positive
     * startPosition. onShow then opens the statistics session. A null URI shows a failure toast
     * and brings back the play button.
     */
    private void playUri(Uri uri, int startPosition) {
        if (uri != null) {
            requestAudioFocus();
            showBuffering();
            playButton.setVisibility(View.GONE);

            videoView.setVideoURI(uri, videoConfig);
            videoView.start();
            playbackPending = true;

            if (startPosition > 0) {
                videoView.seekTo(startPosition);
            }
            playbackControl.onShow();
        } else {
            ToastUtil.show("播放失败了，请重试！");
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public void setFlowPlayModeListener(MediaController.FlowPlayModeListener l) {
        if (mediaController != null) {
            mediaController.setFlowPlayModeListener(l);
        }
        this.flowPlayModeListener = l;
    }

    private void requestAudioFocus() {
        // audioFocusGranted prevents repeated requests while focus is held. It is cleared in
        // abandonAudioFocus.
        if (activity == null || audioFocusGranted) {
            return;
        }
        AudioManager audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // Transient gain on the music stream; the listener only logs, so a later focus loss does
        // not pause playback.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGranted = true;
            Logger.debug(TAG, "request audio focus success.");
        } else {
            Logger.warn(TAG, "request audio focus failed.");
        }
    }

    private void abandonAudioFocus() {
        if (activity == null || !audioFocusGranted) {
            return;
        }
        AudioManager audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        int result = audioManager.abandonAudioFocus(audioFocusListener);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.debug(TAG, "abandon audio focus success.");
        } else {
            Logger.debug(TAG, "abandon audio focus failed.");
        }
        // The flag is cleared even if the abandon call fails, so the next requestAudioFocus asks
        // again.
        audioFocusGranted = false;
    }

    public void setControlsAutoHide(boolean autoHide) {
        if (mediaController != null) {
            if (autoHide) {
                mediaController.showController(HIDE_DELAY_MS);
            } else {
                mediaController.showController(0);
            }
        }
    }

    public void hideController() {
        if (mediaController != null) {
            mediaController.hideController();
        }
    }

    /**
     * Clearing both flags stops a deferred pause from info 1002 or from surfaceCreated from
     * undoing this resume.
     */
    public void resume() {
        if (videoView != null) {
            videoView.start();
            pausedByUser = false;
            resumeOnSurface = false;
        }
    }

    /**
     * If the player can pause now, it pauses at once; otherwise the request is stored in
     * pausedByUser and applied by info 1002.
     */
    public void pause() {
        if (videoView != null) {
            if (videoView.isInPlaybackState() && videoView.canPause()) {
                videoView.pause();
                pausedByUser = false;
            } else {
                pausedByUser = true;
            }
        }
    }

    /**
     * reset, stopPlayback and releasePlayback all drop audio focus and clear the pending and saved
     * positions, so a later surfaceCreated does not resume. They differ in how they end the
     * player: close, suspend, or detach; only releasePlayback also ends the statistics session,
     * stops the orientation sensor and cancels the animation.
     */
    public void reset() {
        if (videoView != null) {
            videoView.closePlayer();
            abandonAudioFocus();
            playbackPending = false;
            savedPosition = 0;
            pendingSeekPosition = 0;
        }
    }

    /**
     * Replays the loaded media from position 0 on the existing player without reloading the URI;
     * the play button uses it once started is true.
     */
    public void restart() {
        if (videoView != null) {
            requestAudioFocus();
            showBuffering();
            playButton.setVisibility(View.GONE);

            videoView.seekTo(0);
            videoView.start();
            playbackPending = true;

            if (mediaController != null) {
                mediaController.startProgressUpdates();
            }
            playbackControl.onShow();
            pendingSeekPosition = 0;
        }
    }

    public void stopPlayback() {
        if (videoView != null) {
            videoView.suspendPlayer();
            abandonAudioFocus();
            playbackPending = false;
            savedPosition = 0;
            pendingSeekPosition = 0;
        }
    }

    public void releasePlayback() {
        if (videoView != null) {
            videoView.detachPlayer(true);
            playbackControl.onHide();
            abandonAudioFocus();
            if (mediaController != null) {
                mediaController.disableOrientationSensor();
            }
            if (bufferingView != null) {
                bufferingView.cancelAnimation();
            }
            playbackPending = false;
            savedPosition = 0;
            pendingSeekPosition = 0;
        }
    }

    /**
     * Applied at once when the player is in a playback state; otherwise kept for the next
     * playCurrentVideo. restart and the stop methods discard a kept value.
     */
    public void seekTo(int position) {
        if (videoView != null && videoView.isInPlaybackState()) {
            videoView.seekTo(position);
            pendingSeekPosition = 0;
        } else {
            pendingSeekPosition = position;
        }
    }

    public int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    public boolean isPrepared() {
        return videoView != null && videoView.isInPlaybackState();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public boolean canPause() {
        return videoView != null && videoView.canPause();
    }

    public boolean isCompleted() {
        return videoView != null && videoView.isPlaybackComplete();
    }

    public boolean isPaused() {
        return videoView != null && videoView.isPaused();
    }

    public boolean isBuffering() {
        // Buffering here is the player's stalled state, not the visibility of the buffering
        // animation.
        return videoView != null && videoView.isStalled();
    }
    /**
     * The hider is stored so a later createController can apply it, and applied now if a
     * controller already exists.
     */
    public void setSystemUiHider(FullscreenController uiHider) {
        this.uiHider = uiHider;
        if (mediaController != null) {
            mediaController.setUiHider(uiHider);
        }
    }

    /**
     * Steps forward past entries for which getNext returns null until it gets one or the queue
     * runs out. playCurrentVideo then plays whatever getCurrentItem returns. It returns false,
     * leaving playback untouched, when nothing is found.
     */
    private boolean playNext() {
        if (playList != null) {
            PlaybackControl item = null;
            while (item == null && playList.hasNext()) {
                item = playList.getNext();
            }
            if (item != null) {
                playCurrentVideo();
                return true;
            }
        }
        return false;
    }

    public long getCurrentVodTaskId() {
        return videoView == null ? -1 : videoView.getCurrentVodTaskId();
    }

    private boolean playPrevious() {
        if (playList != null) {
            PlaybackControl item = null;
            while (item == null && playList.hasPrevious()) {
                item = playList.getPrevious();
            }
            if (item != null) {
                playCurrentVideo();
                return true;
            }
        }
        return false;
    }

    /**
     * Plays only when jumpTo returns a non-null entry for the index; otherwise returns false
     * without touching the player.
     */
    private boolean playEpisodeAt(int index) {
        if (playList != null && playList.jumpTo(index) != null) {
            playCurrentVideo();
            return true;
        }
        return false;
    }

    public void setAutoPlayNextVideo(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
    }

    /**
     * Focus changes are only logged; playback does not react to them.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.debug(TAG, "onAudioFocusChange");
        }
    };

    /**
     * Without an Activity there is nothing to run the network check with, so a failure toast is
     * shown. After the check, the first click behaves like setPlayList's go-ahead path, including
     * the loading timer; later clicks call restart.
     */
    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activity == null) {
                ToastUtil.show("播放失败了，请重试！");
                return;
            }
            NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> {
                if (started) {
                    restart();
                } else {
                    playCurrentVideo();
                    startLoadingTimeout();
                    started = true;
                }
            });
        }
    };

    private MediaController.PanelListener panelClickListener = new MediaController.PanelListener() {
        @Override
        public void onBackRequested() {
            if (backListener != null) {
                backListener.onBack();
            } else {
                if (mediaController != null && mediaController.getPlayMode() == MediaController.PlayMode.LANDSCAPE) {
                    mediaController.applyPlayMode(MediaController.PlayMode.PORTRAIT);
                    mediaController.suspendAutoRotate(MediaController.PlayMode.PORTRAIT);
                } else if (activity != null) {
                    activity.finish();
                }
            }
        }

        @Override
        public void onShareRequested(MediaController.PlayMode mode) {

        }

        @Override
        public void onPreviousRequested() {
            if (activity != null) {
                // onHide closes the current statistics session before the item changes, so the
                // next onShow can send a fresh view record.
                playbackControl.onHide();
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> playNext());
            }
        }

        @Override
        public void onNextRequested() {
            if (activity != null) {
                playbackControl.onHide();
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> playPrevious());
            }
        }

        // Runs only with an Activity; the index is played after the network check allows it.
        @Override
        public void onEpisodeSelected(int index) {
            if (activity != null) {
                playbackControl.onHide();
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> playEpisodeAt(index));
            }
        }

        @Override
        public void onQualityUriChanged(Uri uri, int quality) {
            if (activity != null) {
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> playUri(uri, quality));
            }
        }

        @Override
        public void onPlayDataChanged(MediaController.DecoderType decoderType, Uri uri, int quality) {
            // The decoder choice is stored before the network check, so preparedHandler applies it
            // at the next prepare even if the check blocks this reload.
            decodeMode = decoderType;
            if (activity != null) {
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, () -> playUri(uri, quality));
            }
        }

        // The three seek callbacks are only forwarded; with no SeekListener they do nothing.
        @Override
        public void onSeekStarted() {
            if (seekListener != null) {
                seekListener.onSeekStart();
            }
        }

        @Override
        public void onSeekProgress(int value) {
            if (seekListener != null) {
                seekListener.onSeekTo(value);
            }
        }

        @Override
        public void onSeekTo(int offset) {
            if (seekListener != null) {
                seekListener.onSeekStep(offset);
            }
        }
    };

    /**
     * Decoder selection: HARD on supporting hardware turns the hardware decoder on, and any other
     * explicit choice turns it off. With no choice, the hardware decoder is used if it is
     * supported. The outer listener runs next, then success is reported with the timer's seconds
     * and the timer is cancelled.
     */
    private VideoPlayer.PreparedListener preparedHandler = new VideoPlayer.PreparedListener() {
        @Override
        public void onPrepared(VideoPlayer mediaPlayer) {
            if (decodeMode != null) {
                if (decodeMode == MediaController.DecoderType.HARD && mediaPlayer.isHardwareDecoderSupported()) {
                    mediaPlayer.enableHardwareDecoder(true);
                } else {
                    mediaPlayer.enableHardwareDecoder(false);
                }
            } else {
                mediaPlayer.enableHardwareDecoder(mediaPlayer.isHardwareDecoderSupported());
            }

            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
            reportPlayResult(true, VIDEO_START_SUCCESS_EVENT, loadingElapsedSeconds, true, true);
        }
    };

    public void setOnBackListener(BackListener listener) {
        this.backListener = listener;
    }

    public void setOnSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    /**
     * Buffering start and end track stall time. Example: start at 10,000 ms and end at 12,500 ms
     * adds 2,500 to bufferingTotalMs. Code 1000 is left unhandled, 1001 shows the play button, and
     * 1002 hides both indicators and applies a deferred pause. The outer listener's answer is used
     * only when this handler left the event unhandled.
     */
    private VideoPlayer.InfoListener infoHandler = new VideoPlayer.InfoListener() {
        @Override
        public boolean onInfo(VideoPlayer mediaPlayer, int what, int extra) {
            boolean handled = true;
            Logger.debug("MediaPlayer", "MediaPlayer onInfo , what = " + what + " , extra = " + extra);
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    bufferingStartMs = System.currentTimeMillis();
                    showBuffering();
                    playerStatsListener.onBuffering();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // The start time is checked because an END without a matching START must not
                    // add the whole clock value.
                    if (bufferingStartMs > 0) {
                        bufferingTotalMs += (System.currentTimeMillis() - bufferingStartMs);
                    }
                    bufferingStartMs = 0;
                    hideBuffering();
                    break;
                case 1000:
                    handled = false;
                    break;
                case 1001:
                    playButton.setVisibility(View.VISIBLE);
                    break;
                case 1002:
                    hideBuffering();
                    playButton.setVisibility(View.GONE);
                    switch (extra) {
                        // Extra 0: a deferred pause keeps the controls shown, otherwise they
                        // auto-hide; the first-buffer wait is also reported from loadingStartTime.
                        case 0:
                            if (pausedByUser) {
                                videoView.pause();
                                pausedByUser = false;
                                if (mediaController != null) {
                                    mediaController.showController(0);
                                }
                            } else {
                                if (mediaController != null) {
                                    mediaController.showController(HIDE_DELAY_MS);
                                }
                            }
                            if (loadingStartTime > 0) {
                                long waitTime = System.currentTimeMillis() - loadingStartTime;
                                playerStatsListener.onFirstBuffer(waitTime);
                            }
                            break;
                        // Extra 1 only applies a deferred pause; there is no first-buffer report
                        // or controller auto-hide.
                        case 1:
                            if (pausedByUser) {
                                videoView.pause();
                                pausedByUser = false;
                                if (mediaController != null) {
                                    mediaController.showController(0);
                                }
                            }
                            break;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if (infoListener != null) {
                boolean sub = infoListener.onInfo(mediaPlayer, what, extra);
                if (!handled) {
                    handled = sub;
                }
            }
            return handled;
        }
    };

    /**
     * Percent updates are logged and forwarded; this view does nothing else with them.
     */
    private VideoPlayer.PlaybackBufferingListener bufferingHandler = new VideoPlayer.PlaybackBufferingListener() {
        @Override
        public void onPlaybackBufferingUpdate(VideoPlayer mediaPlayer, int percent) {
            Logger.debug("MediaPlayer", "onPlaybackBufferingUpdate , percent = " + percent);
            if (bufferingListener != null) {
                bufferingListener.onPlaybackBufferingUpdate(mediaPlayer, percent);
            }
        }
    };

    private VideoPlayer.CompletionListener completionHandler = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion(VideoPlayer mediaPlayer) {
            Logger.debug("MediaPlayer", "onCompletion");
            // The statistics session is closed first, so onHide sees the finished position.
            // playbackPending is cleared so a surface recreation does not restart the item.
            playbackControl.onHide();
            playerStatsListener.onPlayComplete();
            playbackPending = false;
            // With auto-play and an Activity, the next step waits for the network check, and every
            // path that does not play shows the play button. With auto-play but no Activity,
            // nothing is shown.
            if (autoPlayNext) {
                if (activity != null) {
                    NetworkAlertManager.getInstance().checkNetworkWithFallback(activity, 0,
                            () -> {
                                boolean hasNext = playPrevious();
                                if (!hasNext) {
                                    showPlayButton();
                                }
                            }, () -> {
                                showPlayButton();
                            }, () -> {
                                showPlayButton();
                            });
                }
            } else {
                showPlayButton();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
            // Cleared last so a deferred pause cannot carry over to the next item.
            pausedByUser = false;
        }
    };

    private VideoPlayer.ErrorListener errorHandler = new VideoPlayer.ErrorListener() {
        @Override
        public boolean onError(VideoPlayer mediaPlayer, int what, int extra) {
            // The session is closed and the raw what/extra event is sent before the result record.
            boolean handled = false;
            playbackControl.onHide();
            playerStatsListener.onPlayError(what, extra);
            String explain;
            // Maps the platform error code to a label; any unlisted code gets the same label as
            // MEDIA_ERROR_UNKNOWN.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    explain = "media_error_unknown";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    explain = "media_error_server_died";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    explain = "media_error_not_valid_for_progressive_playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    explain = "media_error_io";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    explain = "media_error_malformed";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    explain = "media_error_unsupported";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    explain = "media_error_timed_out";
                    break;
                default:
                    explain = "media_error_unknown";
            }
            // Uses the timer's seconds when positive; otherwise the playback position in whole
            // seconds, for example 42,300 ms becomes 42. It stays -1 only without a VideoView.
            int loadingTime = -1;
            if (loadingElapsedSeconds > 0) {
                loadingTime = loadingElapsedSeconds;
            } else if (videoView != null) {
                loadingTime = videoView.getCurrentPosition() / 1000;
            }
            // reportEvent is false, so only the entity is recorded; the player event for this
            // error was sent by onPlayError above.
            reportPlayResult(false, explain, loadingTime, false, true);
            pausedByUser = false;
            playbackPending = false;
            if (errorListener != null) {
                handled = errorListener.onError(mediaPlayer, what, extra);
            }
            // Returns the outer listener's answer, or false when none is set.
            return handled;
        }
    };

    public void setPreparedListener(VideoPlayer.PreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setInfoListener(VideoPlayer.InfoListener listener) {
        this.infoListener = listener;
    }

    public void setPlaybackBufferingUpdateListener(VideoPlayer.PlaybackBufferingListener listener) {
        this.bufferingListener = listener;
    }

    public void setCompletionListener(VideoPlayer.CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setErrorListener(VideoPlayer.ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Handles surface loss and return: surfaceDestroyed saves the position and whether playback
     * was paused, and surfaceCreated restores both, but only while playbackPending is true.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("MediaPlayer", "surfaceCreated");
            requestAudioFocus();
            // onShow returns early if a session is already open, so calling it on every surface
            // creation does not double-count the view.
            playbackControl.onShow();

            if (playbackPending) {
                if (videoView != null) {
                    if (activity != null) {
                        NetworkAlertManager.getInstance().checkNetworkWithFallback(activity, 0,
                                () -> {
                                    videoView.start();
                                    if (savedPosition != 0) {
                                        videoView.seekTo(savedPosition);
                                        savedPosition = 0;
                                    }
                                    // A video that was paused when its surface went away is
                                    // started, sought and then paused again, with the controls
                                    // kept visible.
                                    if (resumeOnSurface) {
                                        videoView.pause();
                                        setControlsAutoHide(false);
                                        resumeOnSurface = false;
                                    } else {
                                        setControlsAutoHide(true);
                                    }
                                }, () -> {
                                    showPlayButton();
                                }, () -> {
                                    showPlayButton();
                                });
                    }
                } else {
                    showPlayButton();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.debug("MediaPlayer", "surfaceChanged");

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug("MediaPlayer", "surfaceDestroyed");
            abandonAudioFocus();
            // State is saved only in a playback state, so a surface lost during preparation leaves
            // savedPosition and resumeOnSurface as they were.
            if (videoView != null && videoView.isInPlaybackState()) {
                resumeOnSurface = !videoView.isPlaying();
                savedPosition = videoView.getCurrentPosition();
            }
        }
    };

    /**
     * Opens and closes one statistics session per play. onShow resets paused time and buffering
     * totals and marks the start. onHide reports the duration and clears the state, so the two
     * calls must alternate.
     */
    private OnActionListener playbackControl = new OnActionListener() {
        @Override
        public void onShow() {
            if (statStarted) {
                return;
            }
            if (videoView != null) {
                videoView.resetPausedTime();
            }
            bufferingStartMs = 0;
            bufferingTotalMs = 0;
            statStartTime = SystemClock.uptimeMillis();
            // The type-1 view record needs a current item with a video. It is sent at most once
            // per session, and only then does statStarted open the session.
            if (needStatsVv && !statSent && playList != null && playList.getCurrentItem() != null && playList.getCurrentItem().getVideo() != null) {
                KkStatisticEntity entity = KkStatisticEntity.get()
                        .type(1)
                        .targetType(playList.getTargetType())
                        .targetId(playList.getPlaylist().movieId)
                        .targetSubid(playList.getCurrentItem().getVideo().id)
                        .fromPage(statFrom)
                        .currentPage(statPageTag);
                StatisticsManager.getInstance().recordEntity(entity, false);
                if (playbackStateListener != null) {
                    playbackStateListener.onShow();
                }
                statSent = true;
                statStarted = true;
            }
            // Set even when no record was sent, so the first-buffer wait can still be measured.
            loadingStartTime = System.currentTimeMillis();
        }

        // Uptime since the session start, minus stall time and the player's paused total, clamped
        // at 0. Example: 60,000 ms since start, 5,000 ms of buffering and 10,000 ms paused gives
        // 45,000.
        private long getElapsedTime() {
            long elapsedTime = SystemClock.uptimeMillis() - statStartTime - bufferingTotalMs;
            if (videoView != null) {
                elapsedTime -= videoView.getPausedTotalMs();
            }
            if (elapsedTime < 0) {
                elapsedTime = 0;
            }
            return elapsedTime;
        }

        @Override
        public void onHide() {
            if (!statStarted) {
                return;
            }
            if (statSent && playbackStateListener != null) {
                playbackStateListener.onHide();
            }
            // End of playback counts either as the completed state or as a position at or past the
            // duration.
            boolean playEnd = videoView != null && (videoView.isPlaybackComplete() || videoView.getCurrentPosition() >= videoView.getDuration());
            if (shouldStat || playEnd) {
                if (playStatisticsListener != null) {
                    playStatisticsListener.onPlayDuration((int) getElapsedTime());
                }
            }
            if (videoView != null) {
                videoView.resetPausedTime();
            }
            bufferingStartMs = 0;
            bufferingTotalMs = 0;
            statSent = false;
            statStarted = false;
            loadingStartTime = 0;
        }
    };

    /**
     * Turns controller and player actions into "Player" statistics events; each method sends one
     * event, or none.
     */
    private PlayerStatistics playerStatsListener = new PlayerStatistics() {

        @Override
        public void onStart() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "start");
        }

        @Override
        public void onPause() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "pause");
        }

        @Override
        public void onSeek() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "seek");
        }

        @Override
        public void onForward() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "forward");
        }

        @Override
        public void onBackward() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "backward");
        }

        @Override
        public void onBuffering() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "buffering");
        }

        @Override
        public void onLockChanged(boolean lock) {
            String event = lock ? "lock_screen" : "unlock_screen";
            StatisticsManager.getInstance().trackEventKv("Player", "control", event);
        }

        @Override
        public void onOrientationChanged(boolean isLandScape) {
            String event = isLandScape ? "switch_landscape" : "switch_portrait";
            StatisticsManager.getInstance().trackEventKv("Player", "control", event);
        }

        @Override
        public void onOpenQualityPanel() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "open_quality_panel");
        }

        @Override
        public void onOpenEpisodePanel() {
            StatisticsManager.getInstance().trackEventKv("Player", "control", "open_episode_panel");
        }

        @Override
        public void onQualitySelected(VideoQuality quality) {
            // Quality values without a case leave event null, and the isEmpty check below then
            // sends nothing.
            String event = null;
            switch (quality) {
                case SMOOTH_320P:
                    event = "quality_smooth";
                    break;
                case NORMAL_480P:
                    event = "quality_standard";
                    break;
                case HIGH_720P:
                    event = "quality_high";
                    break;
                case SUPER_1080P:
                    event = "quality_super";
                    break;
            }
            if (!TextUtils.isEmpty(event)) {
                StatisticsManager.getInstance().trackEventKv("Player", "control", event);
            }
        }

        @Override
        public void onFirstBuffer(long time) {
            // Zero or negative waits are dropped.
            if (time <= 0) {
                return;
            }

            // Round up to 10ms steps up to 100ms, to 100ms steps up to 5000ms; longer waits are reported as 5001
            if (time <= 100) {
                // Example: 37 rounds up to 40, while 30 stays 30.
                if (time % 10 > 0) {
                    time = (time / 10 + 1) * 10;
                }
            } else if (time <= 5000) {
                // Example: 1,234 rounds up to 1,300, while 1,200 stays 1,200.
                if (time % 100 > 0) {
                    time = (time / 100 + 1) * 100;
                }
            } else {
                // Example: 7,000 is reported as 5001, grouping every wait over 5,000 ms.
                time = 5001;
            }

            Map<String, String> params = new StatisticsManager.ParamsBuilder()
                    .put("state", "first_buffer")
                    .put("first_buffer_time", "" + time)
                    .build();
            StatisticsManager.getInstance().trackEventMap("Player", params);
        }

        @Override
        public void onPlayComplete() {
            StatisticsManager.getInstance().trackEventKv("Player", "state", "play_complete");
        }

        @Override
        public void onPlayError(int what, int extra) {
            Map<String, String> params = new StatisticsManager.ParamsBuilder()
                    .put("state", "play_error")
                    .put("play_error_what", "" + what)
                    .put("play_error_extra", "" + extra)
                    .build();
            StatisticsManager.getInstance().trackEventMap("Player", params);
        }
    };

    public void showPlayButton() {
        // hideBuffering also brings back the controller's own play button, so both buttons appear.
        hideBuffering();
        playButton.setVisibility(View.VISIBLE);
    }

    public interface BackListener {
        void onBack();
    }

    /**
     * Panel seek callbacks map as onSeekStarted to onSeekStart, onSeekProgress to onSeekTo, and
     * onSeekTo to onSeekStep.
     */
    public interface SeekListener {
        void onSeekStart();

        void onSeekTo(int offset);

        void onSeekStep(int step);
    }

    /**
     * Receives the session time in milliseconds from playbackControl.onHide, cast to int.
     */
    public interface PlayStatisticsListener {
        void onPlayDuration(int duration);
    }

    /**
     * Called from setPlayList's third network callback, after the play button is shown.
     */
    public interface NoNetworkListener {
        void onNoNetwork();
    }

    /**
     * Called from setPlayList's second network callback, after the play button is shown.
     */
    public interface MobileCancelListener {
        void onCancel();
    }
}
