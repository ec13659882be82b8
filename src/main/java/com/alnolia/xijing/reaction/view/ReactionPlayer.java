/*
 * Wraps a VideoPlayer from PlayerFactory in a SurfaceView and keeps its own play state in state
 * and targetState, so start, pause, seek and stop can be called before the player is ready. The
 * player is built when the view is constructed and opens a URI once setDataSource is called;
 * onPrepared then always calls start. When the surface is destroyed, the position and state are
 * saved and the player is released. surfaceCreated then builds a new player and reopens the same
 * URI, and onPrepared seeks and pauses it as saved. While updateProgress is on, a Handler polls
 * the position every 50 ms for the progress listener.
 */
package com.alnolia.xijing.reaction.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.R;
import com.alnolia.yiplayer.player.PlayerFactory;
import com.alnolia.yiplayer.player.VideoPlayer;
import com.alnolia.yiplayer.util.PlayerFeatures;

import java.io.IOException;

public class ReactionPlayer extends SurfaceView {

    // 初始状态
    public static final int STATE_IDLE = 0;
    // 准备中
    public static final int STATE_PREPARING = 1;
    // 准备就绪状态
    public static final int STATE_PREPARED = 2;
    // 已开始状态
    public static final int STATE_STARTED = 3;
    // 暂停状态
    public static final int STATE_PAUSED = 4;
    // 停止状态
    public static final int STATE_STOPPED = 5;
    // 错误状态
    public static final int STATE_ERROR = 6;
    // 释放状态
    public static final int STATE_RELEASED = 7;
    // 播放结束
    public static final int STATE_COMPLETION = 8;

    private static final String TAG = "ReactionPlayer";

    public static final int MSG_UPDATE_PROGRESS = 100;
    /**
     * Progress polling period in milliseconds, so the listener gets about 20 updates per second.
     */
    public static final long PROGRESS_INTERVAL_MS = 50;

    /**
     * state is what the player has reached; targetState is what callers last asked for, recorded
     * even when the request could not yet be applied.
     */
    private int state;
    private int targetState;
    /**
     * State saved by surfaceDestroyed for the next onPrepared. 0 means none, which works because
     * STATE_IDLE is 0 and only the playback states 2, 3, 4 and 8 are ever saved.
     */
    private int resumeState;

    private VideoPlayer mediaPlayer;

    private Uri dataSource;
    private int playerType;

    private boolean initialized;
    private boolean updateProgress;
    /**
     * True while a MSG_UPDATE_PROGRESS is posted or being handled, so startProgressUpdate never
     * starts a second polling chain.
     */
    private boolean progressScheduled;

    /**
     * 播放的开始位置，用于在seek操作时暂存数据，开始播放时跳转到该位置。
     */
    private int pendingSeek;
    /**
     * Cached in onPrepared; bounds pendingSeek in start, scales seekToFraction and ends progress
     * polling. Stays 0 until the first preparation.
     */
    private int duration;

    private VideoPlayer.PreparedListener preparedListener;
    private VideoPlayer.InfoListener infoListener;
    private VideoPlayer.ErrorListener errorListener;
    private VideoPlayer.CompletionListener completionListener;

    private SurfaceHolder.Callback surfaceCallback;
    private ProgressUpdateListener progressListener;
    private FirstStartListener firstStartListener;

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch ((msg.what)) {
                case MSG_UPDATE_PROGRESS:
                    if (mediaPlayer != null) {
                        int position = mediaPlayer.getCurrentPosition();
                        // The position is reported only while STARTED, but the chain keeps
                        // re-posting until the position reaches duration or stopProgressUpdate
                        // removes it.
                        if (state == STATE_STARTED && progressListener != null && mediaPlayer != null) {
                            progressListener.onProgressUpdate(position,duration);
                        }
                        // Example: with duration 10000, a position of 9950 posts another poll in
                        // 50 ms, while 10000 ends the chain and clears progressScheduled so a
                        // later start can post again.
                        if (position < duration) {
                            progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
                        } else {
                            progressScheduled = false;
                        }
                    }
                    break;
            }
        }
    };

    private VideoPlayer.PreparedListener preparedCallback = new VideoPlayer.PreparedListener() {
        @Override
        public void onPrepared(VideoPlayer player) {
            if (player.isLoopRequested() && !player.isLooping()) {
                player.setLooping(true);
            }
            state = targetState = STATE_PREPARED;
            duration = player.getDuration();
            if (player.isLoopRequested()) {
                player.setLooping(true);
            }
            // Playback always begins on preparation, whatever targetState was; state was set to
            // PREPARED just above so canStart passes, and start applies a pendingSeek strictly
            // between 0 and duration.
            start();

            // Restores the state saved by surfaceDestroyed: anything but STARTED, such as PAUSED
            // or COMPLETION, is paused again, and the saved state is cleared so it applies only
            // once.
            if (hasResumeState()) {
                if (resumeState != STATE_STARTED) {
                    pause(false);
                }
                resumeState = 0;
            }

            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
            // Fires after every preparation that ends in STARTED, including the one after the
            // surface is recreated.
            if (firstStartListener != null && state == STATE_STARTED) {
                firstStartListener.onFirstStart(player);
            }
        }
    };

    private VideoPlayer.InfoListener infoCallback = new VideoPlayer.InfoListener() {
        @Override
        public boolean onInfo(VideoPlayer player, int what, int extra) {
            if (infoListener != null) {
                return infoListener.onInfo(player, what, extra);
            }
            return false;
        }
    };

    private VideoPlayer.ErrorListener errorCallback = new VideoPlayer.ErrorListener() {
        @Override
        public boolean onError(VideoPlayer player, int what, int extra) {
            // ERROR is outside both canStart and isInPlaybackState, so later start, pause and stop
            // only record targets and seeks only store pendingSeek. Returns the outside listener's
            // answer, or false when none is set.
            state = targetState = STATE_ERROR;
            if (errorListener != null) {
                return errorListener.onError(player, what, extra);
            }
            return false;
        }
    };

    private VideoPlayer.CompletionListener completionCallback = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion(VideoPlayer player) {
            // COMPLETION still counts as a playback state, and canStart allows restarting from it.
            state = targetState = STATE_COMPLETION;
            if (completionListener != null) {
                completionListener.onCompletion(player);
            }
        }
    };

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.log(TAG, "surfaceCreated");
            // initPlayer does nothing if the player already exists, as after construction; after a
            // release it builds a new one and reopens dataSource.
            initPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
            if (surfaceCallback != null) {
                surfaceCallback.surfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log(TAG, "surfaceChanged");
            if (surfaceCallback != null) {
                surfaceCallback.surfaceChanged(holder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.log(TAG, "surfaceDestroyed");
            // Only playback states are saved, so a player still preparing or in error is released
            // without a resume point.
            if (mediaPlayer != null && isInPlaybackState()) {
                pendingSeek = mediaPlayer.getCurrentPosition();
                resumeState = state;
            }
            // The player is released with its surface; release sets initialized false so the next
            // surfaceCreated recreates it.
            release();
            if (surfaceCallback != null) {
                surfaceCallback.surfaceDestroyed(holder);
            }
        }
    };


    public ReactionPlayer(Context context) {
        super(context);
        // Without attributes, playerType keeps its field default 0, which is not -1, so initPlayer
        // asks PlayerFactory for type 0 directly.
        initPlayer();
    }

    public ReactionPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before initPlayer because it chooses the player type from
        // playerType.
        readAttributes(context, attrs);
        initPlayer();
    }

    public ReactionPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPlayer();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isUpdateProgress() {
        return updateProgress;
    }

    public void setIsUpdateProgress(boolean update) {
        updateProgress = update;
        // Polling starts at once only in a playback state; otherwise start begins it later.
        if (updateProgress && isInPlaybackState()) {
            startProgressUpdate();
        }
    }

    public void setPreparedListener(VideoPlayer.PreparedListener listener) {
        preparedListener = listener;
    }

    public void setInfoListener(VideoPlayer.InfoListener listener) {
        infoListener = listener;
    }

    public void setErrorListener(VideoPlayer.ErrorListener error) {
        errorListener = error;
    }

    public void setCompletionListener(VideoPlayer.CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnProgressUpdateListener(ProgressUpdateListener listener) {
        progressListener = listener;
    }

    public void setOnFirstStartListener(FirstStartListener listener) {
        firstStartListener = listener;
    }

    /**
     * This callback receives each surface event after the view's own handling of it.
     */
    public void setSHCallback(SurfaceHolder.Callback callback) {
        surfaceCallback = callback;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Reads index 0 of the EditPlayer styleable; -1 when the attribute is absent means no type
        // was given in the layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditPlayer);
        playerType = a.getInt(0, -1);
        a.recycle();
    }

    private void initPlayer() {
        // The initialized guard means the constructor and surfaceCreated together create at most
        // one player between releases.
        if (!initialized) {
            initialized = true;
            if (playerType != -1) {
                mediaPlayer = PlayerFactory.create(playerType);
            } else {
                // 未在布局中指定播放器类型时，按设备特性选择
                if (PlayerFeatures.useAlternativePlayer()) {
                    mediaPlayer = PlayerFactory.create(1);
                } else {
                    mediaPlayer = PlayerFactory.create(0);
                }
            }
            mediaPlayer.init(getContext());
            mediaPlayer.setOnPreparedListener(preparedCallback);
            mediaPlayer.setOnInfoListener(infoCallback);
            mediaPlayer.setOnErrorListener(errorCallback);
            mediaPlayer.setOnCompletionListener(completionCallback);

            getHolder().addCallback(surfaceHolderCallback);
            state = STATE_IDLE;
            targetState = STATE_IDLE;
            // dataSource is still null at construction, so this opens a URI only when rebuilding
            // after a release.
            openSource();
        }
    }

    private void openSource() {
        if (dataSource != null) {
            try {
                mediaPlayer.setDataSource(getContext(), dataSource, null);
                mediaPlayer.prepareAsync();
                // State changes only after prepareAsync returns; if either call throws
                // IOException, the trace is printed and the state stays IDLE.
                state = STATE_PREPARING;
                targetState = STATE_PREPARED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDataSource(Uri dataSource) {
        this.dataSource = dataSource;
        // Otherwise the URI is only stored and opened by the next initPlayer; after reset the
        // state is IDLE again, so calling this then opens at once.
        if (initialized && state == STATE_IDLE) {
            openSource();
        }
    }

    private void startProgressUpdate() {
        // progressHandler is null after destroy, which turns this into a no-op.
        if (!progressScheduled && progressHandler != null) {
            progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            progressScheduled = true;
        }
    }

    private void stopProgressUpdate() {
        if (progressScheduled && progressHandler != null) {
            progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            progressScheduled = false;
        }
    }

    public boolean canStart() {
        return (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_COMPLETION);
    }

    public void start() {
        Logger.log(TAG, "start");
        if (canStart()) {
            // Example: with duration 60000, a pendingSeek of 15000 is sought and cleared, while 0
            // or anything at or above 60000 is skipped and left stored.
            if (pendingSeek > 0 && pendingSeek < duration) {
                mediaPlayer.seekTo(pendingSeek);
                pendingSeek = 0;
            }

            mediaPlayer.start();
            Logger.log(TAG, "MediaPlayer start");

            targetState = STATE_STARTED;
            state = STATE_STARTED;
            if (updateProgress) {
                startProgressUpdate();
            }
        } else {
            targetState = STATE_STARTED;
        }
    }

    public boolean isInPlayingState() {
        return state == STATE_STARTED || state == STATE_PAUSED;
    }

    public void pause(boolean genPoint) {
        Logger.log(TAG, "pause , curState = " + state);
        if (isInPlayingState()) {
            mediaPlayer.pause();
            Logger.log(TAG, "MediaPlayer pause");

            // Storing the paused position makes canResume true, and the next start seeks to it.
            if (genPoint) {
                pendingSeek = mediaPlayer.getCurrentPosition();
            }

            targetState = STATE_PAUSED;
            state = STATE_PAUSED;
            if (updateProgress) {
                stopProgressUpdate();
            }
        } else {
            targetState = STATE_PAUSED;
        }
    }

    /**
     * True once pause(true), surfaceDestroyed, or seekTo or seekToFraction outside a playback
     * state has stored a position, and the player is not released; start clears it when it seeks.
     */
    public boolean canResume() {
        return pendingSeek != 0 && state != STATE_RELEASED;
    }

    public void stop() {
        // The player is stopped only when it is in a playback state.
        // Otherwise only targetState changes.
        if (isInPlaybackState()) {
            mediaPlayer.stop();
            targetState = STATE_STOPPED;
            state = STATE_STOPPED;
        } else {
            targetState = STATE_STOPPED;
        }
    }

    public void seekTo(int position) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public void seekToFraction(float fraction) {
        // Example: duration 8000 and fraction 0.25 give 2000. Before the first onPrepared duration
        // is 0, so any fraction gives 0, which start ignores.
        int position = (int) (duration * fraction);

        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);

            // The underlying player is started and paused directly, bypassing start and pause, so
            // state stays PAUSED and progress polling is not resumed.
            if (state == STATE_PAUSED) {
                mediaPlayer.start();
                mediaPlayer.pause();
            }
        } else {
            pendingSeek = position;
        }
    }

    public boolean isInPlaybackState() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED || state == STATE_COMPLETION;
    }

    /**
     * The display is detached before reset and release. The
     * player is then null and every getter falls back to 0 or false.
     */
    private void release() {
        // Does nothing when already released or never initialized, so repeated calls have no
        // effect.
        if (initialized && mediaPlayer != null) {
            if (updateProgress) {
                stopProgressUpdate();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setDisplay((SurfaceHolder) null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            targetState = STATE_RELEASED;
            state = STATE_RELEASED;
            // With initialized false, the next surfaceCreated builds and prepares a fresh player.
            initialized = false;
        }
    }

    public void destroy() {
        release();
        // Removing the callback keeps later surface events from rebuilding the player.
        getHolder().removeCallback(surfaceHolderCallback);
        pendingSeek = 0;
        resumeState = 0;
        if (progressHandler != null) {
            // Drops any queued poll and nulls the handler, which turns startProgressUpdate and
            // stopProgressUpdate into no-ops.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    public void reset() {
        if (initialized && mediaPlayer != null) {
            if (updateProgress) {
                stopProgressUpdate();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Unlike release, the player object, its display and dataSource are kept, and the IDLE
            // state lets a following setDataSource open at once.
            mediaPlayer.reset();

            targetState = STATE_IDLE;
            state = STATE_IDLE;
        }
    }

    /**
     * Sets both the view's layout size and the surface buffer size. getLayoutParams returns null
     * until the view has layout params, so this is called after the view is added to a parent.
     */
    public void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
        getHolder().setFixedSize(width, height);
    }

    /**
     * Both getters query the player directly, so getDuration does not use the cached duration, and
     * each gives 0 while no player exists.
     */
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Also logs the name; any value outside 0 to 8 returns the fallback string.
     */
    public String getStateName() {
        String stateName = "UNKNOW";
        switch (state) {
            case STATE_IDLE:
                stateName = "STATE_IDLE";
                Logger.log(TAG, "STATE_IDLE");
                break;
            case STATE_PREPARING:
                stateName = "STATE_PREPARING";
                Logger.log(TAG, "STATE_PREPARING");
                break;
            case STATE_PREPARED:
                stateName = "STATE_PREPARED";
                Logger.log(TAG, "STATE_PREPARED");
                break;
            case STATE_STARTED:
                stateName = "STATE_STARTED";
                Logger.log(TAG, "STATE_STARTED");
                break;
            case STATE_PAUSED:
                stateName = "STATE_PAUSED";
                Logger.log(TAG, "STATE_PAUSED");
                break;
            case STATE_STOPPED:
                stateName = "STATE_STOPED";
                Logger.log(TAG, "STATE_STOPED");
                break;
            case STATE_ERROR:
                stateName = "STATE_ERROR";
                Logger.log(TAG, "STATE_ERROR");
                break;
            case STATE_RELEASED:
                stateName = "STATE_RELEASED";
                Logger.log(TAG, "STATE_RELEASED");
                break;
            case STATE_COMPLETION:
                stateName = "STATE_COMPLETION";
                Logger.log(TAG, "STATE_COMPLETION");
                break;
        }
        return stateName;
    }

    private boolean hasResumeState() {
        return resumeState != 0;
    }

    /**
     * Called every PROGRESS_INTERVAL_MS while STARTED and polling is on, with the current position
     * and the duration cached at preparation.
     */
    public interface ProgressUpdateListener {
        void onProgressUpdate(int progress, int max);
    }

    public interface FirstStartListener {
        void onFirstStart(VideoPlayer player);
    }

}
