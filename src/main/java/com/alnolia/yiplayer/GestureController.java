/*
 * Turns touches on the player surface into playback gestures: a tap toggles the controller, a
 * double tap toggles play and pause, a vertical drag changes volume on the right half or
 * brightness on the left, and a horizontal drag scrubs. handleTouch is the entry point; it feeds
 * events to a GestureHelper whose callback picks a mode, and that mode stays fixed until the
 * finger lifts, when handleTouch applies any pending seek and resets it. Feedback comes from two
 * overlay widgets added to the container during construction.
 */
package com.alnolia.yiplayer;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.xijing.R;

public class GestureController {

    private final Activity activity;
    private final GestureHelper gestureHelper;

    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_VOLUME = 1;
    private static final int GESTURE_BRIGHTNESS = 2;
    private static final int GESTURE_SEEK = 3;
    /**
     * Gesture chosen for the current touch sequence; set by the drag callback and reset to
     * GESTURE_NONE on ACTION_UP or ACTION_CANCEL.
     */
    private int gestureMode;

    private ViewGroup container;
    private Fragment fragment;

    /**
     * Target position built up during a scrub and applied on release; 0 means no scrub has
     * captured a start position yet.
     */
    private int seekPosition;
    /**
     * Horizontal pixels dragged since the last whole step was applied.
     */
    private int seekPixelAccum;
    private int seekStepPixels;
    /**
     * Net number of steps counted in this scrub; its sign picks which statistics call is made on
     * release.
     */
    private int seekDelta = 0;
    /**
     * Set when a scrub paused playback, so that release restarts it.
     */
    private boolean resumeAfterSeek;
    private boolean seekEnabled = true;

    // a swipe whose vertical share of its length exceeds this counts as vertical
    private static final double SWIPE_ANGLE_THRESHOLD = 0.6544984694978736;
    private static final int SEEK_PIXELS_PER_STEP = 90;

    private final MediaController.MediaPlayerControl playbackControl;
    private final MediaController controller;

    private VoiceLightWidget voiceWidget;
    private VideoGestureSeekWidget seekWidget;

    public GestureController(Fragment fragment, MediaController playbackControl, MediaController.MediaPlayerControl mediaPlayerControl) {
        // Uses the fragment's root view as the overlay container, so the fragment view must
        // already exist.
        this(fragment, playbackControl, mediaPlayerControl, (ViewGroup) fragment.getView());
    }

    public GestureController(Fragment surface, MediaController controller, MediaController.MediaPlayerControl playbackControl, ViewGroup container) {
        this(surface.getActivity(), controller, playbackControl, container);
    }

    public GestureController(Activity surfaceActivity, MediaController playbackControl, MediaController.MediaPlayerControl mediaPlayerControl, ViewGroup container) {
        this.controller = playbackControl;

        // Live streams cannot be scrubbed: release still restarts playback but skips seekTo.
        if(controller.getPlayDataType() == VideoView.SourceType.LIVE_STREAM) {
            seekEnabled = false;
        }

        this.activity = surfaceActivity;
        this.container = container;
        this.playbackControl = mediaPlayerControl;

        // Pixels per one seek step, by integer division of 70% of the screen width by 90, e.g.
        // 1080 px wide gives 756 / 90 = 8 px per step.
        seekStepPixels = (int) (0.7 * ScreenUtils.getScreenWidth(activity)) / SEEK_PIXELS_PER_STEP;

        this.gestureHelper = new GestureHelper(activity, gestureListener);
        inflateOverlay();
    }

    private void resetSeek() {
        seekPosition = 0;
        seekDelta = 0;
    }

    public boolean handleTouch(MotionEvent event) {
        // A touch on visible, unlocked controls only refreshes the controller and is not fed to
        // gesture detection. Every touch is consumed by returning true.
        if (controller.isControllerShown() && controller.isTouchOnControls(event) && !controller.isLocked()) {
            controller.showControllerDefault();
        } else {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Release after a scrub: resume first if the scrub paused playback, then seek. A
                // negative seekDelta means the target moved later, so it is counted as a forward
                // seek.
                if (gestureMode == GESTURE_SEEK) {
                    if (resumeAfterSeek) {
                        playbackControl.start();
                        controller.startProgressUpdates();
                        resumeAfterSeek = !resumeAfterSeek;
                    }
                    if (seekEnabled) {
                        playbackControl.seekTo(seekPosition);
                        if (controller.getPlayerStatistics() != null) {
                            if (seekDelta < 0) {
                                controller.getPlayerStatistics().onSeekForward();
                            } else if (seekDelta > 0) {
                                controller.getPlayerStatistics().onSeekBackward();
                            }
                        }
                    }
                    resetSeek();
                }
                // No gesture was recognised, so the release is treated as a tap: when locked it
                // only toggles the controller, otherwise it toggles the controller together with
                // the rest of the UI.
                if (gestureMode == GESTURE_NONE) {
                    if (controller.isLocked()) {
                        if (!controller.isControllerShown()) {
                            controller.showControllerDefault();
                        } else {
                            controller.hideController();
                        }
                    } else {
                        if (!controller.isControllerShown()) {
                            controller.showControllerDefault();
                            controller.showUi();
                        } else {
                            controller.hideController();
                            controller.hideUi();
                        }
                    }
                }
                // After a real gesture with the controls visible, they are scheduled to hide after
                // 1000.
                if (controller.isControllerShown() && gestureMode != GESTURE_NONE){
                    controller.scheduleHide(1000);
                }
                // Reset before the release reaches the gesture helper below.
                gestureMode = GESTURE_NONE;
            }
            if (action == MotionEvent.ACTION_MOVE && controller.isControllerShown()) {
                controller.showControllerDefault();
            }
            // While locked, gestures are not detected, so only taps reach the controller.
            if (!controller.isLocked()) {
                gestureHelper.onTouchEvent(event);
            }
        }
        return true;
    }

    private final GestureHelper.GestureCallback gestureListener = new GestureHelper.GestureCallback() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (playbackControl.isPlaying()) {
                playbackControl.pause();
                if (controller.getPlayerStatistics() != null) {
                    controller.getPlayerStatistics().onPause();
                }
            } else {
                // Resuming goes through the network check and playback only starts in its
                // callback, while the play statistic is recorded right away.
                NetworkAlertManager.getInstance().checkNetworkDeferred(activity, 0, new Runnable() {
                    @Override
                    public void run() {
                        playbackControl.start();
                        controller.startProgressUpdates();
                    }
                });
                if (controller.getPlayerStatistics() != null) {
                    controller.getPlayerStatistics().onPlay();
                }
            }
            return true;
        }

        @Override
        public boolean onDrag(MotionEvent downEvent, MotionEvent moveEvent, float dx, float dy) {
            boolean rval;
            // In FLOW play mode no drag gesture is acted on; only the default result is returned.
            if (controller != null && controller.getPlayMode() == MediaController.PlayMode.FLOW) {
                rval = super.onDrag(downEvent, moveEvent, dx, dy);
            } else if (downEvent == null || moveEvent == null) {
                rval = false;
            } else {
                float screenX = downEvent.getX();
                // piece is the length of the move vector and pieceY its vertical share, so
                // |pieceY| near 1 is a vertical drag and near 0 a horizontal one.
                double piece = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                double pieceY = dy / piece;
                int screenWidth = ScreenUtils.getScreenWidth(activity);
                if (Math.abs(pieceY) > SWIPE_ANGLE_THRESHOLD) {
                    // Vertical drags are ignored once a scrub is running or its overlay is still
                    // visible; the half of the screen where the finger went down picks volume or
                    // brightness.
                    if (gestureMode != GESTURE_SEEK && !seekWidget.isShowing()) {
                        if (screenX > screenWidth / 2) {
                            gestureMode = GESTURE_VOLUME;
                            adjustVolume(dy, piece);
                        } else {
                            gestureMode = GESTURE_BRIGHTNESS;
                            adjustBrightness(dy, piece);
                        }
                    }
                } else {
                    // Horizontal drags are ignored during volume or brightness gestures and while
                    // that overlay is still visible, which lasts until its fade-out ends.
                    if (gestureMode != GESTURE_VOLUME && gestureMode != GESTURE_BRIGHTNESS && !voiceWidget.isShowing()) {
                        seekBy(dx, piece);
                    }
                }
                rval = super.onDrag(downEvent, moveEvent, dx, dy);
            }
            return rval;
        }
    };

    private void inflateOverlay() {
        // The overlay layer spans the whole container; with no container the widgets are created
        // but never attached.
        View inflaterView = LayoutInflater.from(activity).inflate(R.layout.gesture_widget_layer, null);
        voiceWidget = (VoiceLightWidget) inflaterView.findViewById(R.id.voice_controller);
        seekWidget = (VideoGestureSeekWidget) inflaterView.findViewById(R.id.video_seek_controller);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(container != null) {
            container.addView(inflaterView, param);
        }
    }

    private void adjustVolume(float deltaY, double distanceY) {
        seekWidget.setVisibility(View.GONE);
        voiceWidget.adjustVolume(deltaY, (int) distanceY);
    }

    private void adjustBrightness(float deltaY, double piece) {
        seekWidget.setVisibility(View.GONE);
        voiceWidget.adjustBrightness(deltaY, (int) piece, activity.getWindow());
    }

    private void seekBy(final float deltaX, double pieceX) {
        voiceWidget.setVisibility(View.GONE);
        // The first move of a scrub captures the current playback position; later moves keep
        // building on seekPosition.
        if (seekPosition == 0 && gestureMode != GESTURE_SEEK) {
            seekPosition = playbackControl.getCurrentPosition();
        }
        if (playbackControl.isPlaying()) {
            playbackControl.pause();
            resumeAfterSeek = true;
        }
        gestureMode = GESTURE_SEEK;
        seekPixelAccum += deltaX;
        // Each whole step moves the target by 1000 against the sign of the drag, and the remainder
        // is dropped: at 8 px per step, an accumulated 20 gives 2 steps, subtracting 2000 and
        // discarding 4 px. The target is clamped to 0..duration, and seekDelta only counts the
        // steps when the new target is above 0 and not past the duration.
        if (Math.abs(seekPixelAccum) >= seekStepPixels) {
            int steps = seekPixelAccum / seekStepPixels;
            seekPosition -= steps * 1000;
            if (seekPosition > playbackControl.getDuration()) {
                seekPosition = playbackControl.getDuration();
            } else if (seekPosition > 0) {
                seekDelta = seekDelta + steps;
            }
            if (seekPosition < 0) {
                seekPosition = 0;
            }
            seekPixelAccum = 0;
        }
        // The overlay is refreshed on every move, even when no full step was reached.
        seekWidget.showProgress(seekPosition, playbackControl.getDuration(), seekDelta);
    }


}
