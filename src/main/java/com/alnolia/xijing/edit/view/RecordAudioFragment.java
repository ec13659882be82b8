/*
 * Runs the audio recording panel. A tap starts a three-second countdown paced by a Handler, and a
 * second tap after it starts recording; each phase shows in the record button's background level,
 * its text, a tip line and the delete icon. The panel reuses the fragment_capture_video layout and
 * its view ids, then retitles it and swaps in the record button background and tip when the views
 * are bound. The state field holds the current phase, read by button taps and getState, and phase
 * changes go to the host activity when it implements RecordListener. The public reset and finish
 * methods touch the bound views, so they need the view to exist.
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

public class RecordAudioFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvCancel;
    private TextView tvEnsure;
    private TextView titleText;
    private TextView recordButton;
    private TextView tipText;
    private ImageView deleteButton;

    public static final int MSG_TICK = 0;
    public static final int MSG_STOP = 1;

    private Handler handler;
    /**
     * Seconds left in the countdown; it is reset to 3 after each finished or cancelled run, so
     * every run shows 3, 2, 1.
     */
    private int countdown = 3;

    /**
     * Current phase, one of the RecordListener STATE_ constants; onRecordClick branches on it.
     */
    private int state = RecordListener.STATE_IDLE;

    private RecordListener listener;

    /**
     * Called once per MSG_TICK. Example: the first tick shows 3 and the counter becomes 2. Ticks
     * at one and two seconds show 2 and 1, and the tick at three seconds sees 0 and posts MSG_STOP
     * instead of scheduling another tick.
     */
    private void tickCountdown() {
        if (handler == null) {
            return;
        }
        if (countdown > 0) {
            // Removing queued ticks before scheduling keeps exactly one tick pending, so the count
            // cannot run faster than once a second.
            handler.removeMessages(MSG_TICK);
            handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
            if (recordButton != null) {
                recordButton.setText(String.valueOf(countdown));
                // True only on the first tick of a run: the button turns to level 1, the delete
                // icon hides and COUNTDOWN is reported once.
                if (countdown >= 3) {
                    recordButton.getBackground().setLevel(1);
                    tipText.setText(R.string.no_long_before_record);
                    deleteButton.setVisibility(View.GONE);
                    state = RecordListener.STATE_COUNTDOWN;
                    if (listener != null) {
                        listener.onStateChanged(state);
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
     * Moves from countdown to STOPPED. The digit is cleared and level 2 is shown, the counter is
     * rewound, and the next record-button tap starts recording.
     */
    private void stopRecording() {
        if (listener != null) {
            listener.onStateChanged(RecordListener.STATE_STOPPED);
        }
        if (recordButton != null) {
            recordButton.setText(null);
            recordButton.getBackground().setLevel(2);
            tipText.setText(R.string.record_stop);
        }
        countdown = 3;
        deleteButton.setVisibility(View.VISIBLE);
        state = RecordListener.STATE_STOPPED;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHandler();
    }

    /**
     * Created in onCreate, before any view exists, so ticks are routed through this handler;
     * onDestroy clears its queue and nulls it.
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
                        stopRecording();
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

    /**
     * Overrides the capture layout's defaults before the click handlers are attached, so the panel
     * opens with the audio title, the record button background and the record tip.
     */
    private void bindViews(View view) {
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvEnsure = (TextView) view.findViewById(R.id.tv_ensure);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        recordButton = (TextView) view.findViewById(R.id.tv_capture_btn);
        tipText = (TextView) view.findViewById(R.id.tv_btn_tip);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);

        titleText.setText(R.string.edit_option_audio);
        recordButton.setBackgroundResource(R.drawable.level_list_record_btn_bg);
        tipText.setText(R.string.click_start_record_audio);

        tvCancel.setOnClickListener(this);
        tvEnsure.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The listener is set only when the host activity implements RecordListener; otherwise
        // every callback below is skipped.
        if (activity instanceof RecordListener) {
            listener = (RecordListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        // Removing all callbacks and messages stops a countdown that is still running, and the
        // null handler makes tickCountdown return early.
        super.onDestroy();
        listener = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Back to IDLE without telling the listener. It also clears the button text, so a digit from
     * an interrupted countdown does not stay on screen.
     */
    private void resetRecording() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            countdown = 3;
        }
        deleteButton.setVisibility(View.GONE);
        recordButton.setText(null);
        recordButton.getBackground().setLevel(0);
        tipText.setText(R.string.click_start_record_audio);
        state = RecordListener.STATE_IDLE;
    }

    public void resetFlags() {
        resetRecording();
    }

    /**
     * Called by the host when recording ends. It cancels any countdown, keeps the delete icon and
     * level 3, and enters PAUSED, where record taps are ignored until a reset.
     */
    public void finishRecording() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            countdown = 3;
        }
        deleteButton.setVisibility(View.VISIBLE);
        recordButton.getBackground().setLevel(3);
        tipText.setText(null);
        state = RecordListener.STATE_PAUSED;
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
                onRecordClick();
                break;
            case R.id.iv_delete:
                onDeleteClick();
                break;
        }
    }

    /**
     * Both cancel and ensure pass the event to the listener before resetting, so the listener sees
     * the phase as it was.
     */
    private void onCancelClick() {
        if (listener != null) {
            listener.onRecordCancel();
        }
        resetRecording();
    }

    private void onEnsureClick() {
        if (listener != null) {
            listener.onRecordEnsure();
        }
        resetRecording();
    }

    /**
     * Taps act only in IDLE, which starts the countdown, and in STOPPED, which starts recording;
     * in the other phases they are ignored.
     */
    private void onRecordClick() {
        switch (state) {
            case RecordListener.STATE_IDLE:
                handler.sendEmptyMessage(MSG_TICK);
                break;
            case RecordListener.STATE_STOPPED:
                startRecording();
                break;
        }
    }

    private void pauseRecording() {
        if (listener != null) {
            listener.onStateChanged(RecordListener.STATE_PAUSED);
        }
        if (recordButton != null) {
            recordButton.getBackground().setLevel(0);
            tipText.setText(R.string.click_start_record_audio);
        }
        deleteButton.setVisibility(View.GONE);
        state = RecordListener.STATE_IDLE;
    }

    /**
     * The listener hears RECORDING before the button switches to level 3 and the tip is cleared.
     */
    private void startRecording() {
        if (listener != null) {
            listener.onStateChanged(RecordListener.STATE_RECORDING);
        }
        if (recordButton != null) {
            recordButton.getBackground().setLevel(3);
            tipText.setText(null);
        }
        deleteButton.setVisibility(View.VISIBLE);
        state = RecordListener.STATE_RECORDING;
    }

    /**
     * Only forwards the tap; the phase and the visuals are left for the host to change through
     * resetFlags or finishRecording.
     */
    private void onDeleteClick() {
        if (listener != null) {
            listener.onRecordDelete();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Callback contract for the host activity; its STATE_ constants are the values kept in state
     * and sent through onStateChanged.
     */
    public interface RecordListener {
        int STATE_IDLE          = 0;
        int STATE_COUNTDOWN     = 1;
        int STATE_STOPPED       = 2;
        int STATE_RECORDING     = 3;
        int STATE_PAUSED        = 4;

        void onStateChanged(int state);
        void onRecordDelete();
        void onRecordCancel();
        void onRecordEnsure();
    }
}
