/*
 * Adapts android.media.MediaPlayer to the VideoPlayer interface. init creates the engine, and
 * every other method forwards to it, so init must run first or those calls reach a null player.
 * Every data-source setter ends in MediaPlayer.setDataSource; setLiveSource first turns its key
 * and value arrays into a header map and uses the context kept by init. Each listener setter wraps
 * the VideoPlayer callback in a MediaPlayer callback that hands on this adapter instead of the
 * MediaPlayer. The adapter's only state of its own is the last looping request.
 */
package com.alnolia.yiplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The system engine (PlayerFactory.TYPE_SYSTEM): android.media.MediaPlayer behind VideoPlayer.
 * Codes and callbacks are passed on unchanged, with this wrapper as the player argument.
 */
public class MediaPlayerAdapter implements VideoPlayer {

    /**
     * The single engine instance, created by init. After release nothing here creates a new one,
     * so the adapter can only be used again after another init.
     */
    private MediaPlayer player;
    /**
     * Kept only for setLiveSource, which has no context parameter; setDataSource and
     * setDataSourceWithStreams use the context they are passed.
     */
    private Context context;
    /**
     * Written only by setLooping, so it holds the last value asked for, whatever the engine
     * reports now.
     */
    private boolean loopRequested;

    public MediaPlayerAdapter() {
    }

    @Override
    public void init(Context context) {
        this.context = context;
        player = new MediaPlayer();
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
        // The system player cannot read the native stream functions in largs, so it opens the uri.
        try {
            // An IOException is printed and swallowed, so the caller gets no exception from a
            // failed open. Other exceptions from setDataSource still propagate.
            player.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLiveSource(String path, String[] sKeys, String[] sValues) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        Map<String, String> headers = new HashMap<>();
        // Null arrays give an empty header map. Otherwise pairs are taken up to the shorter array,
        // e.g. keys {A, B} with values {1} give only A=1.
        if (sKeys != null && sValues != null) {
            for (int i = 0; i < sKeys.length && i < sValues.length; i++) {
                headers.put(sKeys[i], sValues[i]);
            }
        }
        player.setDataSource(context, Uri.parse(path), headers);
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

    /**
     * The system player picks its decoders itself and uses hardware ones where the device has them.
     */
    @Override
    public boolean isHardwareDecoderUsed() {
        return true;
    }

    /**
     * Ignored, because the system player offers no choice; isHardwareDecoderUsed keeps returning
     * true whatever is passed.
     */
    @Override
    public void enableHardwareDecoder(boolean enable) {
    }

    @Override
    public boolean isHardwareDecoderSupported() {
        // Reported true unconditionally, matching isHardwareDecoderUsed.
        return true;
    }

    /**
     * True once setLooping(true) was asked for, also after a reset that cleared the engine's flag.
     */
    @Override
    public boolean isLoopRequested() {
        return loopRequested;
    }

    @Override
    public boolean isLooping() {
        // The engine's current flag. Comparing it with isLoopRequested tells whether a reset
        // dropped a request.
        return player.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        // The request is recorded before the engine call, so it is kept even if that call throws.
        loopRequested = looping;
        player.setLooping(looping);
    }

    @Override
    public void setOnPreparedListener(final PreparedListener listener) {
        // A later call replaces the earlier wrapper on the engine, so only one prepared listener
        // is active at a time. Passing null installs a wrapper that does nothing.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    // Hands on the adapter, so a listener can compare the argument with the
                    // VideoPlayer it holds.
                    listener.onPrepared(MediaPlayerAdapter.this);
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
                    listener.onCompletion(MediaPlayerAdapter.this);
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
                    listener.onBufferingUpdate(MediaPlayerAdapter.this, percent);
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
                    listener.onSeekComplete(MediaPlayerAdapter.this);
                }
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final VideoSizeListener listener) {
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (listener != null) {
                    listener.onVideoSizeChanged(MediaPlayerAdapter.this, width, height);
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
                    // The listener's return value goes back to MediaPlayer; when it returns false,
                    // MediaPlayer then calls the completion listener for this error.
                    return listener.onError(MediaPlayerAdapter.this, what, extra);
                }
                // With no listener, the error counts as handled, so the completion listener is not
                // called for it.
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
                    return listener.onInfo(MediaPlayerAdapter.this, what, extra);
                }
                // With no listener, the info is reported as handled.
                return true;
            }
        });
    }

    /**
     * The system player reports no playback-buffering percentage; buffering shows as
     * INFO_BUFFERING_START/END through the info listener.
     */
    @Override
    public void setOnPlaybackBufferingUpdateListener(PlaybackBufferingListener listener) {
    }
}
