/*
 * Defines the engine-neutral player contract implemented by the adapters PlayerFactory creates:
 * lifecycle, source, playback, query, hardware-decoder and looping calls, plus callback
 * interfaces. Implementations build their engine in init, so init must come first. Listener
 * callbacks receive the VideoPlayer itself rather than the engine. The ERROR_ and INFO_ constants
 * are codes that error and info listeners can compare against what.
 */
package com.alnolia.yiplayer.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface VideoPlayer {

	public interface PreparedListener {
		/**
		 * vp is the adapter that raised the event, so the callback can call VideoPlayer methods on
		 * it directly.
		 */
		void onPrepared(VideoPlayer vp);
	}

	public interface CompletionListener {
		void onCompletion(VideoPlayer vp);
	}

	public interface BufferingListener {
		void onBufferingUpdate(VideoPlayer vp, int percent);
	}

	public interface SeekCompleteListener {
		void onSeekComplete(VideoPlayer vp);
	}

	public interface VideoSizeListener {
		void onVideoSizeChanged(VideoPlayer vp, int width, int height);
	}

	public interface ErrorListener {
		/**
		 * The return value is handed back to the engine; both adapters return true themselves when
		 * no listener is set.
		 */
		boolean onError(VideoPlayer vp, int what, int extra);
	}

	public interface InfoListener {
		boolean onInfo(VideoPlayer vp, int what, int extra);
	}

	public interface SurfaceCallback {
		void surfaceCreated(SurfaceHolder holder);

		void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

		void surfaceDestroyed(SurfaceHolder holder);
	}

	public interface OpenListener {
		void onOpen(VideoPlayer player);
	}

	public interface PlaybackBufferingListener {
		void onPlaybackBufferingUpdate(VideoPlayer player, int percent);
	}

	public interface ReadyCheck {
		boolean check();
	}

	/**
	 * The explicit static final changes nothing, since every interface field is implicitly public
	 * static final.
	 */
	static final int PLAYER_ERROR_UNKNOWN = 1;

	int ERROR_SERVER_DIED = 100;

	int ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

	int ERROR_IO = -1004;

	int ERROR_MALFORMED = -1007;

	int ERROR_UNSUPPORTED = -1010;

	int ERROR_TIMED_OUT = -110;

	int INFO_UNKNOWN = 1;

	int INFO_VIDEO_TRACK_LAGGING = 2;

	int INFO_VIDEO_RENDERING_START = 3;

	int INFO_BANDWIDTH_LOW = 700;

	int INFO_BUFFERING_START = 701;

	int INFO_BUFFERING_END = 702;

	int INFO_BAD_INTERLEAVING = 800;

	int INFO_NOT_SEEKABLE = 801;

	int INFO_METADATA_UPDATE = 802;

	int INFO_TIMED_TEXT_ERROR = 900;

	int INFO_UNSUPPORTED_SUBTITLE = 1000;

	int INFO_SUBTITLE_TIMED_OUT = 1001;

	/**
	 * IjkVideoPlayer translates one engine code into this value before calling InfoListener; other
	 * codes arrive as the engine reports them.
	 */
	int INFO_VIDEO_ROTATION = 1002;

	int SCALE_DEFAULT = 0;

	int SCALE_FIT = 1;

	int SCALE_CROP = 2;

	/**
	 * Must be called before any other method; both adapters create their engine here and use it
	 * everywhere else.
	 */
	void init(Context context);

	void setDisplay(SurfaceHolder sh);

	void setSurface(Surface surface);

	void setAudioStreamType(int streamtype);

	void setScreenOnWhilePlaying(boolean screenOn);

	void setVolume(float leftVolume, float rightVolume);

	void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException;

	/**
	 * The layout of largs depends on the implementation: MediaLibVideoPlayer reads indexes 2 to 4,
	 * while IjkVideoPlayer uses uri and headers instead.
	 */
	void setDataSourceWithStreams(Context context, Uri uri, Map<String, String> headers, long[] largs);

	void setLiveSource(String path, String[] sKeys, String[] sValues) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException;

	void prepare() throws IOException, IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void reset();

	void release();

	void seekTo(int msec) throws IllegalStateException;

	int getCurrentPosition();

	int getDuration();

	int getVideoWidth();

	int getVideoHeight();

	boolean isPlaying();

	// 是否已启用硬件解码。
	boolean isHardwareDecoderUsed();

	// 设置是否开启硬件解码。
	void enableHardwareDecoder(boolean enable);

	// 是否支持硬件解码。
	boolean isHardwareDecoderSupported();

	void setOnPreparedListener(PreparedListener listener);

	void setOnCompletionListener(CompletionListener listener);

	void setOnBufferingUpdateListener(BufferingListener listener);

	void setOnSeekCompleteListener(SeekCompleteListener listener);

	void setOnVideoSizeChangedListener(VideoSizeListener listener);

	void setOnErrorListener(ErrorListener listener);

	void setOnInfoListener(InfoListener listener);

	void setOnPlaybackBufferingUpdateListener(PlaybackBufferingListener listener);

	// 是否要求循环播放（setLooping(true) 之后为真，引擎重置后仍保留）。
	boolean isLoopRequested();

	boolean isLooping();

	/**
	 * Implementations record the request for isLoopRequested as well as passing it to the engine.
	 */
	void setLooping(boolean looping);
}
