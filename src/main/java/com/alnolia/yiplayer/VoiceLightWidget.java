/*
 * Overlay that changes media volume or window brightness from drag distances and shows the
 * resulting level as an icon and a percentage. Drag pixels are accumulated and applied only in
 * whole steps, whose size is derived from the screen height. Each update makes the widget visible
 * and restarts a short timer; when it fires a fade runs, and the widget is set to GONE when the
 * fade ends, which is what isShowing observes.
 */
package com.alnolia.yiplayer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.xijing.R;

public class VoiceLightWidget extends LinearLayout {

    private static final int HIDE_DELAY_MS = 500;
    private static final int MSG_HIDE = 0;
    private static final int MSG_SHOW = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    startFadeOut();
                    break;
                case MSG_SHOW:
                    show();
                    break;
                default:
                    break;
            }
        }
    };
    private static final float PERCENT_SCALE = 100.0f;
    //view
    private ImageView statusImage;
    private TextView percentageText;

    private AudioManager audioManager;
    private int maxVolume;
    private int volumeStepUnit;
    /**
     * Pixels dragged but not yet turned into a whole volume level.
     */
    private int pendingVolumeDelta;

    private float brightnessStepUnit;
    private float pendingBrightnessDelta;

    private Animation fadeAnimation;

    public VoiceLightWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.voice_light_widget, this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Pixels per volume level: 70% of the screen height split over the levels, e.g. 1920 px
        // and 15 levels give 1344 / 15 = 89 px.
        volumeStepUnit = (int) (0.7 * screenHeight) / maxVolume;
        // Pixels per 1% of brightness, e.g. 19.2 for a 1920 px tall screen.
        brightnessStepUnit = screenHeight / PERCENT_SCALE;
        // Fades from full to half opacity over 300 ms; the listener then hides the view.
        fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new FadeOutListener());
    }

    @Override
    protected void onFinishInflate() {
        // Child references are only bound when this widget is itself inflated from a layout; if it
        // is built in code they stay null.
        bindViews();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    private void startFadeOut() {
        clearAnimation();
        startAnimation(fadeAnimation);
    }

    private void show() {
        setVisibility(View.VISIBLE);
    }

    private void bindViews() {
        statusImage = (ImageView) findViewById(R.id.status);
        percentageText = (TextView) findViewById(R.id.percentage);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void adjustVolume(float deltaY, int distance) {
        // Levels change by integer division of the pending pixels, so 200 px at 89 px per level
        // adds 2 and the 22 px remainder is discarded. The result is clamped to the stream's
        // range, and flag 0 asks for no system volume UI.
        pendingVolumeDelta += (int) deltaY;
        if (Math.abs(pendingVolumeDelta) >= volumeStepUnit) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + pendingVolumeDelta / volumeStepUnit;
            if (volume < 0) {
                volume = 0;
            } else if (volume > maxVolume) {
                volume = maxVolume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            pendingVolumeDelta = 0;
        }
        updateVolumeStatus();
    }

    public float readScreenBrightness(Context context){
        ContentResolver cr = context.getContentResolver();
        int brightnessValue = 0;
        try {
            brightnessValue = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The system setting is scaled from 0..255 to 0..1; a missing setting yields 0.
        return brightnessValue / 255.0f;
    }
    public void adjustBrightness(float deltaY, int distance, Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        pendingBrightnessDelta += deltaY;
        // -1 means the window follows the system brightness, so the system value becomes the
        // starting point.
        if(layoutParams.screenBrightness == -1) {
            layoutParams.screenBrightness = readScreenBrightness(getContext());
        }
        if(Math.abs(pendingBrightnessDelta) >= brightnessStepUnit) {
            // Pending pixels are divided by stepUnit * 100, which equals the screen height, so
            // dragging one full screen height changes brightness by 1.0. The result is kept within
            // 0.01..1.
            layoutParams.screenBrightness += pendingBrightnessDelta/(brightnessStepUnit*PERCENT_SCALE);
            if (layoutParams.screenBrightness > 1.0f) {
                layoutParams.screenBrightness = 1.0f;
            }
            if (layoutParams.screenBrightness <= 0.01f) {
                layoutParams.screenBrightness = 0.01f;
            }
            window.setAttributes(layoutParams);
            pendingBrightnessDelta = 0;
        }
        // The indicator is refreshed even when no step was applied.
        updateBrightnessStatus(layoutParams.screenBrightness);
    }

    private void updateBrightnessStatus(float currentBrightness) {
        int res;
        if (currentBrightness <= 0.01f) {
            res = R.drawable.player_controller_light_status_0;
        } else if (currentBrightness <= 0.25f) {
            res = R.drawable.player_controller_light_status_1;
        } else if (currentBrightness <= 0.5f) {
            res = R.drawable.player_controller_light_status_2;
        } else if (currentBrightness < 1.0f) {
            res = R.drawable.player_controller_light_status_3;
        } else {
            res = R.drawable.player_controller_light_status_4;
        }
        showStatus(res, (int)(currentBrightness * PERCENT_SCALE));
    }

    private void updateVolumeStatus() {
        // Includes the pending pixels so the readout moves between levels: at level 7 with 44 px
        // pending, 89 px per level and 15 levels, (623 + 44) / 1335 gives 0.4996, shown as 49%
        // with the status_1 icon.
        float percentage = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeStepUnit + pendingVolumeDelta) / (maxVolume * volumeStepUnit);
        if (percentage > 1.0f) {
            percentage = 1.0f;
        }
        if (percentage < 0.0f) {
            percentage = 0.0f;
        }
        int res;
        if (percentage == 0.0f) {
            res = R.drawable.player_controller_volume_status_0;
        } else if (percentage <= 0.5f) {
            res = R.drawable.player_controller_volume_status_1;
        } else if (percentage < 1.0f) {
            res = R.drawable.player_controller_volume_status_2;
        } else {
            res = R.drawable.player_controller_volume_status_3;
        }
        showStatus(res, (int)(percentage * PERCENT_SCALE));
    }

    private void showStatus(int resource, int percentage) {
        statusImage.setImageResource(resource);
        percentageText.setText(percentage + "%");
        // Each update posts a show and replaces any queued hide with a fresh one 500 ms later, so
        // the overlay stays up while adjustments keep coming and starts fading 500 ms after the
        // last one.
        handler.sendEmptyMessage(MSG_SHOW);
        Message hideMessage = handler.obtainMessage(MSG_HIDE);
        handler.removeMessages(MSG_HIDE);
        handler.sendMessageDelayed(hideMessage, HIDE_DELAY_MS);
    }

    public class FadeOutListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
