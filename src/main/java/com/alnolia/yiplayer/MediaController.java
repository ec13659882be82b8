/*
 * Provides the on-screen control layer of a video player: play/pause, a seek bar mirrored by a
 * thin bottom bar, a lock button, quality and episode popups, share and back buttons, and
 * switching between portrait and landscape. Playback is read and driven only through
 * MediaPlayerControl, and user actions go out through PanelListener, PlayModeListener,
 * FlowPlayModeListener, VisibilityListener and PlayerStatistics. Callers set the play list, mode
 * and player, then call setAnchorView, which inflates the layout, binds widgets and attaches the
 * controller to the anchor; applyPlayMode rebinds the same root for each new mode. A Handler runs
 * two timed loops: MSG_HIDE auto-hides the panels, and MSG_PROGRESS refreshes the bars and time
 * labels once per second while playing.
 */
package com.alnolia.yiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolia.common.util.Logger;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.yiplayer.data.PlayItem;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.data.PlaybackControl;
import com.alnolia.yiplayer.data.PlayerHolder;
import com.alnolia.yiplayer.player.PlayerStatistics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaController extends FrameLayout implements OrientationListener.OnRotationListener
{
	private static final String TAG = "MediaController";
	/**
	 * Milliseconds the panels stay up before MSG_HIDE fires; the play button tap uses a sixth of
	 * it, 500 ms.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int MSG_HIDE = 1;
	private static final int MSG_PROGRESS = 2;

	/**
	 * When true, resuming playback starts at once instead of waiting for NetworkAlertManager's
	 * deferred check.
	 */
	private boolean skipNetworkCheck = false;
    /**
     * The lock button toggles locked; while it is true, onRotationChanged ignores the sensor and
     * setLockedState keeps the progress area, top panel and play button invisible.
     */
    private boolean fromXml = false, locked = false;
	/**
	 * Set the first time bindViews adds this view to the anchor; showController and hideRunnable
	 * do nothing until then.
	 */
	protected boolean attached;
	/**
	 * seeking is true between touch start and stop on the seek bar and makes updateProgress return
	 * 0 without touching the bars; wasPlayingBeforeSeek decides whether playback resumes on
	 * release.
	 */
	private boolean shown, seeking, wasPlayingBeforeSeek;
	/**
	 * Maximum music-stream volume, used to scale the 0-100 volume bar into stream steps.
	 */
	private int maxVolume;
	private AudioManager audioManager;
	/**
	 * formatBuilder and formatter share one buffer; formatTime clears it on every call, so each
	 * returned string is built fresh.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;
	private GestureController touchListener;
	private MediaPlayerControl mediaPlayer;
	private Context context;
	private ViewGroup anchorView;
	/**
	 * Chooses which bottom sub-layout bindViews inflates and whether landscape behaviour such as
	 * navigation-bar hiding and the lock button applies.
	 */
	private PlayMode playMode = PlayMode.PORTRAIT;
    /**
     * Cleared by suspendAutoRotate after a manual mode switch; onRotationChanged then skips one
     * orientation change and sets it back to true.
     */
    private boolean rotationEnabled = true;
    /**
     * Last orientation read from the sensor or implied by setPlayMode; onRotationChanged acts only
     * on a reading that differs from it.
     */
    private int curOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private LinearLayout backLayout, permanentBackLayout;
	private LinearLayout progressLayout;
	private RelativeLayout largeLayout, smallLayout;
	private View rootView;//控制条根布局
	private RelativeLayout controllerLayout;
	private RelativeLayout topPanel;
	private ImageButton playButton, lockButton;
	private RelativeLayout qualityLayout;
	private RelativeLayout episodeSwitchLayout;
	private RelativeLayout changePlayModeLayout;
	private ImageView changePlayModeIcon;
	private ImageView shareButton;
	private ImageView backButton;
	private ImageView permanentBackButton;
	private ImageView permanentShareButton;
	private KankanVideoSeekBar progressBar;
	private KankanVideoSeekBar bottomProgressBar;
	private TextView episodeSwitchText;
	private TextView qualityText;
	private TextView totalTimeText, currentTimeText, titleText;
	private QualityPopup qualityPanel;
	private VideoView.SourceType playDataType;
	private EpisodeSwitchPopup episodePanel;

	private FullscreenController uiHider;

	/**
	 * Default quality list, highest first; showQualityPanel builds a separate local list from the
	 * current item's levels.
	 */
	private List<VideoQuality> qualities;

	private PanelListener panelListener;
	private PlayModeListener playModeListener;
	private FlowPlayModeListener flowPlayModeListener;
	private PlayerStatistics statistics;
	private PlayerHolder playList;
	private int pendingCount;

	/**
	 * When set, the permanent back layout stays visible in PORTRAIT even while the controller
	 * panels are hidden.
	 */
	private boolean topPermanentPortrait;
	private boolean shareVisible;
	/**
	 * One Rect reused by isTouchInside so touch checks do not allocate per event.
	 */
	private Rect hitRect;
	private OnActionListener mediaSource;
	private String videoTitle;

	private VisibilityListener visibilityListener;

	private OrientationListener orientationSensor;

	private Handler handler = new MessageHandler(this);

	/**
	 * Holds the controller only through a WeakReference, so delayed messages still queued do not
	 * keep it reachable; messages are dropped once the controller or its player is gone.
	 */
	private static class MessageHandler extends Handler
	{
		private final WeakReference<MediaController> controllerRef;

		MessageHandler(MediaController controller)
		{
			this.controllerRef = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MediaController controller = controllerRef.get();
			if (controller == null || controller.mediaPlayer == null)
			{
				return;
			}

			int pos;
			switch (msg.what)
			{
				// Auto-hide: hides the panels and the system UI, then brings back the thin bottom
				// progress bar.
				case MSG_HIDE:
					controller.hideController();
					controller.hideUi();
					controller.showProgressBar();
					break;

				case MSG_PROGRESS:
					// The tick loop stops by itself while paused or seeking; startProgressUpdates
					// or the end of a seek starts it again.
					if (!controller.seeking && controller.mediaPlayer.isPlaying())
					{
						pos = controller.updateProgress();
						// Aligns the next tick to the next whole second of playback: at position
						// 12,340 ms the delay is 1000 - 340 = 660 ms, so the update lands at
						// 13,000.
						sendMessageDelayed(obtainMessage(MSG_PROGRESS), 1000 - (pos % 1000));
					}
					break;
			}
		}
	}

	/**
	 * Data type.
	 */
	public VideoView.SourceType getPlayDataType()
	{
		return playDataType;
	}


	/**
	 * Only stores the flag if views are not bound yet; bindViews applies it when the layout is
	 * built.
	 */
	public void setTopPermanentPortrait(boolean permanent)
	{
		this.topPermanentPortrait = permanent;
		if (permanentBackLayout!=null)
		{
			permanentBackLayout.setVisibility(permanent ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Like the permanent-back flag, shareVisible is also applied later by bindViews.
	 */
	public void setShareVisibility(boolean visibility)
	{
		shareVisible = visibility;
		if (shareButton != null)
		{
			shareButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}

	public void setPlayerStatistics(PlayerStatistics statistics)
	{
		this.statistics = statistics;
	}

	public PlayerStatistics getPlayerStatistics()
	{
		return statistics;
	}

	/**
	 * Main constructor: builds the time formatter, reads the maximum music volume, takes focus so
	 * keys reach dispatchKeyEvent, sets the default quality list, and creates the orientation
	 * listener that enableOrientationSensor and disableOrientationSensor turn on and off.
	 */
	public MediaController(Context context, OnActionListener mediaSource, boolean skipNetworkCheck)
	{
		super(context);

		this.context = context;
		this.skipNetworkCheck = skipNetworkCheck;
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		setFitsSystemWindows(true);

		setFocusable(true);
		setFocusableInTouchMode(true);
		// Child buttons get focus first, with the controller itself as the fallback for key
		// events.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		requestFocus();

		this.mediaSource = mediaSource;

		initQualities();

		orientationSensor = new OrientationListener(context, SensorManager.SENSOR_DELAY_NORMAL, this);
	}

	/**
	 * Seeds curOrientation to match the mode, so a first sensor reading that agrees with it is not
	 * treated as a change.
	 */
	public void setPlayMode(PlayMode playMode)
	{
		this.playMode = playMode;
		switch (this.playMode)
		{
			case PORTRAIT:
			case FLOW:
			case OTHER:
				curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case LANDSCAPE:
			case ALWAYS_LANDSCAPE:
			case FLOW_LANDSCAPE:
				curOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}
	}

	public PlayMode getPlayMode()
	{
		return playMode;
	}

	public MediaController(Context context, boolean skipNetworkCheck)
	{
		this(context, null, skipNetworkCheck);
	}

	// Used when the controller is inflated from XML.
	public MediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		rootView = null;

		this.context = context;
		fromXml = true;
	}

	public MediaController(Context context)
	{
		this(context, null, false);
	}

	/**
	 * this(context) passes a null listener and no source type, so both are assigned afterwards.
	 */
	public MediaController(Context context, OnActionListener mediaSource, VideoView.SourceType type)
	{
		this(context);
		this.mediaSource = mediaSource;
		playDataType = type;
	}

    /**
     * Example: in PORTRAIT while playing, a LANDSCAPE reading differs from curOrientation
     * (PORTRAIT), so applyPlayMode(LANDSCAPE) runs; FLOW and FLOW_LANDSCAPE hand the switch to
     * flowPlayModeListener. Outside a playback state only curOrientation is updated.
     */
    @Override
    public void onRotationChanged(int rotation, int orientation)
    {
        // curOrientation is updated even when the mode switch itself is skipped, so the same
        // reading will not trigger again later.
        if (!locked && orientation != curOrientation)
        {
            curOrientation = orientation;
            if (rotationEnabled)
            {
                switch (orientation)
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        if (mediaPlayer != null && mediaPlayer.isInPlaybackState())
                        {
                            if (playMode == PlayMode.PORTRAIT)
                            {
                                applyPlayMode(PlayMode.LANDSCAPE);
                            }
                            if (playMode == PlayMode.FLOW && flowPlayModeListener != null)
                            {
                                flowPlayModeListener.onFlowModeRequested();
                            }
                        }
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        if (mediaPlayer != null && mediaPlayer.isInPlaybackState())
                        {
                            if (playMode == PlayMode.LANDSCAPE)
                            {
                                applyPlayMode(PlayMode.PORTRAIT);
                            }
                            if (playMode == PlayMode.FLOW_LANDSCAPE && flowPlayModeListener != null)
                            {
                                flowPlayModeListener.onFlowModeRequested();
                            }
                        }
                        break;
                }
            }
            else
            {
                // Exactly one orientation change is absorbed after a manual switch; the next
                // differing reading acts normally.
                rotationEnabled = true;
            }
        }
    }

	public int getCurOrientation()
	{
		return curOrientation;
	}

	/**
	 * Called with the mode just switched to by hand. If the last sensed orientation disagrees with
	 * it, the next sensor change is ignored so the device does not rotate straight back. Example:
	 * the user taps fullscreen holding the phone upright, curOrientation is PORTRAIT, the mode is
	 * LANDSCAPE, so rotationEnabled becomes false. ALWAYS_LANDSCAPE and FLOW_LANDSCAPE match no
	 * case and leave rotation enabled.
	 */
	public void suspendAutoRotate(PlayMode curMode)
	{
		switch (curMode)
		{
			case PORTRAIT:
			case FLOW:
			case OTHER:
				if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || curOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
					rotationEnabled = false;
				}
				break;
			case LANDSCAPE:
				if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || curOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
				{
					rotationEnabled = false;
				}
				break;
		}
	}

	public void enableOrientationSensor()
	{
		if (orientationSensor != null)
		{
			orientationSensor.enable();
		}
	}

	public void disableOrientationSensor()
	{
		if (orientationSensor != null)
		{
			orientationSensor.disable();
		}
	}

	private void initQualities()
	{
		qualities = new ArrayList<VideoQuality>();

		qualities.add(VideoQuality.SUPER_1080P);
		qualities.add(VideoQuality.HIGH_720P);
		qualities.add(VideoQuality.NORMAL_480P);
		qualities.add(VideoQuality.SMOOTH_320P);
	}

	/**
	 * The XML constructor leaves rootView null, so for inflated controllers binding happens later
	 * through setAnchorView.
	 */
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		if (this.rootView != null)
			bindViews(this.rootView);
	}

	/**
	 * Refreshes the play button's selected state at once; it has no effect until views are bound.
	 */
	public void setMediaPlayer(MediaPlayerControl player)
	{
		mediaPlayer = player;
		updatePlayButtonState();
	}

	/**
	 * Set the view that acts as the anchor for the control view. This can for
	 * example be a VideoView, or your Activity's main view.
	 *
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(ViewGroup view)
	{
		anchorView = view;
		if (anchorView != null)
		{
			// Gestures on the anchor go to the gesture controller only while the player is in a
			// playback state and not complete; otherwise false lets the anchor's normal handling
			// continue.
			anchorView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					boolean handled;
					if (touchListener != null && mediaPlayer != null && mediaPlayer
							.isInPlaybackState() && !mediaPlayer.isPlaybackComplete())
					{
						touchListener.handleTouch(motionEvent);
						handled = true;
					} else
					{
						handled = false;
					}
					return handled;
				}
			});
		}

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Any earlier controller view is removed, so calling setAnchorView again rebuilds from
		// scratch; createControllerView binds the views and, on the first bind, attaches this view
		// to the anchor.
		removeAllViews();
		View v = createControllerView();
		addView(v, frameParams);

		updateQualityButton();
	}

	/**
	 * Create the view that holds the widgets that control playback. Derived
	 * classes can override this to create their own.
	 *
	 * @return The controller view.
	 */
	protected View createControllerView()
	{
		// Inflated with a null parent, so its layout params come from the addView call in
		// setAnchorView.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.media_controller, null);
		bindViews(rootView);
		return rootView;
	}

	protected int getControllerLayout()
	{
		return R.layout.media_controller;
	}

	// Binds the controller widgets found under the given root view.
	private void bindViews(View root)
	{
		// Clears any pending tick so a rebind does not leave two progress loops running; a new
		// tick is queued once the seek bar is bound.
		handler.removeMessages(MSG_PROGRESS);

		controllerLayout = (RelativeLayout) root.findViewById(R.id.rl_controller);

		titleText = (TextView) root.findViewById(R.id.player_title);
		topPanel = (RelativeLayout) root.findViewById(R.id.player_top_pannel);
		lockButton = (ImageButton) root.findViewById(R.id.lock);
		// The lock button is offered in the landscape modes and OTHER, hidden in PORTRAIT and
		// FLOW.
		if (playMode == PlayMode.PORTRAIT || playMode == PlayMode.FLOW)
			lockButton.setVisibility(View.GONE);
		else
			lockButton.setVisibility(View.VISIBLE);
		bottomProgressBar = (KankanVideoSeekBar) root.findViewById(R.id.seekbar_video_progress_bottom);
		// The bottom bar only displays progress; seeking goes through the main bar.
		bottomProgressBar.setEnabled(false);
		progressLayout = (LinearLayout) root.findViewById(R.id.layout_video_progress_controller);

		backLayout = (LinearLayout) root.findViewById(R.id.rlayout_back);
		backButton = (ImageView) root.findViewById(R.id.player_btn_goback);

		permanentBackLayout = (LinearLayout) root.findViewById(R.id.rlayout_back_permanent);
		permanentBackLayout.setVisibility(topPermanentPortrait ? View.VISIBLE : View.GONE);

		// The permanent back layout overlays the video when shown, so it forwards gestures too and
		// returns the gesture controller's result, or false outside playback.
		permanentBackLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				boolean handled = (touchListener != null && mediaPlayer != null && mediaPlayer
						.isInPlaybackState() && !mediaPlayer.isPlaybackComplete()) && (touchListener.handleTouch(motionEvent));
				return handled;
			}
		});

		permanentBackButton = (ImageView) root.findViewById(R.id.player_btn_goback_permanent);

		if (backButton != null)
		{
			backButton.setOnClickListener(backPressListener);
		}

		if (permanentBackButton != null)
		{
			permanentBackButton.setOnClickListener(backPressListener);
		}


		// Each mode clears progressLayout and inserts its own sub-layout; this must happen before
		// the findViewById lookups below, since the play button, seek bar and labels may live in
		// that sub-layout.
		if (playMode == PlayMode.LANDSCAPE || playMode == PlayMode.ALWAYS_LANDSCAPE
				|| playMode == PlayMode.FLOW_LANDSCAPE)
		{
			progressLayout.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LayoutInflater inflater = LayoutInflater.from(context);

			// 为虚拟按键留下位置
			params.rightMargin = NavigationBarUtil.getInstance().getNavigationBarHeight();

			largeLayout = (RelativeLayout) inflater.inflate(R.layout.media_controller_large, null);
			largeLayout.setLayoutParams(params);
			progressLayout.addView(largeLayout);
			titleText.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.VISIBLE);
            NavigationBarUtil.getInstance().hideNavigationBar(rootView);
		} else if (playMode == PlayMode.PORTRAIT || playMode == PlayMode.FLOW || playMode == PlayMode.OTHER)
		{
			progressLayout.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LayoutInflater inflater = LayoutInflater.from(context);
			smallLayout = (RelativeLayout) inflater.inflate(R.layout.media_controller_small, null);

			smallLayout.setLayoutParams(params);
			progressLayout.addView(smallLayout);
			titleText.setVisibility(View.INVISIBLE);
			// Of the small-layout modes only PORTRAIT shows the back button; FLOW and OTHER hide
			// it.
			if (playMode == PlayMode.PORTRAIT)
				backLayout.setVisibility(View.VISIBLE);
			else
				backLayout.setVisibility(View.GONE);
		}

		// First bind only: the controller is added at the bottom of the anchor, removeView first
		// so it is never added twice; attached then stays true on later rebinds.
		if (!attached && !shown && anchorView != null)
		{
			updateProgress();

			if (playButton != null)
				playButton.requestFocus();

			updatePlayButtonEnabled();

			FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

			anchorView.removeView(this);
            anchorView.addView(this, tlp);

			attached = true;
		}

		// Every bind leaves the panels hidden with the bottom bar showing; showController is
		// needed to reveal them.
		controllerLayout.setVisibility(GONE);
        showProgressBar();
		shown = false;

		requestLayout();

		playButton = (ImageButton) root.findViewById(R.id.iv_video_playback);
		if (playButton != null)
		{
			playButton.requestFocus();
			playButton.setOnClickListener(playPauseClickListener);
		}


		shareButton = (ImageView) root.findViewById(R.id.iv_share);
		shareButton.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
		permanentShareButton = (ImageView) root.findViewById(R.id.iv_share_permanent);
		if (shareButton != null)
		{
			shareButton.setOnClickListener(shareClickListener);
		}
		if (permanentShareButton!=null)
		{
			permanentShareButton.setOnClickListener(shareClickListener);
		}

		updatePlayButtonState();

		progressBar = (KankanVideoSeekBar) root.findViewById(R.id.seekbar_video_progress);
		if (progressBar != null)
		{
			// Live streams get no seek listener, so dragging the bar does not seek.
			if (playDataType != VideoView.SourceType.LIVE_STREAM)
				progressBar.setOnSeekBarChangeListener(seekListener);
			// Both bars use a 0..1000 range; updateProgress maps position to per-mille of
			// duration.
			progressBar.setMax(1000);
			bottomProgressBar.setMax(1000);

			int delay;
			int pos = updateProgress();
			// The first tick is aligned to the next whole second; at position 0 the delay is 1000
			// ms.
			delay = 1000 - (pos % 1000);
			handler.sendEmptyMessageDelayed(MSG_PROGRESS, delay);
		}

		totalTimeText = (TextView) root.findViewById(R.id.tv_video_total_time);
		currentTimeText = (TextView) root.findViewById(R.id.tv_video_current_time);
		qualityLayout = (RelativeLayout) root.findViewById(R.id.layout_quality);
		qualityText = (TextView) root.findViewById(R.id.tv_quality);
		if (qualityLayout != null)
		{
			// Quality choice is offered only for a PlayQueue play list; other list types hide the
			// button.
			if (playList instanceof PlayQueue)
			{
				qualityLayout.setOnClickListener(qualityClickListener);
				updateQualityButton();
			} else
			{
				qualityLayout.setVisibility(View.GONE);
			}
		}

		episodeSwitchLayout = (RelativeLayout) root.findViewById(R.id.rl_episode_switch);
		if (episodeSwitchLayout != null)
		{
			episodeSwitchText = (TextView) root.findViewById(R.id.tv_episode_switch);

			// The episode label is shown only when the list has more than one entry.
			if (playList.getEntryCount() > 1)
			{
				episodeSwitchText.setVisibility(View.VISIBLE);
			} else
			{
				episodeSwitchText.setVisibility(View.GONE);
			}
			episodeSwitchLayout.setOnClickListener(episodeClickListener);
		}

		changePlayModeLayout = (RelativeLayout) root.findViewById(R.id.rl_change_playmode);
		changePlayModeIcon = (ImageView) root.findViewById(R.id.iv_change_playmode);
		if (changePlayModeLayout != null)
		{
			// FLOW hands the switch to flowPlayModeListener, LANDSCAPE goes back to portrait, and
			// any other mode goes to landscape; suspendAutoRotate then keeps the sensor from
			// undoing the manual change.
			changePlayModeLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (playMode == PlayMode.FLOW)
					{
						if (flowPlayModeListener != null)
						{
							flowPlayModeListener.onFlowModeRequested();
							suspendAutoRotate(PlayMode.FLOW);
						}
					} else if (playMode == PlayMode.LANDSCAPE)
					{
						applyPlayMode(PlayMode.PORTRAIT);
						suspendAutoRotate(PlayMode.PORTRAIT);
					} else
					{
						applyPlayMode(PlayMode.LANDSCAPE);
						suspendAutoRotate(PlayMode.LANDSCAPE);
					}

					// Auto-rotation is suspended only when suspendAutoRotate finds a mismatch.
				}
			});
		}

		lockButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passing true also hides or shows the system UI, which the showController path
				// does not; statistics receive the new lock state.
				locked = !locked;
				setLockedState(true);
				if (statistics != null)
					statistics.onLockChanged(locked);
			}
		});
	}

	public void showPlayButton()
	{
		if (playButton != null)
		{
			playButton.setVisibility(View.VISIBLE);
		}
	}

	public void hidePlayButton()
	{
		if (playButton != null)
		{
			playButton.setVisibility(View.GONE);
		}
	}

	public void hidePlayModeIcon()
	{
		if (changePlayModeIcon != null)
		{
			changePlayModeIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * ALWAYS_LANDSCAPE and FLOW_LANDSCAPE are fixed, so calls made while in them return unchanged.
	 * Otherwise it requests the sensor-landscape or sensor-portrait orientation, notifies the mode
	 * listener and statistics, toggles the navigation bar, then rebinds views for the new mode.
	 * context must be an Activity because of the cast.
	 */
	public void applyPlayMode(PlayMode model)
	{
		if (playMode == PlayMode.ALWAYS_LANDSCAPE || playMode == PlayMode.FLOW_LANDSCAPE)
		{
			return;
		}

		playMode = model;
		if (playMode == PlayMode.LANDSCAPE)
		{
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (playModeListener != null)
			{
				playModeListener.onLandscapeRequested();
			}
			if (statistics != null)
				statistics.onFullscreenChanged(true);
            NavigationBarUtil.getInstance().hideNavigationBar(rootView);
		} else
		{
			// Any open quality or episode popup is dismissed before the rebind replaces the
			// widgets it was shown at.
			hideQualityPanel();
			hideEpisodePanel();
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			if (playModeListener != null)
			{
				playModeListener.onPortraitRequested();
			}
			if (statistics != null)
				statistics.onFullscreenChanged(false);
            NavigationBarUtil.getInstance().showNavigationBar(rootView);
		}

        // The rebind installs the new mode's layout and leaves the panels hidden.
        if (rootView != null)
			bindViews(rootView);
		updatePermanentBackVisibility();
	}

	public void setCurEpisodeIndex(int index)
	{
		if (episodePanel != null)
		{
			episodePanel.setSelectedIndex(index);
		}
	}

	public void markEpisodePlayed(int index)
	{
		if (episodePanel != null)
		{
			episodePanel.markEpisodePlayed(Integer.valueOf(index));
		}
	}

	public void setPlayModeListener(PlayModeListener listener)
	{
		playModeListener = listener;
	}

	public void setFlowPlayModeListener(FlowPlayModeListener listener)
	{
		flowPlayModeListener = listener;
	}

	private void showProgressBar()
	{
		if (bottomProgressBar != null)
		{
			bottomProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar()
	{
		if (bottomProgressBar != null)
		{
			bottomProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Removing first keeps repeated calls from stacking loops; the immediate tick ends itself if
	 * the player is not playing.
	 */
	public void startProgressUpdates()
	{
		handler.removeMessages(MSG_PROGRESS);
		handler.sendEmptyMessage(MSG_PROGRESS);
	}

	public void showControllerDefault()
	{
		showController(DEFAULT_TIMEOUT);
	}

	/**
	 * Only ever disables the button, when the player cannot pause; an IncompatibleClassChangeError
	 * from canPause is swallowed and leaves the button as it was.
	 */
	private void updatePlayButtonEnabled()
	{
        if (mediaPlayer != null)
        {
            try
            {
                if (playButton != null && !mediaPlayer.canPause())
                {
                    playButton.setEnabled(false);
                }
            }
            catch (IncompatibleClassChangeError e)
            {
                // ignored on purpose
            }
        }
	}

	/**
	 * Does nothing until a play list is set.
	 */
	private void enablePlayButton()
	{
		if (playList == null)
			return;
		if (playButton != null)
		{
			playButton.setEnabled(true);
		}
	}

	/**
	 * Visible only with the permanent flag set and the mode PORTRAIT; every other case hides it.
	 */
	private void updatePermanentBackVisibility()
	{
		if (permanentBackLayout != null)
		{
			if (topPermanentPortrait && playMode == PlayMode.PORTRAIT)
			{
				permanentBackLayout.setVisibility(View.VISIBLE);
			} else
			{
				permanentBackLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the controller on screen. It will go away automatically after
	 * 'timeout' milliseconds of inactivity.
	 *
	 * @param timeout
	 *            The timeout in milliseconds. Use 0 to show the controller
	 *            until hide() is called.
	 */
	public void showController(int timeout)
	{
		if (!attached)
		{
			return;
		}

		controllerLayout.setVisibility(VISIBLE);
		if (playMode == PlayMode.LANDSCAPE || playMode == PlayMode.ALWAYS_LANDSCAPE
				|| playMode == PlayMode.FLOW_LANDSCAPE)
		{
			NavigationBarUtil.getInstance().showNavigationBar(rootView);
		}

		hideProgressBar();
		updatePermanentBackVisibility();

		setTitle(videoTitle);
		updatePlayButtonState();
		updateProgress();
		setLockedState(false);
		shown = true;

		// Any earlier hide timer is cancelled so the new timeout counts from now.
		handler.removeMessages(MSG_HIDE);

		if (timeout != 0)
		{
			Message msg = handler.obtainMessage(MSG_HIDE);
			handler.sendMessageDelayed(msg, timeout);
		}

		// Reports visible only when unlocked; while locked, setLockedState has just reported
		// hidden.
		if (visibilityListener != null)
		{
			if (!locked)
			{
				visibilityListener.onVisibilityChanged(true);
			}
		}
	}

	/**
	 * Refreshes content only while the panels are up; it does not touch the hide timer.
	 */
	public void refreshController()
	{
		if (shown)
		{
			updateProgress();
			setTitle(videoTitle);
			updatePlayButtonState();
			setLockedState(false);
		}
	}

	/**
	 * A zero timeout does nothing and leaves any existing hide timer in place.
	 */
	public void scheduleHide(int timeout)
	{
		Message msg = handler.obtainMessage(MSG_HIDE);
		if (timeout != 0)
		{
			handler.removeMessages(MSG_HIDE);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isControllerShown()
	{
		return shown;
	}

	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * fromUser true (the lock button) also hides or shows the system UI; false (showController,
	 * refreshController) only adjusts the panels. The visibility listener hears about every call.
	 */
	private void setLockedState(boolean fromUser)
	{
		if (locked)
		{
			if (fromUser)
			{
				hideUi();
			}
			progressLayout.setVisibility(INVISIBLE);
			topPanel.setVisibility(INVISIBLE);
			playButton.setVisibility(INVISIBLE);
			lockButton.setSelected(true);
			if (visibilityListener != null)
			{
				visibilityListener.onVisibilityChanged(false);
			}
		} else
		{
			if (fromUser)
			{
				showUi();
			}
			if (progressLayout != null)
			{
				progressLayout.setVisibility(VISIBLE);
			}
			if (topPanel != null) {
				topPanel.setVisibility(VISIBLE);
			}
			playButton.setVisibility(VISIBLE);
			if (lockButton != null)
			{
				lockButton.setSelected(false);
			}
			if (visibilityListener != null)
			{
				visibilityListener.onVisibilityChanged(true);
			}
		}
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hideController()
	{
		if (anchorView != null)
		{
			try
			{
				handler.removeCallbacks(hideRunnable);
				handler.post(hideRunnable);
			} catch (IllegalArgumentException ex)
			{
				Logger.debug(TAG, "already removed");
			}
			shown = false;
		}
	}

	public void setUiHider(FullscreenController uihider)
	{
		uiHider = uihider;
	}

	/**
	 * Hides the system UI through the UI hider.
	 */
	public void hideUi()
	{
		if (uiHider != null)
		{
			uiHider.hide();
		}
	}

	/**
	 * Shows the system UI through the UI hider.
	 */
	public void showUi()
	{
		if (uiHider != null)
		{
			uiHider.show();
		}
	}

	/**
	 * Needs views bound; pushes the top panel down by the given height.
	 */
	public void setStatusBarHeight(int height)
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
		lp.topMargin = height;
		topPanel.setLayoutParams(lp);
	}

	/**
	 * Skipped until attached; hides the panels, re-hides the navigation bar in landscape modes,
	 * shows the bottom bar and reports hidden.
	 */
	private Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (attached)
			{
				controllerLayout.setVisibility(GONE);
                if (playMode == PlayMode.LANDSCAPE || playMode == PlayMode.ALWAYS_LANDSCAPE
                    || playMode == PlayMode.FLOW_LANDSCAPE)
				{
					NavigationBarUtil.getInstance().hideNavigationBar(rootView);
				}

				showProgressBar();
				updatePermanentBackVisibility();
				if (visibilityListener != null)
				{
					visibilityListener.onVisibilityChanged(false);
				}
				handler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Example: 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms has no hours and gives "01:05".
	 */
	private String formatTime(int timeMs)
	{
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds)
				.toString();
	}

	/**
	 * Returns the current position in ms, or 0 with no player or while seeking so the drag
	 * position is not overwritten. Example: position 30,000 of 120,000 gives 250 on both bars. The
	 * long multiply matters: 1000 * position in int would overflow past 2,147,483 ms, about 35.8
	 * minutes. A zero duration leaves the bars alone but still updates the labels.
	 */
	public int updateProgress()
	{
		if (mediaPlayer == null || seeking)
		{
			return 0;
		}

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (progressBar != null)
		{
			if (duration > 0)
			{
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
				bottomProgressBar.setProgress((int) pos);
			}

		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(formatTime(duration));
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(formatTime(position));
		}

		return position;
	}

	/**
	 * Returns false for a null view; otherwise tests the event point against the view's bounds as
	 * reported in its parent's coordinates.
	 */
	private boolean isTouchInside(MotionEvent event, View view)
	{
		if (view == null)
		{
			return false;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();

		if (hitRect == null)
		{
			hitRect = new Rect();
		}

		hitRect.left = view.getLeft();
		hitRect.top = view.getTop();
		hitRect.right = view.getRight();
		hitRect.bottom = view.getBottom();
		return hitRect.contains(x, y);
	}

	public boolean isTouchOnControls(MotionEvent event)
	{
		return isTouchInside(event, progressLayout) || isTouchInside(event, topPanel);
	}

	/**
	 * Same gating as the anchor's touch listener: gestures are consumed only in a playback state
	 * that is not complete.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled;
		if (touchListener != null && mediaPlayer != null && mediaPlayer
				.isInPlaybackState() && !mediaPlayer.isPlaybackComplete())
		{
			touchListener.handleTouch(event);
			handled = true;
		} else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Shows the controller but returns false so the trackball event keeps propagating.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
		showController(DEFAULT_TIMEOUT);
		return false;
	}

	/**
	 * Media keys act only on the first down press and consume repeats and key-ups too; they call
	 * mediaPlayer directly, so a player must be set before keys arrive. Volume and camera keys use
	 * default dispatch without showing the controller. Back and menu hide the controller and
	 * return false so the Activity still handles them; any other key shows the controller and
	 * dispatches normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled;
		int keyCode = event.getKeyCode();
		final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (uniqueDown && !mediaPlayer.isPlaying())
				{
					mediaPlayer.start();
					updatePlayButtonState();
					showController(DEFAULT_TIMEOUT);
				}
				handled = true;
				break;

			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (uniqueDown && mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
					updatePlayButtonState();
					showController(DEFAULT_TIMEOUT);
				}
				handled = true;
				break;

			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_SPACE:
				if (uniqueDown)
				{
					togglePlayPause();
					showController(DEFAULT_TIMEOUT);
					if (playButton != null)
						playButton.requestFocus();
				}
				handled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_CAMERA:
				handled = super.dispatchKeyEvent(event);
				break;

			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				if (uniqueDown)
				{
					hideController();
				}
				handled = false;
				break;

			default:
				showController(DEFAULT_TIMEOUT);
				handled = super.dispatchKeyEvent(event);
				break;
		}

		return handled;
	}

	/**
	 * Null or empty titles are ignored, so the previous title stays.
	 */
	private void setTitle(String title)
	{
		if ((titleText != null) && !TextUtils.isEmpty(title))
		{
			titleText.setText(title);
		}
	}

	/**
	 * The selected state mirrors isPlaying; nothing happens until the root and play button exist.
	 */
	private void updatePlayButtonState()
	{
		if (rootView == null || playButton == null)
			return;

		if (mediaPlayer.isPlaying())
		{
			playButton.setSelected(true);
		} else
		{
			playButton.setSelected(false);
		}
	}

	/**
	 * Pausing is immediate. Resuming either starts at once or runs inside NetworkAlertManager's
	 * deferred check; onPlayClicked is recorded right away even when the start itself is deferred.
	 */
	private void togglePlayPause()
	{
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			updatePlayButtonState();
			if (statistics != null)
				statistics.onPauseClicked();
		} else
		{
			if (skipNetworkCheck)
			{
				startPlayback();
				startProgressUpdates();
			} else
			{
				NetworkAlertManager.getInstance().checkNetworkDeferred(context, 0, new Runnable()
				{
					@Override
					public void run()
					{
						startPlayback();
						startProgressUpdates();
					}
				});	
			}
			
			if (statistics != null)
				statistics.onPlayClicked();
		}
	}
	
	/**
	 * If start leaves the position equal to the duration, playback restarts at 0: with duration
	 * 120,000 and position 120,000 it seeks to 0.
	 */
	private void startPlayback()
	{
		mediaPlayer.start();
		// restart from the beginning when playback has reached the end
		if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration())
		{
			mediaPlayer.seekTo(0);
		}
		updatePlayButtonState();
	}

	private OnClickListener playPauseClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			togglePlayPause();
			// DEFAULT_TIMEOUT / 6 is 500 ms, so after a tap the panels hide quickly.
			showController(DEFAULT_TIMEOUT / 6);
		}
	};

	/**
	 * While the bar is dragged, progress ticks stop, the player is paused and the time label shows
	 * the target; on release playback resumes if it was playing, seeks, refreshes, re-shows the
	 * panels for 3 s and restarts the tick.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			// 3600 * 1000 ms is one hour, keeping the panels up for the whole drag.
			showController(3600 * 1000);
			seeking = true;
			handler.removeMessages(MSG_PROGRESS);

			wasPlayingBeforeSeek = mediaPlayer.isPlaying();
			mediaPlayer.pause();
			if (panelListener != null)
				panelListener.onSeekStarted();
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
		{
			if (!fromuser)
			{
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			long duration = mediaPlayer.getDuration();
			// Example: duration 600,000 ms and progress 250 give 150,000 ms; long arithmetic keeps
			// duration * progress from overflowing.
			long newposition = (duration * progress) / 1000L;

			if (panelListener != null)
				panelListener.onSeekTo((int) newposition);

			if (currentTimeText != null)
				currentTimeText.setText(formatTime((int) newposition));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			seeking = false;

			if (wasPlayingBeforeSeek)
			{
				mediaPlayer.start();
			}
			int duration = mediaPlayer.getDuration();
			long newposition = ((long) bar.getProgress() * duration) / 1000L;
			mediaPlayer.seekTo((int) newposition);

			if (panelListener != null)
				panelListener.onSeekTo((int) newposition);

			updateProgress();
			updatePlayButtonState();
			showController(3000);
			// Restarts the tick loop stopped at drag start; it ends itself if playback stayed
			// paused.
			handler.sendEmptyMessage(MSG_PROGRESS);
			if (statistics != null)
			{
				statistics.onSeek();
			}
		}
	};

	@Override
	public void setEnabled(boolean enabled)
	{
		if (playButton != null)
		{
			playButton.setEnabled(enabled);
		}
		if (progressBar != null)
		{
			progressBar.setEnabled(enabled);
		}

		// Runs after the widgets are enabled, so the play button can be disabled again when the
		// player cannot pause.
		updatePlayButtonEnabled();
		super.setEnabled(enabled);
	}

	/**
	 * Maps a 0-100 bar to stream steps: maxVolume 15 and progress 50 give 15 * 50 / 100 = 7 by
	 * integer division. The stream is written only when the value changes, with flags 0.
	 */
	private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			showController(3600 * 1000);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
		{
			if (fromuser)
			{
				int curVolume = maxVolume * progress / 100;

				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != curVolume)
				{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			showController(DEFAULT_TIMEOUT);
		}
	};

	private OnClickListener backClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (panelListener != null)
				panelListener.onPreviousRequested();

			hideController();
		}
	};

	private OnClickListener nextClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (panelListener != null)
				panelListener.onNextRequested();

			hideController();
		}
	};

	/**
	 * The panel opens first; hideController then posts the controller's hide and clears shown.
	 */
	private OnClickListener qualityClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showQualityPanel();
			hideController();
		}
	};

	private OnClickListener episodeClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showEpisodePanel();
			hideController();
		}
	};

	private OnClickListener shareClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Share taps are reported as onShareRequested with the current mode.
			if (panelListener != null)
			{
				panelListener.onShareRequested(playMode);
			}
		}
	};

	/**
	 * Without a panelListener the tap does nothing at all; otherwise visible panels are hidden
	 * before the back request goes out.
	 */
	private OnClickListener backPressListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (panelListener != null)
			{
				if (shown)
				{
					hideController();
				}
				panelListener.onBackRequested();
			}
		}
	};

	public void setTouchListener(GestureController listener)
	{
		this.touchListener = listener;
	}

	public void setVideoTitle(String tittle)
	{
		this.videoTitle = tittle;
	}

	public void setPlayList(PlayerHolder list)
	{
		playList = list;
	}

	/**
	 * Sort qualities from high to low
	 *
	 * @param qualityList
	 *            the qualities
	 */
	private void sortQualities(List<VideoQuality> qualityList)
	{
		Collections.sort(qualityList, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				VideoQuality q1 = (VideoQuality) o1;
				VideoQuality q2 = (VideoQuality) o2;

				if (q1.getCode() < q2.getCode())
					return 1;

				if (q1.getCode() > q2.getCode())
				{
					return -1;
				}

				return 0;
			}
		});
	}

	/**
	 * Show quality panel
	 */
	private void showQualityPanel()
	{
		if ((playList == null) || (playList.getCurrent() == null))
		{
			return;
		}

		// Only available levels are offered. Codes with no VideoQuality are dropped, and no
		// panel appears if none remain.
		Set<Integer> indexes = playList.getCurrent().getAvailableLevels();
		if (indexes == null)
		{
			return;
		}

		List<VideoQuality> qualities = new ArrayList<VideoQuality>();

		VideoQuality currentQuality = VideoQuality.fromCode(playList.getCurrent().getLevel());

		Iterator<Integer> it = indexes.iterator();
		while (it.hasNext())
		{
			Integer index = it.next();
			VideoQuality quality = VideoQuality.fromCode(index);
			if (quality != null)
			{
				qualities.add(quality);
			}
		}

		sortQualities(qualities);

		if (qualities.size() > 0)
		{
			qualityPanel = new QualityPopup(getContext());
			qualityPanel.setListener(new QualityPopup.QualityListener()
			{
				@Override
				public void onQualitySelected(VideoQuality quality)
				{
					if (quality == null)
					{
						return;
					}

					// The popup closes before the comparison, so choosing the current level only
					// closes it.
					qualityPanel.dismiss();

					PlaybackControl playback = playList.getCurrent();

					if (playback == null || playback.getLevel() == quality.getCode())
					{
						return;
					}

					playback.setLevel(quality.getCode());

					qualityText.setText(quality.getLabel());
					// setLevel runs before getPlayUrl is read, and the position passed with the
					// new URI is read from the paused player.
					mediaPlayer.pause();

					hideController();

					if (panelListener != null)
					{
						Uri parsedUri = Uri.parse(playback.getPlayUrl());
						panelListener.onQualityUriChanged(parsedUri, mediaPlayer.getCurrentPosition());
					}

					//记住选择
					PreferenceHelper.getInstance().putInt("player_quality",quality.getCode());

					if (statistics != null)
						statistics.onQualityChanged(quality);
				}

				@Override
				public void onDismissed()
				{
					// showController(0) set no hide timer, so a default-timeout show is re-armed
					// if the panels are still up.
					qualityLayout.setSelected(false);
					if (isControllerShown())
					{
						showControllerDefault();
					}
				}
			});

			qualityPanel.setQualities(qualities);

			int width = getResources().getDimensionPixelSize(R.dimen.player_controller_quality_panel_width);
			int x = ViewUtils.getScreenX(episodeSwitchLayout) + episodeSwitchLayout.getMeasuredWidth() - width;
			qualityPanel.showAt(qualityLayout, qualities, currentQuality, x, 0, width, WindowManager.LayoutParams.MATCH_PARENT);

			qualityLayout.setSelected(true);
			showController(0);

			if (statistics != null)
				statistics.onQualityPanelShown();
		}
	}

	private void hideQualityPanel()
	{
		if ((qualityPanel != null) && qualityPanel.isShowing())
			qualityPanel.dismiss();
	}

	/**
	 * Show episode panel
	 */
	private void showEpisodePanel()
	{
		// Created once and reused; its selection and played marks persist between openings.
		if (episodePanel == null)
		{
			episodePanel = new EpisodeSwitchPopup(context);
			episodePanel.setListener(new EpisodeSwitchPopup.EpisodeSwitchListener()
			{
				@Override
				public void onEpisodeSelected(int index)
				{
					if (panelListener != null)
						panelListener.onEpisodeSelected(index);
				}

				@Override
				public void onPopupShown()
				{
					if (statistics != null)
						statistics.onEpisodePanelShown();
				}

				@Override
				public void onPopupDismissed()
				{
				}
			});
		}

		if (playList != null && playList.getEntryCount() > 0)
		{
			// 先传播放列表总数
			episodePanel.setEpisodeCount(playList.getEntryCount());
			// 再传播放的第几个index
			episodePanel.setSelectedIndex(playList.getPosition());
		}

		// Right-aligned to the episode switch layout, the same placement as the quality popup.
		int width = getResources().getDimensionPixelSize(R.dimen.media_controller_episode_switch_width);
		int x = ViewUtils.getScreenX(episodeSwitchLayout) + episodeSwitchLayout.getMeasuredWidth() - width;
		episodePanel.showAt(episodeSwitchLayout, width, WindowManager.LayoutParams.MATCH_PARENT, x, 0);
	}

	private void hideEpisodePanel()
	{
		if ((episodePanel != null) && episodePanel.isShowing())
			episodePanel.dismiss();
	}

	/**
	 * Update quality button
	 */
	private void updateQualityButton()
	{
		if (playList == null || qualityLayout == null)
			return;
		
		PlaybackControl playback = playList.getCurrent();
		if ((playback instanceof PlayItem))
		{
			setQualityButtonText(playback.getLevel());
		}
	}

	public PlayerHolder getPlayList()
	{
		return playList;
	}

	private void reserved()
	{
	}

	/**
	 * Currently does nothing.
	 */
	public void bindActionListeners(OnClickListener listener, OnClickListener plistener)
	{
		if (rootView == null)
			return;
	}

	/**
	 * Levels 1 to 4 map to SMOOTH_320P, NORMAL_480P, HIGH_720P and SUPER_1080P; any other value
	 * leaves the text unchanged.
	 */
	private void setQualityButtonText(int index)
	{
		switch (index)
		{
			case 1:
				if (qualityText != null)
				{
					String name = VideoQuality.SMOOTH_320P.getLabel();
					qualityText.setText(name);
				}
				break;
			case 2:
				if (qualityText != null)
					qualityText.setText(VideoQuality.NORMAL_480P.getLabel());
				break;
			case 3:
				if (qualityText != null)
					qualityText.setText(VideoQuality.HIGH_720P.getLabel());
				break;
			case 4:
				if (qualityText != null)
					qualityText.setText(VideoQuality.SUPER_1080P.getLabel());
				break;
		}

	}

	public void setQualityBtnVisibility(int visibility)
	{
		if (qualityLayout != null)
			qualityLayout.setVisibility(visibility);
	}

	public void setOnClickPannelListener(PanelListener listener)
	{
		this.panelListener = listener;
	}

	/**
	 * The only interface the controller uses to read and drive playback.
	 */
	public interface MediaPlayerControl
	{
		void start();

		void seekTo(int pos);

		void pause();

		boolean isPlaying();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isReady();

		boolean isInPlaybackState();

		boolean isPlaybackComplete();

		boolean isPaused();

		boolean isStalled();

		int getBufferPercentage();

		int getCurrentPosition();

		int getDuration();

		void setVideoHardwareAccelerated(boolean use);

		void setVideoPath(String mediaUri);
	}

	public enum DecoderType
	{
		SOFT, HARD
	}

	public interface PanelListener
	{

		void onBackRequested();

		void onQualityUriChanged(Uri parsedUri, int pos);

		void onPlayDataChanged(DecoderType type, Uri videoUri, int pos);

		void onShareRequested(PlayMode playMode);

		void onEpisodeSelected(int index);

		void onPreviousRequested();

		void onSeekProgress(int progress);

		void onNextRequested();

		void onSeekTo(int toTime);

		void onSeekStarted();
	}

	public interface PlayModeListener
	{
		void onLandscapeRequested();

		void onPortraitRequested();
	}

	public interface FlowPlayModeListener
	{
		void onFlowModeRequested();
	}

	/**
	 * ALWAYS_LANDSCAPE and FLOW_LANDSCAPE are fixed modes: applyPlayMode ignores requests made
	 * while in them.
	 */
	public enum PlayMode implements Serializable
	{
		PORTRAIT, LANDSCAPE, ALWAYS_LANDSCAPE, FLOW, FLOW_LANDSCAPE, OTHER
	}

	/**
	 * Shows a confirm dialog; OK closes it and then runs onConfirm, Cancel only closes it.
	 */
	public static final void showHardDecoderTips(Context context, final Runnable onConfirm) {
		CommonDialog.create(context)
			.setTitle(R.string.tips)
			.setMessage(R.string.hard_decoder_tips)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					onConfirm.run();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
	}

	public void setVisibilityChangeListener(VisibilityListener listener)
	{
		this.visibilityListener = listener;
	}

	/**
	 * Receives true when the panels appear unlocked, false when they hide or the lock engages.
	 */
	public interface VisibilityListener
	{
		void onVisibilityChanged(boolean show);
	}
}
