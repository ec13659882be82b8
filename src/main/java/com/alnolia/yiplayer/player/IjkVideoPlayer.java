/*
 * Adapts an ijkplayer IjkMediaPlayer to the VideoPlayer interface so callers can swap engines
 * through PlayerFactory. Most methods forward straight to the engine, which exists only after
 * init, so init must run before any other call. Each listener setter wraps the caller's listener
 * in an engine callback that reports this adapter, not the engine, as the source, and info codes
 * are translated inside that wrapper. Hardware decoding is reported as unavailable, and a loop
 * flag is kept beside the engine's own looping state.
 */
package com.alnolia.yiplayer.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoPlayer implements VideoPlayer {
	/**
	 * Created by init and used by every other method; it is null until then, so earlier calls
	 * throw NullPointerException.
	 */
	private IjkMediaPlayer player;

	/**
	 * An empty public no-argument constructor lets PlayerFactory build instances with
	 * Class.newInstance; engine setup waits for init.
	 */
	public IjkVideoPlayer() {
	}

	@Override
	public void init(Context context) {
		// The context is not needed by this engine.
		player = new IjkMediaPlayer();
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		player.setDisplay(sh);
	}

	@Override
	public void setSurface(Surface surface) {
		player.setSurface(surface);
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		player.setAudioStreamType(streamtype);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		player.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		player.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {

		player.setDataSource(context, uri, headers);

	}

	@Override
	public void setDataSourceWithStreams(Context context, Uri uri, Map<String, String> headers, long[] largs) {
		// An IOException from the engine is printed and swallowed here, while setDataSource throws
		// it; only context, uri and headers reach the engine.
		try {
			player.setDataSource(context, uri, headers);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLiveSource(String path, String[] sKeys, String[] sValues) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {

	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		player.prepareAsync();
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		player.prepareAsync();
	}

	@Override
	public void start() throws IllegalStateException {
		player.start();
	}

	@Override
	public void pause() throws IllegalStateException {
		player.pause();
	}

	@Override
	public void stop() throws IllegalStateException {
		player.stop();
	}

	@Override
	public void reset() {
		player.reset();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		player.seekTo(msec);
	}

	@Override
	public int getCurrentPosition() {
		// The engine reports a long position in milliseconds; the cast narrows it to int, which
		// holds values up to Integer.MAX_VALUE ms, about 24.8 days.
		return (int) player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// Narrowed from long to int in the same way as getCurrentPosition.
		return (int) player.getDuration();
	}

	@Override
	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {

		return player.getVideoHeight();
	}

	@Override
	public boolean isPlaying() {

		return player.isPlaying();
	}

	@Override
	public boolean isHardwareDecoderUsed() {

		// This adapter reports no hardware decoding: enableHardwareDecoder below ignores its
		// argument, and isHardwareDecoderSupported also returns false.
		return false;
	}

	@Override
	public void enableHardwareDecoder(boolean enable) {

	}

	@Override
	public boolean isHardwareDecoderSupported() {

		return false;
	}

	@Override
	public void setOnPreparedListener(final PreparedListener listener) {

		// Each call replaces the engine's previous prepared callback; passing null installs a
		// wrapper that drops the event rather than clearing the callback.
		player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(IMediaPlayer mp) {
				if (listener != null) {
					// Passing IjkVideoPlayer.this lets the callback keep using the VideoPlayer API
					// instead of the engine type.
					listener.onPrepared(IjkVideoPlayer.this);
				}

			}
		});

	}

	@Override
	public void setOnCompletionListener(final CompletionListener listener) {
		player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(IMediaPlayer mp) {
				if (listener != null) {
					listener.onCompletion(IjkVideoPlayer.this);
				}

			}
		});

	}

	@Override
	public void setOnBufferingUpdateListener(final BufferingListener listener) {
		player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onBufferingUpdate(IjkVideoPlayer.this, percent);
				}
			}
		});
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(PlaybackBufferingListener listener) {

	}

	@Override
	public void setOnSeekCompleteListener(final SeekCompleteListener listener) {
		player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(IMediaPlayer mp) {
				if (listener != null) {
					listener.onSeekComplete(IjkVideoPlayer.this);
				}
			}
		});

	}

	@Override
	public void setOnVideoSizeChangedListener(final VideoSizeListener listener) {
		player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sar_num, int sar_den) {

				if (listener != null) {
					// sar_num and sar_den are dropped; only width and height reach the listener.
					listener.onVideoSizeChanged(IjkVideoPlayer.this, width, height);
				}

			}
		});
	}

	@Override
	public void setOnErrorListener(final ErrorListener listener) {
		player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				if (listener != null) {
					// The listener's answer goes back to the engine unchanged.
					return listener.onError(IjkVideoPlayer.this, what, extra);
				}
				// With no listener set, the error is reported to the engine as handled.
				return true;
			}
		});
	}

	@Override
	public void setOnInfoListener(final InfoListener listener) {
		player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				// 将 10001 转换为 INFO_VIDEO_ROTATION
				if (what == 10001) {
					// Example: what 10001 reaches the listener as 1002, and extra passes through
					// untouched; every other code is forwarded as the engine reported it.
					what = VideoPlayer.INFO_VIDEO_ROTATION;
				}

				if (listener != null) {
					return listener.onInfo(IjkVideoPlayer.this, what, extra);
				}
				// With no listener set, the info event is reported as handled.
				return true;
			}
		});
	}

	@Override
	public boolean isLoopRequested() {
		// Reads only the flag written by setLooping, not the engine, so it returns the last
		// request whatever the engine's current state.
		return loopRequested;
	}

	@Override
	public boolean isLooping() {
		return player.isLooping();
	}

	@Override
	public void setLooping(boolean looping) {
		// The request is recorded before the engine call, so isLoopRequested reflects it even if
		// that call throws.
		loopRequested = looping;
		player.setLooping(looping);
	}

	/**
	 * False until setLooping is called.
	 */
	private boolean loopRequested;
}
