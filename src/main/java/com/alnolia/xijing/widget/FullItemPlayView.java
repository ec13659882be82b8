/*
 * Plays one video in a frame, with a tap-driven overlay holding a play icon and a progress bar.
 * reset() must run before play(), resume() or pause(), since it builds the player and the overlay
 * those methods use. Single taps toggle pause and resume, and double taps notify a listener and
 * float a short-lived image at the touch point. A Runnable on a main-thread Handler reposts itself
 * every 500 ms to update the bar. onPrepared() and resume() start it, and pause() and release()
 * stop it. The completed flag links onCompletion() to resume(), which rewinds a finished clip, and
 * to pause(), which keeps the icon hidden.
 */
package com.alnolia.xijing.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.xijing.R;
import com.alnolia.yiplayer.MediaController;
import com.alnolia.yiplayer.VideoView;
import com.alnolia.yiplayer.YiPlayerView;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.data.PlayerFactory;
import com.alnolia.yiplayer.data.PlayerState;
import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.player.VideoPlayer;

public class FullItemPlayView extends FrameLayout implements VideoPlayer.CompletionListener, VideoPlayer.PreparedListener {

    private ImageView playIcon;
    private YiPlayerView player;
    private CompletionListener completionListener;
    private DoubleTapListener doubleTapListener;
    private String statFrom;
    private String statPageTag;
    private boolean completed;
    private ProgressBar progressBar;
    /**
     * Static, so every instance posts to the same Handler. removeCallbacks() matches by Runnable,
     * so each view cancels only its own progressRunnable.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable progressRunnable;
    /**
     * Java runs field initializers after the super constructor, so getContext() is already valid
     * here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // isPlaying() decides the branch. If it is true, the tap pauses and shows the play
            // icon. Otherwise the tap runs the same sequence as resume(): hide the icon, rewind a
            // finished clip to 0, then call the player's resume().
            if(player != null) {
                if(player.isPlaying()) {
                    playIcon.setVisibility(VISIBLE);
                    player.pause();
                }else {
                    resume();
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The listener fires before the animation, and both run on every double tap whether or
            // not a player exists.
            if(doubleTapListener != null)
                doubleTapListener.onDoubleTap2();
            showFavourAnimation(e);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    });
    /**
     * Each floating image picks one tilt at random: Math.random() * 5 lies in [0, 5), and the cast
     * gives an index from 0 to 4.
     */
    private float[] rotations = new float[] { -30f, -15f, 0f, 15f, 30f };

    public FullItemPlayView(@NonNull Context context) {
        this(context, null);
    }

    public FullItemPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public FullItemPlayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        statFrom = "UNKNOW";
        statPageTag = "UNKNOW";
        // Progress is a percent. For example, position 15000 and duration 60000 give 0.25 * 100 =
        // 25. The float cast keeps the division from truncating to 0.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(player != null){
                    if(player.isCompleted()){
                        progressBar.setProgress(100);
                    } else {
                        int progress = (int) ((float) player.getCurrentPosition() / player.getDuration() * 100);
                        progressBar.setProgress(progress);
                    }
                }
                // Reposts even when player is null, so the loop runs until some removeCallbacks()
                // stops it.
                mainHandler.postDelayed(progressRunnable, 500);
            }
        };
    }

    /**
     * Null or empty values become "UNKNOW". addPlayer() is the only place that passes them to the
     * player, so call this before reset() for them to take effect.
     */
    public void setStatInfo(String statFrom, String statPageTag) {
        this.statFrom = TextUtils.isEmpty(statFrom)?"UNKNOW":statFrom;
        this.statPageTag = TextUtils.isEmpty(statPageTag)?"UNKNOW":statPageTag;
    }

    /**
     * The overlay is added after the player, so it draws on top. The icon's click goes straight to
     * player.resume(), without the rewind or polling restart in resume().
     */
    private void addController() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View controller = inflater.inflate(R.layout.item_home_play_controller, this, false);
        playIcon = controller.findViewById(R.id.iv_play);
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playIcon.setVisibility(GONE);
                if(player != null) {
                    player.resume();
                }
            }
        });
        playIcon.setVisibility(GONE);

        progressBar = controller.findViewById(R.id.progressBar);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(controller, layoutParams);
    }

    private void addPlayer() {
        player = new YiPlayerView(getContext());
        // The cast requires an Activity context; any other context throws ClassCastException.
        player.setUpSimple((Activity) getContext(), VideoView.SourceType.DATA_STREAM, null, MediaController.DecoderType.HARD);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        player.setLayoutParams(params);
        player.setNeedStaticsVv(true);
        player.setStatFrom(statFrom);
        player.setStatPageTag(statPageTag);
        // This view receives the prepared and completion callbacks, which drive polling and the
        // completed flag.
        player.setCompletionListener(this);
        player.setPreparedListener(this);
        addView(player);
    }

    public void reset() {
        // Removes the old player, the overlay and any floating images still animating. The player
        // goes in before the controller so the controller stays above it.
        removeAllViews();
        addPlayer();
        addController();
    }

    /**
     * This must follow a reset(). Afterwards player is null and progress polling is stopped, so
     * play(), resume(), pause() and taps cannot be used until reset() runs again.
     */
    public void release() {
        player.pause();
        player.setCompletionListener(null);
        player.setPreparedListener(null);
        player.releasePlayback();
        player = null;
        mainHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Reconfigures the existing player's source type, then builds a PlayQueue through PlayerState
     * and PlayerFactory with PLAY_MODE 0. Polling starts in onPrepared(), not here.
     */
    public void play(Playlist playlist, boolean ijkSoucre) {
        if(ijkSoucre) {
            player.setUpSimple((Activity) getContext(), VideoView.SourceType.IJK_SOURCE, null, MediaController.DecoderType.HARD);
        } else {
            player.setUpSimple((Activity) getContext(), VideoView.SourceType.DATA_STREAM, null, MediaController.DecoderType.HARD);
        }

        PlayerState.play(playlist, 0, 0);
        Intent intent = new Intent();
        intent.putExtra("PLAY_MODE", 0);
        PlayQueue playQueue = (PlayQueue) PlayerFactory.createFromIntent(intent);
        player.setPlayList(playQueue);
    }

    public void resume(){
        playIcon.setVisibility(GONE);
        if(completed) {
            completed = false;
            player.seekTo(0);
        }
        player.resume();
        // Removing before posting keeps repeated resume() calls from running two polling loops at
        // once.
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.postDelayed(progressRunnable, 500);
    }

    public void pause() {
        // After completion the icon stays hidden, matching onCompletion().
        playIcon.setVisibility(completed?GONE:VISIBLE);
        player.pause();
        mainHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // gestureDetector is assigned at construction, so every event is consumed. Claiming
        // ACTION_DOWN is what lets the detector see the rest of each tap.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private void showFavourAnimation(@Nullable MotionEvent e) {
        if(e == null) {
            return;
        }
        ImageView favour = new ImageView(getContext());
        favour.setImageResource(R.mipmap.home_favour_animation);
        favour.setScaleType(ImageView.ScaleType.FIT_XY);

        float touchX = e.getX();
        float touchY = e.getY();

        LayoutParams params = new LayoutParams(DensityUtil.dp2px(67f), DensityUtil.dp2px(74f));
        // Margins center the image on the touch. With 67 dp = 134 px, a touch at x = 300 gives a
        // left margin of 300 - 67 = 233.
        params.setMargins((int)touchX - DensityUtil.dp2px(67f) / 2, (int)touchY - DensityUtil.dp2px(74f) / 2, 0, 0);
        favour.setLayoutParams(params);
        favour.setAlpha(0.5f);
        favour.setScaleX(2f);
        favour.setScaleY(2f);
        favour.setRotation(rotations[(int) (Math.random() * rotations.length)]);
        addView(favour);
        animateIn(favour);
    }

    /**
     * Over 100 ms the image goes from 0.5 alpha and 2x scale to full opacity at 1x, overshooting
     * slightly, then holds 150 ms before animateOut().
     */
    private void animateIn(final View view) {
        view.animate().alpha(1f).scaleY(1.0f).scaleX(1f)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateOut(view);
                    }
                }, 150);
            }
        }).start();
    }

    /**
     * Over 500 ms the image rises 300 px, fades out and grows back to 2x, then is removed so
     * finished images don't pile up.
     */
    private void animateOut(final View view) {
        view.animate().translationY(-300)
                .alpha(0.0f).scaleY(2.f).scaleX(2.f)
                .setInterpolator(new LinearInterpolator())
                .setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeView(view);
            }
        }).start();
    }

    @Override
    public void onPrepared(VideoPlayer player) {
        // A fresh clip clears completed and restarts polling from 0.
        completed = false;
        mainHandler.removeCallbacks(progressRunnable);
        progressBar.setProgress(0);
        mainHandler.postDelayed(progressRunnable, 500);
    }

    @Override
    public void onCompletion(VideoPlayer player) {
        playIcon.setVisibility(GONE);
        // Polling is not stopped here; while the player reports completion, the Runnable keeps the
        // bar at 100. The next resume() sees completed and seeks to 0.
        completed = true;
        progressBar.setProgress(100);
        if(completionListener != null){
            completionListener.onCompletion();
        }
    }

    public interface CompletionListener{
        void onCompletion();
    }

    public void setDoubleClickListener(DoubleTapListener doubleClickListener) {
        this.doubleTapListener = doubleClickListener;
    }

    public void setOnCompletionListener(CompletionListener listener){
        this.completionListener = listener;
    }

    public interface DoubleTapListener {
        void onDoubleTap2();
    }
}
