/*
 * Drives a capture button through a three-second countdown and then into recording, showing each
 * phase through the button's background level, its text, a tip line and whether the delete icon is
 * visible. A Handler created in onCreate paces the countdown: each MSG_TICK reschedules itself a
 * second later until the counter runs out, and then MSG_STOP moves to the stopped phase. The state
 * field holds the current phase. Button taps and getState read it, and each phase change is
 * reported to the host activity when that activity implements CaptureListener. The public reset
 * and finish methods use the views bound in onViewCreated, so they need the view to exist.
 */
package com.alnolia.xijing.edit.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.xijing.R;
import com.alnolia.xijing.app.BaseFragment;

public class CaptureVideoFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvCancel;
    private TextView tvEnsure;
    private TextView captureButton;
    private TextView tipText;
    private ImageView deleteButton;

    public static final int MSG_TICK = 0;
    public static final int MSG_STOP = 1;

    private Handler handler;
    /**
     * Seconds left in the countdown. It starts at 3 and goes back to 3 whenever the countdown ends
     * or is cancelled, so every run counts 3, 2, 1.
     */
    private int countdown = 3;

    /**
     * Current phase, one of the CaptureListener STATE_ constants; it decides what a tap on the
     * capture button does.
     */
    private int state = CaptureListener.STATE_IDLE;

    private CaptureListener listener;

    /**
     * Runs once per MSG_TICK. From a tap: 3 is shown and the COUNTDOWN phase begins, then 2 and 1
     * follow a second apart. The fourth tick finds 0 and posts MSG_STOP, so the stop comes about
     * three seconds after the tap.
     */
    private void tickCountdown() {
        if (handler == null) {
            return;
        }
        if (countdown > 0) {
            // Dropping any queued tick first leaves a single tick pending, so extra ticks cannot
            // speed up the count.
            handler.removeMessages(MSG_TICK);
            handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
            if (captureButton != null) {
                captureButton.setText(String.valueOf(countdown));
                // Only the first tick of a run, with the counter still at 3, changes the visuals
                // and reports the COUNTDOWN phase; later ticks only update the number.
                if (countdown >= 3) {
                    captureButton.getBackground().setLevel(1);
                    tipText.setText(R.string.no_long_before_capture);
                    deleteButton.setVisibility(View.GONE);
                    state = CaptureListener.STATE_COUNTDOWN;
                    if (listener != null) {
                        listener.onStateChanged2(state);
                    }
                }
            }
            countdown--;
        } else {
            handler.removeMessages(MSG_STOP);
            handler.sendEmptyMessage(MSG_STOP);
        }
    }

    /**
     * Ends the countdown. The listener hears STATE_STOPPED before the UI changes, and the counter
     * is rewound for the next run. In this phase the next capture-button tap starts recording.
     */
    private void stopCapture() {
        if (listener != null) {
            listener.onStateChanged2(CaptureListener.STATE_STOPPED);
        }
        if (captureButton != null) {
            captureButton.setText(null);
            captureButton.getBackground().setLevel(2);
            tipText.setText(R.string.capture_stop);
        }
        countdown = 3;
        deleteButton.setVisibility(View.VISIBLE);
        state = CaptureListener.STATE_STOPPED;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHandler();
    }

    /**
     * The anonymous handler refers back to this fragment; onDestroy empties its queue and drops it
     * so no queued tick runs after destruction.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_TICK:
                        tickCountdown();
                        break;
                    case MSG_STOP:
                        stopCapture();
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_capture_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvEnsure = (TextView) view.findViewById(R.id.tv_ensure);
        captureButton = (TextView) view.findViewById(R.id.tv_capture_btn);
        tipText = (TextView) view.findViewById(R.id.tv_btn_tip);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);

        tvCancel.setOnClickListener(this);
        tvEnsure.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The host activity becomes the listener only if it implements CaptureListener; otherwise
        // every notification in this class is skipped.
        if (activity instanceof CaptureListener) {
            listener = (CaptureListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing with a null token removes every pending tick and stop message, and with the
        // handler null, later calls to tickCountdown return at once.
        super.onDestroy();
        listener = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Returns to the idle phase. Pending messages are dropped, the counter is rewound, the delete
     * icon is hidden and the button shows background level 0 with the start tip. Unlike
     * stopCapture, it sends no state to the listener.
     */
    public void resetFlags() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            countdown = 3;
        }
        deleteButton.setVisibility(View.GONE);
        captureButton.getBackground().setLevel(0);
        tipText.setText(R.string.click_start_capture_video);
        state = CaptureListener.STATE_IDLE;
    }

    public void reset() {
        resetFlags();
    }

    /**
     * Called from outside once capture is done. It cancels any countdown, shows level 3 with the
     * delete icon and enters PAUSED, a phase in which the capture button ignores taps until a
     * reset.
     */
    public void finishCapture() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            countdown = 3;
        }
        deleteButton.setVisibility(View.VISIBLE);
        captureButton.getBackground().setLevel(3);
        tipText.setText(null);
        state = CaptureListener.STATE_PAUSED;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                onCancelClick();
                break;
            case R.id.tv_ensure:
                onEnsureClick();
                break;
            case R.id.tv_capture_btn:
                onCaptureClick();
                break;
            case R.id.iv_delete:
                onDeleteClick();
                break;
        }
    }

    /**
     * Cancel and ensure both notify the listener first and then return the fragment to idle.
     */
    private void onCancelClick() {
        if (listener != null) {
            listener.onCaptureCancel();
        }
        resetFlags();
    }

    private void onEnsureClick() {
        if (listener != null) {
            listener.onCaptureEnsure();
        }
        resetFlags();
    }

    /**
     * Only IDLE starts the countdown and only STOPPED starts recording; taps during COUNTDOWN,
     * RECORDING or PAUSED do nothing.
     */
    private void onCaptureClick() {
        switch (state) {
            case CaptureListener.STATE_IDLE:
                handler.sendEmptyMessage(MSG_TICK);
                break;
            case CaptureListener.STATE_STOPPED:
                startCapture();
                break;
        }
    }

    private void pauseCapture() {
        if (listener != null) {
            listener.onStateChanged2(CaptureListener.STATE_PAUSED);
        }
        if (captureButton != null) {
            captureButton.getBackground().setLevel(0);
            tipText.setText(R.string.click_start_capture_video);
        }
        deleteButton.setVisibility(View.GONE);
        state = CaptureListener.STATE_IDLE;
    }

    /**
     * Enters RECORDING with background level 3; the listener is told before the UI changes.
     */
    private void startCapture() {
        if (listener != null) {
            listener.onStateChanged2(CaptureListener.STATE_RECORDING);
        }
        if (captureButton != null) {
            captureButton.getBackground().setLevel(3);
            tipText.setText(null);
        }
        deleteButton.setVisibility(View.VISIBLE);
        state = CaptureListener.STATE_RECORDING;
    }

    /**
     * Deletion is left to the listener; the phase and the UI stay as they are.
     */
    private void onDeleteClick() {
        if (listener != null) {
            listener.onCaptureDelete();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Host callback contract; the constants are the phase values kept in state and passed to
     * onStateChanged2.
     */
    public interface CaptureListener {
        int STATE_IDLE          = 0;
        int STATE_COUNTDOWN     = 1;
        int STATE_STOPPED       = 2;
        int STATE_RECORDING     = 3;
        int STATE_PAUSED        = 4;

        void onStateChanged2(int state);
        void onCaptureDelete();
        void onCaptureCancel();
        void onCaptureEnsure();
    }
}
