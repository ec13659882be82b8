/*
 * Routes every VideoPlayer call to one engine instance created in init, which must therefore run
 * first; the Context saved there is later used for volume scaling. The interface's two channel
 * volumes are turned into one integer level scaled by the music stream's range. Stream-based
 * sources take their values from fixed positions of a long array. Listener setters wrap callbacks
 * so the adapter is reported as the source, and info codes pass through unchanged.
 */
package com.alnolia.yiplayer.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alnolia.common.util.Logger;
import com.alnolia.media.MediaPlayer;

import java.io.IOException;
import java.util.Map;

/**
 * Adapter over com.alnolia.media.MediaPlayer; setup calls log and swallow exceptions, while
 * playback-control calls let them propagate.
 */
public class MediaLibVideoPlayer implements VideoPlayer {

	/**
	 * Log tag for the debug and error messages below.
	 */
	private static final String TAG = "MediaLibPlayerWrapper";

	/**
	 * Built in init; before that, setup calls only log the resulting NullPointerException, while
	 * playback calls throw it.
	 */
	private MediaPlayer player;
	/**
	 * Context from init, used only by setVolume to reach AudioManager; setDataSource takes its own
	 * Context argument.
	 */
	private Context context;

	@Override
	public void init(Context context) {
		player = new MediaPlayer(context);
		this.context = context;
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		try {
			player.setDisplay(sh);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	@Override
	public void setSurface(Surface surface) {
		try {
			player.setSurface(surface);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		try {
			player.setAudioStreamType(streamtype);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		try {
			player.setScreenOnWhilePlaying(screenOn);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		try {
			// If init has not run, context is null and the resulting exception is logged by the
			// catch below.
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The scale is the music stream's maximum, or 100 if no AudioManager is returned.
			int max = am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 100;

			// Example: max 15, left 1.0 and right 0.5 average to 0.75, giving 11.25, truncated to
			// 11; the engine takes one level, so the two channels are not set apart.
			player.setVolume((int) (max * ((leftVolume + rightVolume) / 2)));

			Logger.debug(TAG, "leftVolume = " + leftVolume + " , rightVolume = " + rightVolume);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		player.setDataSource(context, uri, headers);
	}

	@Override
	public void setDataSourceWithStreams(Context context, Uri uri, Map<String, String> headers, long[] largs) {

		// Only largs[2], largs[3] and largs[4] reach the engine; context, uri and headers are not
		// used, and an array shorter than five elements throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		player.setDataStream(largs[2], largs[3], largs[4]);

	}

	@Override
	public void setLiveSource(String path, String[] sKeys, String[] sValues) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		player.setLiveSource(path, sKeys, sValues);
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		player.prepare();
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
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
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
		// Starting at false means an engine exception yields "not used"; these decoder failures
		// are logged at error level, while setup calls log at debug.
		boolean used = false;

		try {
			used = player.isVideoHardwareDecoderUsed();
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}

		return used;
	}

	@Override
	public void enableHardwareDecoder(boolean enable) {
		try {
			// Failures are only logged, so callers get no sign that the switch did not apply;
			// isHardwareDecoderUsed shows the resulting state.
			player.enableVideoHardwareDecoder(enable);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}

	@Override
	public boolean isHardwareDecoderSupported() {
		// Starts at false so an engine exception reads as "not supported".
		boolean supported = false;

		try {
			supported = player.isVideoHardwareDecoderSupported();
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}

		return supported;
	}

	@Override
	public void setOnPreparedListener(final PreparedListener listener) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp, int extra) {
				if (listener != null) {
					listener.onPrepared(MediaLibVideoPlayer.this);
				}
			}
		});
	}

	@Override
	public void setOnCompletionListener(final CompletionListener listener) {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (listener != null) {
					listener.onCompletion(MediaLibVideoPlayer.this);
				}

			}
		});
	}

	@Override
	public void setOnBufferingUpdateListener(final BufferingListener listener) {
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onBufferingUpdate(MediaLibVideoPlayer.this, percent);
				}
			}
		});
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(final PlaybackBufferingListener listener) {
		// This is a separate callback from setOnBufferingUpdateListener; percent is forwarded
		// unchanged.
		player.setOnPlaybackBufferingUpdateListener(new MediaPlayer.OnPlaybackBufferingUpdateListener() {
			@Override
			public void onPlaybackBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onPlaybackBufferingUpdate(MediaLibVideoPlayer.this, percent);
				}
			}
		});
	}

	@Override
	public void setOnSeekCompleteListener(final SeekCompleteListener listener) {
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (listener != null) {
					listener.onSeekComplete(MediaLibVideoPlayer.this);
				}
			}
		});
	}

	@Override
	public void setOnVideoSizeChangedListener(final VideoSizeListener listener) {
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer player, int width, int height) {

				if (listener != null) {
					listener.onVideoSizeChanged(MediaLibVideoPlayer.this, width, height);
				}

			}
		});
	}

	@Override
	public void setOnErrorListener(final ErrorListener listener) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (listener != null) {
					// The listener's answer goes back to the engine unchanged.
					return listener.onError(MediaLibVideoPlayer.this, what, extra);
				}
				// With no listener set, the error is reported to the engine as handled.
				return true;
			}
		});
	}

	@Override
	public void setOnInfoListener(final InfoListener listener) {
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (listener != null) {
					// Info codes reach the listener unchanged, with no remapping.
					return listener.onInfo(MediaLibVideoPlayer.this, what, extra);
				}
				return true;
			}
		});
	}

	@Override
	public boolean isLoopRequested() {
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
