/*
 * A SurfaceView that owns one VideoPlayer and tracks it with a state and a targetState, so that
 * calls made before the player is ready are recorded instead of failing. init creates the player
 * once, with the type taken from the XML attribute or chosen through PlayerFeatures, and prepares
 * it asynchronously whenever a Uri is already known; the prepared callback then resizes the view
 * to the video and starts playback. When the surface is destroyed, the view saves the position and
 * state and releases the player. When the surface is created again, init runs again, rebuilds the
 * player and re-prepares the same Uri, and the prepared callback restores the paused or playing
 * state. A Handler polls the position every 50 ms while progress updates are enabled.
 */
package com.alnolia.xijing.edit.view;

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

public class EditPlayer extends SurfaceView {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_RELEASED = 7;
    public static final int STATE_COMPLETION = 8;

    public static final int MSG_UPDATE_PROGRESS = 100;
    public static final long PROGRESS_INTERVAL_MS = 50;

    private static final String TAG = "EditPlayer";

    private int playerType;
    /**
     * Current lifecycle stage, always one of the STATE_ constants.
     */
    private int state;
    /**
     * Position applied by the next start() when it lies strictly between 0 and the duration. It is
     * set by pause(true), by seeks made while the player is not ready, and by surfaceDestroyed.
     */
    private int savedPosition;
    private int duration;
    /**
     * Last stage asked for. The prepared callback starts playback whatever this holds.
     */
    private int targetState;
    /**
     * State at the moment the surface went away; STATE_IDLE means there is nothing to restore.
     */
    private int stateBeforeSurfaceDestroy;
    /**
     * True while a progress message is queued or running, which stops startUpdatingProgress from
     * starting a second polling loop.
     */
    private boolean progressUpdating;
    private VideoPlayer player;

    private boolean updateProgress;
    /**
     * Makes init run once per player; release clears it so the next surfaceCreated builds a new
     * player.
     */
    private boolean initialized;
    private Uri dataSource;

    private VideoPlayer.PreparedListener preparedListener;
    private VideoPlayer.InfoListener infoListener;
    private VideoPlayer.ErrorListener errorListener;
    private VideoPlayer.CompletionListener completionListener;
    private OnProgressUpdateListener progressListener;
    private SurfaceHolder.Callback surfaceCallback;
    private OnFirstStartListener firstStartListener;

    /**
     * Each message reports the position and reschedules itself until the position reaches the
     * duration. For example, with a duration of 10000, a position of 9980 queues another poll, and
     * a position of 10000 ends the loop. The listener is called only in STATE_STARTED, but polling
     * continues in other states. The loop stops if the player has been released.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (player == null) {
                        progressUpdating = false;
                        break;
                    }
                    int position = player.getCurrentPosition();
                    if (state == STATE_STARTED && progressListener != null && player != null) {
                        progressListener.onProgress(position, duration);
                    }

                    if (position < duration) {
                        progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
                    } else {
                        progressUpdating = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * playerType keeps its default of 0 here because no attributes are read, so init uses that
     * type directly and never consults PlayerFeatures.
     */
    public EditPlayer(Context context) {
        super(context);
        init();
    }

    public EditPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context,attrs);
        init();
    }

    public EditPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context,attrs);
        init();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isUpdateProgress() {
        return updateProgress;
    }

    /**
     * Enabling starts polling at once if the player is in a valid state. Disabling removes no
     * queued message; it only stops start, pause, release and reset from starting or stopping the
     * loop.
     */
    public void setIsUpdateProgress(boolean isUpdateProgress) {
        this.updateProgress = isUpdateProgress;
        if (updateProgress && isValidState()) {
            startUpdatingProgress();
        }
    }

    public void setPreparedListener(VideoPlayer.PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setInfoListener(VideoPlayer.InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setErrorListener(VideoPlayer.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCompletionListener(VideoPlayer.CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setOnFirstStartListener(OnFirstStartListener listener) {
        this.firstStartListener = listener;
    }

    public void setSHCallback(SurfaceHolder.Callback callback) {
        this.surfaceCallback = callback;
    }

    /**
     * A missing attribute yields -1, which makes init choose the player type itself.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditPlayer);
        playerType = a.getInt(0, -1);
        a.recycle();
    }

    /**
     * Runs from each constructor and from surfaceCreated; the flag makes repeat calls no-ops until
     * release clears it. The player gets the private forwarding callbacks, so outside listeners
     * can be set or changed at any time. It ends by preparing the stored Uri, which is how a
     * released player comes back after the surface is recreated.
     */
    private void init() {
        if (!initialized) {
            initialized = true;
            if (playerType != -1) {
                player = PlayerFactory.create(playerType);
            } else {
                if (PlayerFeatures.preferAlternativePlayer()) {
                    player = PlayerFactory.create(1);
                } else {
                    player = PlayerFactory.create(0);
                }
            }
            player.init(getContext());
            player.setOnPreparedListener(preparedCallback);
            player.setOnInfoListener(infoCallback);
            player.setOnErrorListener(errorCallback);
            player.setOnCompletionListener(completionCallback);
            getHolder().addCallback(surfaceHolderCallback);
            state = STATE_IDLE;
            targetState = STATE_IDLE;
            prepareDataSource();
        }
    }

    /**
     * An IOException leaves the state IDLE, so a later setDataSource call tries again.
     */
    private void prepareDataSource() {
        if (dataSource != null) {
            try {
                player.setDataSource(getContext(), dataSource, null);
                player.prepareAsync();
                state = STATE_PREPARING;
                targetState = STATE_PREPARED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the player is not IDLE, the Uri is only stored and is used the next time init runs after
     * a release. reset() alone does not prepare it.
     */
    public void setDataSource(Uri videoUri) {
        this.dataSource = videoUri;
        if (initialized && state == STATE_IDLE) {
            prepareDataSource();
        }
    }

    private void startUpdatingProgress() {
        if (!progressUpdating) {
            progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            progressUpdating = true;
        }
    }

    private void stopUpdatingProgress() {
        if (progressUpdating) {
            progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            progressUpdating = false;
        }
    }

    public boolean canStart() {
        return (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_COMPLETION);
    }

    /**
     * The saved position is applied only if it is above 0 and below the duration; for example,
     * 4000 with a duration of 10000 seeks before playing, and 0 does not. When the player cannot
     * start yet, only the intent is recorded.
     */
    public void start() {
        if (canStart()) {
            if (savedPosition > 0 && savedPosition < duration) {
                player.seekTo(savedPosition);
                savedPosition = 0;
            }
            player.start();
            targetState = STATE_STARTED;
            state = STATE_STARTED;
            if (updateProgress) {
                startUpdatingProgress();
            }
        } else {
            targetState = STATE_STARTED;
        }
    }

    public boolean isStarted() {
        return state == STATE_STARTED;
    }

    /**
     * With true, the current position is kept for the next start(). When nothing is playing, only
     * targetState changes.
     */
    public void pause(boolean isSavePosition) {
        if (isStarted()) {
            player.pause();
            if (isSavePosition) {
                savedPosition = player.getCurrentPosition();
            }
            targetState = STATE_PAUSED;
            state = STATE_PAUSED;
            if (updateProgress) {
                stopUpdatingProgress();
            }
        } else {
            targetState = STATE_PAUSED;
        }
    }

    public boolean canStop() {
        return isValidState();
    }

    /**
     * STATE_STOPPED is outside canStart and isValidState, so afterwards start only records intent
     * until the player is prepared again.
     */
    public void stop() {
        if (canStop()) {
            player.stop();
            targetState = STATE_STOPPED;
            state = STATE_STOPPED;
        } else {
            targetState = STATE_STOPPED;
        }
    }

    /**
     * Before the player is ready, the position is kept and applied by the next start().
     */
    public void seekTo(int position) {
        if (isValidState()) {
            player.seekTo(position);
        } else {
            savedPosition = position;
        }
    }

    /**
     * The position is the duration scaled by the fraction, for example 0.25 of 10000 gives 2500.
     * The duration is 0 until prepared, so an early call stores 0, which start() ignores. While
     * paused, the player is started and paused again without changing the view's state.
     */
    public void seekToFraction(float fraction) {
        int position = (int) (duration * fraction);
        if (isValidState()) {
            player.seekTo(position);
            if (state == STATE_PAUSED) {
                player.start();
                player.pause();
            }
        } else {
            savedPosition = position;
        }
    }

    public boolean isValidState() {
        return state == STATE_PREPARED ||
                state == STATE_STARTED ||
                state == STATE_PAUSED ||
                state == STATE_COMPLETION;
    }

    /**
     * Stops the progress loop only when updates are enabled, then stops if playing, resets and
     * releases the player. The state becomes RELEASED and initialized is cleared, so the next
     * surfaceCreated creates a fresh player.
     */
    private void release() {
        if (initialized && player != null) {
            if (updateProgress) {
                stopUpdatingProgress();
            }
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            player = null;

            targetState = STATE_RELEASED;
            state = STATE_RELEASED;
            initialized = false;
        }
    }

    /**
     * Also clears the saved position and the restore marker, removes every pending handler message
     * and drops the handler.
     */
    public void destroy() {
        release();
        savedPosition = 0;
        stateBeforeSurfaceDestroy = STATE_IDLE;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    /**
     * Keeps the player object and the initialized flag and only returns the state to IDLE, so a
     * following setDataSource prepares again immediately.
     */
    public void reset() {
        if (initialized && player != null) {
            if (updateProgress) {
                stopUpdatingProgress();
            }
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            targetState = STATE_IDLE;
            state = STATE_IDLE;
        }
    }

    /**
     * Returns 0 once the player has been released.
     */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (player != null) {
            player.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * The player parameter shadows the field. A video wider than it is tall keeps the view's width
     * and scales the height, for example 1920x1080 in a 1080-wide view gives 1080x607; otherwise
     * the height is kept and the width scaled.
     */
    private VideoPlayer.PreparedListener preparedCallback = new VideoPlayer.PreparedListener() {
        @Override
        public void onPrepared(VideoPlayer player) {
            if (player.isHardwareDecoderSupported() && !player.isHardwareDecoderUsed()) {
                player.enableHardwareDecoder(true);
            }
            // Must be set before start() below, which only proceeds from a startable state.
            state = targetState = STATE_PREPARED;

            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            ViewGroup.LayoutParams params = getLayoutParams();
            if (videoWidth > videoHeight) {
                params.width = getWidth();
                params.height = (int) (1.0 * videoHeight / videoWidth * params.width);
            } else {
                params.height = getHeight();
                params.width = (int) (1.0 * videoWidth / videoHeight * params.height);
            }
            setLayoutParams(params);
            getHolder().setFixedSize(params.width, params.height);

            // Read before start() so that start's bound check on savedPosition uses this video's
            // duration.
            duration = player.getDuration();
            if (player.isHardwareDecoderSupported()) {
                player.enableHardwareDecoder(true);
            }

            start();

            // After a surface recreation, playback resumes only if it was playing before;
            // otherwise it pauses again at the restored position.
            if (hasStateToRestore()) {
                if (stateBeforeSurfaceDestroy != STATE_STARTED) {
                    pause(false);
                }
                stateBeforeSurfaceDestroy = STATE_IDLE;
            }

            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }


            // Fires after every prepare that ends in the started state, including re-prepares
            // after the surface is recreated.
            if (firstStartListener != null && state == STATE_STARTED) {
                firstStartListener.onFirstStart(player);
            }
        }
    };

    private VideoPlayer.InfoListener infoCallback = new VideoPlayer.InfoListener() {
        @Override
        public boolean onInfo(VideoPlayer player, int what, int extra) {
            return infoListener != null && infoListener.onInfo(player, what, extra);
        }
    };

    /**
     * ERROR is outside isValidState, so start and seeks only record intent afterwards. Returns
     * false when no outside listener is set.
     */
    private VideoPlayer.ErrorListener errorCallback = new VideoPlayer.ErrorListener() {
        @Override
        public boolean onError(VideoPlayer player, int what, int extra) {
            state = targetState = STATE_ERROR;
            return errorListener != null && errorListener.onError(player, what, extra);
        }
    };

    /**
     * COMPLETION counts as startable, so start() can play again without preparing.
     */
    private VideoPlayer.CompletionListener completionCallback = new VideoPlayer.CompletionListener() {
        @Override
        public void onCompletion(VideoPlayer player) {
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
            // Rebuilds the player if the surface was destroyed earlier, then attaches it to the
            // new surface.
            init();
            if (player != null) {
                player.setDisplay(holder);
            }
            if (surfaceCallback != null) surfaceCallback.surfaceCreated(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Logger.log(TAG, "surfaceChanged");
            // Recomputes the aspect fit from the current layout params and resizes only when it
            // differs from the reported surface size, so a surface that already matches is not
            // resized again.
            if (player != null && state == STATE_PREPARED) {
                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();
                ViewGroup.LayoutParams params = getLayoutParams();
                int width, height;
                if (videoWidth > videoHeight) {
                    width = params.width;
                    height = (int) (1.0 * videoHeight / videoWidth * width);
                } else {
                    height = params.height;
                    width = (int) (1.0 * videoWidth / videoHeight * height);
                }

                if (width != w || height != h) {
                    params.width = width;
                    params.height = height;
                    setLayoutParams(params);
                    holder.setFixedSize(width, height);
                }
            }
            if (surfaceCallback != null) surfaceCallback.surfaceChanged(holder, format, w, h);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.log(TAG, "surfaceDestroyed");
            // Position and state are saved only in a usable state, and the player is released so
            // it never outlives its surface.
            if (player != null && isValidState()) {
                savedPosition = player.getCurrentPosition();
                stateBeforeSurfaceDestroy = state;
            }
            release();
            if (surfaceCallback != null) surfaceCallback.surfaceDestroyed(holder);
        }
    };

    /**
     * Also logs the name on every call; an unmatched value returns "UNKNOW".
     */
    public String getStateName() {
        String s = "UNKNOW";
        switch (state) {
            case STATE_IDLE :
                s = "STATE_IDLE";
                Logger.log(TAG, "STATE_IDLE");
                break;
            case STATE_PREPARING:
                s = "STATE_PREPARING";
                Logger.log(TAG, "STATE_PREPARING");
                break;
            case STATE_PREPARED:
                s = "STATE_PREPARED";
                Logger.log(TAG, "STATE_PREPARED");
                break;
            case STATE_STARTED:
                s = "STATE_STARTED";
                Logger.log(TAG, "STATE_STARTED");
                break;
            case STATE_PAUSED:
                s = "STATE_PAUSED";
                Logger.log(TAG, "STATE_PAUSED");
                break;
            case STATE_STOPPED:
                s = "STATE_STOPED";
                Logger.log(TAG, "STATE_STOPED");
                break;
            case STATE_ERROR:
                s = "STATE_ERROR";
                Logger.log(TAG, "STATE_ERROR");
                break;
            case STATE_RELEASED:
                s = "STATE_RELEASED";
                Logger.log(TAG, "STATE_RELEASED");
                break;
            case STATE_COMPLETION:
                s = "STATE_COMPLETION";
                Logger.log(TAG, "STATE_COMPLETION");
                break;
        }
        return s;
    }

    private boolean hasStateToRestore() {
        return stateBeforeSurfaceDestroy != STATE_IDLE;
    }

    public interface OnProgressUpdateListener {
        void onProgress(int progress, int duration);
    }

    public interface OnFirstStartListener {
        void onFirstStart(VideoPlayer player);
    }

}
