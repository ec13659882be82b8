/*
 * Wraps a VideoPlayer engine in a SurfaceView and exposes it as a
 * MediaController.MediaPlayerControl. Setting a source releases the previous engine and VOD task,
 * builds a new engine through PlayerFactory, wires this view's listeners to it and starts
 * asynchronous preparation. The engine callbacks then move currentState. targetState records what
 * the caller asked for, so that onPrepared can apply a pending seek and start. The surface
 * callbacks attach the display, reopen a kept source when no engine exists, and pause on surface
 * loss. Paused time is accumulated separately for getPausedTotalMs.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alnolia.common.util.Logger;
import com.alnolia.nativeproxy.NativeProxyManager;
import com.alnolia.nativeproxy.VodTaskManager;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.player.PlayerFactory;
import com.alnolia.yiplayer.player.VideoPlayer;

/**
 * Surface that plays one source through a VideoPlayer engine chosen by its SourceType: IJK_SOURCE
 * on the ijk engine, every other type on the media-lib engine. DATA_STREAM sources are read
 * through a VOD task of the native proxy when the proxy is ready, otherwise straight from the URL.
 * The engine is opened as soon as a source is set; the surface is attached when it exists, and
 * losing the surface pauses playback.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    private static final String TAG = "VideoView";

    /**
     * LIVE_STREAM is opened with setLiveSource and disables seeking in both directions.
     * DATA_SOURCE is used when no type is given.
     */
    public enum SourceType {
        LIVE_STREAM, DATA_STREAM, IJK_SOURCE, DATA_SOURCE
    }

    /**
     * The values are ordered so that isReady can treat every value from STATE_PREPARED upward as
     * prepared. STATE_ERROR is the only negative one.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * currentState is what the engine has reached. targetState is what the caller last asked for;
     * it survives detachPlayer(false), so a reopened source resumes as requested.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private Uri uri;
    private SourceType sourceType = SourceType.DATA_SOURCE;
    private VideoPlayer player;
    private SurfaceHolder surfaceHolder;
    private MediaController mediaController;

    /**
     * The size reported by the engine. While either value is 0, onMeasure keeps the size the
     * parent offers.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * A position requested before a playback state was reached. 0 means no pending seek, so a
     * deferred seek to 0 leaves nothing pending.
     */
    private int seekWhenPrepared;
    private int bufferPercentage;
    private boolean stalled;
    private boolean hardwareAccelerated = true;
    /**
     * -1 means no VOD task is held. openVodTask sets it and closeVodTask clears it.
     */
    private long vodTaskId = -1;

    /**
     * The uptime at which the running pause began, or 0 when not paused. pausedTotalMs sums pauses
     * that have ended.
     */
    private long pauseStartMs;
    private long pausedTotalMs;

    private VideoPlayer.PreparedListener onPreparedListener;
    private VideoPlayer.InfoListener onInfoListener;
    private VideoPlayer.CompletionListener onCompletionListener;
    private VideoPlayer.ErrorListener onErrorListener;
    private VideoPlayer.PlaybackBufferingListener onPlaybackBufferingListener;
    private SurfaceHolder.Callback surfaceListener;

    public VideoView(Context context) {
        super(context);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    private void initVideoView() {
        // With this callback registered, the engine gets a display once the surface exists, or the
        // source is reopened.
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Keeps the video's aspect ratio inside the space the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 1920x1080 video offered 1000x1000 takes the first branch (1920*1000 >
        // 1000*1080), so the height becomes 1000*1080/1920 = 562. A 720x1280 video takes the
        // second branch, so the width becomes 562.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    public void setVideoPath(String path) {
        // The path reuses whichever source type was set last.
        setVideoURI(Uri.parse(path), sourceType);
    }

    public void setVideoURI(Uri uri, SourceType type) {
        this.uri = uri;
        this.sourceType = type != null ? type : SourceType.DATA_SOURCE;
        // Clearing the pending seek keeps a seek requested for the previous source from being
        // applied to the new one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(MediaController controller) {
        // A replaced controller is removed from its parent so that two controllers are not left
        // attached.
        if (mediaController != null && mediaController != controller && mediaController.getParent() instanceof ViewGroup) {
            ((ViewGroup) mediaController.getParent()).removeView(mediaController);
        }
        mediaController = controller;
        // The controller is bound only when this view sits in a ViewGroup. It stays disabled until
        // a playback state is reached, and onPrepared enables it.
        if (mediaController != null && getParent() instanceof ViewGroup) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView((ViewGroup) getParent());
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(VideoPlayer.PreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnInfoListener(VideoPlayer.InfoListener l) {
        onInfoListener = l;
    }

    public void setOnCompletionListener(VideoPlayer.CompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(VideoPlayer.ErrorListener l) {
        onErrorListener = l;
    }

    public void setOnPlaybackBufferingListener(VideoPlayer.PlaybackBufferingListener l) {
        onPlaybackBufferingListener = l;
    }

    public void setSurfaceListener(SurfaceHolder.Callback callback) {
        surfaceListener = callback;
    }

    private void openVideo() {
        // surfaceCreated also calls this method. With no source kept, it does nothing.
        if (uri == null) {
            return;
        }
        // Passing false releases the old engine and VOD task but keeps targetState, so a start
        // requested earlier still takes effect after the new prepare.
        detachPlayer(false);
        player = PlayerFactory.create(sourceType == SourceType.IJK_SOURCE ? PlayerFactory.TYPE_IJK : PlayerFactory.TYPE_MEDIA_LIB);
        player.init(getContext());
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        player.setOnBufferingUpdateListener(bufferingUpdateListener);
        player.setOnPlaybackBufferingUpdateListener(playbackBufferingListener);
        // The buffer and stall state belong to the old engine, so they are reset before the new
        // source starts reporting.
        bufferPercentage = 0;
        stalled = false;
        try {
            if (sourceType == SourceType.LIVE_STREAM) {
                player.setLiveSource(uri.toString(), null, null);
            } else if (sourceType == SourceType.DATA_STREAM) {
                player.setDataSource(getContext(), openVodTask(uri), null);
            } else {
                player.setDataSource(getContext(), uri, null);
            }
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            // Hardware decoding is used only when both the view's setting and the engine allow it.
            player.enableHardwareDecoder(hardwareAccelerated && player.isHardwareDecoderSupported());
            player.prepareAsync();
            // PREPARING is set only once prepareAsync has returned without throwing.
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            // Any setup failure marks both states as error and goes through the same errorListener
            // the engine uses, so the caller's error listener hears about it.
            Logger.warn(TAG, "Unable to open content: " + uri + " " + e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(player, VideoPlayer.PLAYER_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Creates (or shares) the VOD task for a stream and returns the URI to play: the proxy's URI,
     * or the stream's own when the proxy is not running or the task failed.
     */
    private Uri openVodTask(Uri streamUri) {
        // The proxy reply is read only when it has seven entries. Entry 1 is kept as the task id
        // even when entry 0 is nonzero, so closeVodTask still destroys that task. Only entry 0
        // equal to 0 switches playback to the proxy URI.
        NativeProxyManager proxy = NativeProxyManager.getInstance();
        if (PlayerSdk.ready && proxy != null) {
            long[] task = proxy.createVodTask(streamUri.toString());
            if (task.length == 7) {
                vodTaskId = task[1];
                if (task[0] == 0) {
                    return proxy.getVodUri(streamUri.toString());
                }
            }
        }
        return streamUri;
    }

    private void closeVodTask() {
        // The id is cleared even when no VodTaskManager instance exists, so the same id is never
        // destroyed twice.
        if (vodTaskId != -1) {
            if (VodTaskManager.getInstance() != null) {
                VodTaskManager.getInstance().destroyVodTask(vodTaskId);
            }
            vodTaskId = -1;
        }
    }

    /**
     * Releases the engine and the VOD task. With clearTargetState false a later surface or source
     * reopens the source in the state asked for before.
     */
    public void detachPlayer(boolean clearTargetState) {
        // The engine is reset before release. The states change only when an engine existed, but
        // the VOD task and the stall flag are cleared in every case.
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
        closeVodTask();
        stalled = false;
    }

    /**
     * Stops playback for good: engine released and source dropped.
     */
    public void closePlayer() {
        // With the source dropped, a later surfaceCreated finds no source and opens nothing.
        detachPlayer(true);
        uri = null;
    }

    /**
     * Releases the engine but keeps the source and the asked-for state, so the next surface
     * reopens it.
     */
    public void suspendPlayer() {
        // The source stays, so the next surfaceCreated calls openVideo and prepares it again.
        detachPlayer(false);
    }

    public long getCurrentVodTaskId() {
        return vodTaskId;
    }

    /**
     * Milliseconds spent paused since the last resetPausedTime, including a pause still running.
     */
    public long getPausedTotalMs() {
        // For example, 3000 ms of ended pauses plus a pause that began 2000 ms ago gives 5000.
        long total = pausedTotalMs;
        if (pauseStartMs > 0) {
            total += SystemClock.uptimeMillis() - pauseStartMs;
        }
        return total;
    }

    public void resetPausedTime() {
        pausedTotalMs = 0;
        // Resetting while paused starts counting the running pause from now rather than dropping
        // it.
        pauseStartMs = currentState == STATE_PAUSED ? SystemClock.uptimeMillis() : 0;
    }

    @Override
    public void start() {
        // Outside a playback state, only targetState changes, and onPrepared starts playback
        // later. Ending a pause adds its length to pausedTotalMs.
        if (isInPlaybackState()) {
            player.start();
            currentState = STATE_PLAYING;
            if (pauseStartMs > 0) {
                pausedTotalMs += SystemClock.uptimeMillis() - pauseStartMs;
                pauseStartMs = 0;
            }
            if (mediaController != null) {
                mediaController.startProgressUpdates();
            }
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // The pause acts only while the engine is playing, so a repeated pause does not restart
        // pauseStartMs. targetState is set anyway, so an engine still preparing will not start
        // itself.
        if (isInPlaybackState() && player.isPlaying()) {
            player.pause();
            currentState = STATE_PAUSED;
            pauseStartMs = SystemClock.uptimeMillis();
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public void seekTo(int msec) {
        // Outside a playback state, the position is stored and onPrepared applies it.
        if (isInPlaybackState()) {
            player.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return sourceType != SourceType.LIVE_STREAM;
    }

    @Override
    public boolean canSeekForward() {
        return sourceType != SourceType.LIVE_STREAM;
    }

    @Override
    public boolean isReady() {
        // This accepts the same four states as isInPlaybackState (prepared, playing, paused,
        // completed) through the ordering of the constants.
        return player != null && currentState >= STATE_PREPARED;
    }

    @Override
    public boolean isInPlaybackState() {
        return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    @Override
    public boolean isPlaybackComplete() {
        return currentState == STATE_PLAYBACK_COMPLETED;
    }

    @Override
    public boolean isPaused() {
        return currentState == STATE_PAUSED;
    }

    /**
     * True between the engine's INFO_BUFFERING_START and INFO_BUFFERING_END.
     */
    @Override
    public boolean isStalled() {
        return stalled;
    }

    @Override
    public int getBufferPercentage() {
        // Without an engine this reports 0. Otherwise it reports the last onBufferingUpdate value.
        return player != null ? bufferPercentage : 0;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Outside a playback state the duration is -1, while getCurrentPosition returns 0.
        return isInPlaybackState() ? player.getDuration() : -1;
    }

    @Override
    public void setVideoHardwareAccelerated(boolean use) {
        // The setting is stored for the next openVideo and also applied to the current engine.
        hardwareAccelerated = use;
        if (player != null) {
            player.enableHardwareDecoder(use && player.isHardwareDecoderSupported());
        }
    }

    private final VideoPlayer.PreparedListener preparedListener = new VideoPlayer.PreparedListener() {
        @Override
        public void onPrepared(VideoPlayer vp) {
            // The state is set first so that the seekTo and start below act on the engine instead
            // of being deferred. The caller's listener runs before them, so it sees a prepared
            // engine that is not yet playing.
            currentState = STATE_PREPARED;
            videoWidth = vp.getVideoWidth();
            videoHeight = vp.getVideoHeight();
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(vp);
            }
            if (videoWidth > 0 && videoHeight > 0) {
                requestLayout();
            }
            // A copy is taken because seekTo clears seekWhenPrepared once it is in a playback
            // state.
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            // Playback starts only if start was requested before preparation finished.
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final VideoPlayer.VideoSizeListener sizeChangedListener = new VideoPlayer.VideoSizeListener() {
        @Override
        public void onVideoSizeChanged(VideoPlayer vp, int width, int height) {
            // The view is remeasured only once both dimensions are positive, since onMeasure
            // ignores zero sizes.
            videoWidth = width;
            videoHeight = height;
            if (videoWidth > 0 && videoHeight > 0) {
                requestLayout();
            }
        }
    };

    private final VideoPlayer.CompletionListener completionListener = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion(VideoPlayer vp) {
            // targetState also becomes completed, so a source reopened by a later surface does not
            // start by itself.
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(vp);
            }
        }
    };

    private final VideoPlayer.ErrorListener errorListener = new VideoPlayer.ErrorListener() {
        @Override
        public boolean onError(VideoPlayer vp, int what, int extra) {
            Logger.debug(TAG, "Error: " + what + "," + extra);
            // When no caller listener is set, the error counts as handled and true is returned.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                return onErrorListener.onError(vp, what, extra);
            }
            return true;
        }
    };

    private final VideoPlayer.InfoListener infoListener = new VideoPlayer.InfoListener() {
        @Override
        public boolean onInfo(VideoPlayer vp, int what, int extra) {
            // Only the buffering start and end codes change the stall flag. Every code is passed
            // on, and false is returned when the caller set no listener.
            if (what == VideoPlayer.INFO_BUFFERING_START) {
                stalled = true;
            } else if (what == VideoPlayer.INFO_BUFFERING_END) {
                stalled = false;
            }
            return onInfoListener != null && onInfoListener.onInfo(vp, what, extra);
        }
    };

    private final VideoPlayer.BufferingListener bufferingUpdateListener = new VideoPlayer.BufferingListener() {
        @Override
        public void onBufferingUpdate(VideoPlayer vp, int percent) {
            bufferPercentage = percent;
        }
    };

    private final VideoPlayer.PlaybackBufferingListener playbackBufferingListener = new VideoPlayer.PlaybackBufferingListener() {
        @Override
        public void onPlaybackBufferingUpdate(VideoPlayer vp, int percent) {
            // This is only forwarded. The view keeps no state from it.
            if (onPlaybackBufferingListener != null) {
                onPlaybackBufferingListener.onPlaybackBufferingUpdate(vp, percent);
            }
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored before openVideo runs, so a newly opened engine receives the
            // display inside openVideo.
            surfaceHolder = holder;
            if (player != null) {
                player.setDisplay(holder);
            } else {
                openVideo();
            }
            if (surfaceListener != null) {
                surfaceListener.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (surfaceListener != null) {
                surfaceListener.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The listener reads position and state before the surface goes.
            if (surfaceListener != null) {
                surfaceListener.surfaceDestroyed(holder);
            }
            // The holder is cleared so that an openVideo before the next surface does not attach a
            // destroyed one. pause() sets targetState to paused, so playback stays paused when the
            // surface returns.
            surfaceHolder = null;
            if (player != null) {
                pause();
                player.setDisplay(null);
            }
        }
    };
}
