// Stand-in for the unavailable native player library com.alnolia.media: only the members the
// app calls, handing on to android.media.MediaPlayer.
package com.alnolia.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the engine's "playing started" info (1002, extra 0) once after the first start() that
 * follows a prepare, and playback buffering as 0 at INFO_BUFFERING_START and 100 at
 * INFO_BUFFERING_END. Other info and error codes are the system player's.
 */
public class MediaPlayer {

    public static final int MEDIA_INFO_VIDEO_PLAYING_START = 1002;

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Context context;
    private OnInfoListener onInfoListener;
    private OnPlaybackBufferingUpdateListener onPlaybackBufferingUpdateListener;
    private boolean playingReported;

    public MediaPlayer(Context context) {
        this.context = context;
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (onPlaybackBufferingUpdateListener != null) {
                    if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        onPlaybackBufferingUpdateListener.onPlaybackBufferingUpdate(MediaPlayer.this, 0);
                    } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        onPlaybackBufferingUpdateListener.onPlaybackBufferingUpdate(MediaPlayer.this, 100);
                    }
                }
                return onInfoListener != null && onInfoListener.onInfo(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setAudioStreamType(int streamtype) {
        player.setAudioStreamType(streamtype);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * level runs from 0 to the music stream's maximum.
     */
    public void setVolume(int level) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 100;
        float volume = max > 0 ? Math.min(1f, (float) level / max) : 0f;
        player.setVolume(volume, volume);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        player.setDataSource(context, uri, headers);
    }

    /**
     * Reading through the download engine's native functions needs the native library.
     */
    public void setDataStream(long structAddr, long fnReadAddr, long fnSeekAddr) {
        throw new UnsupportedOperationException("native data streams need the native media library");
    }

    public void setLiveSource(String path, String[] keys, String[] values) throws IOException {
        Map<String, String> headers = new HashMap<>();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length && i < values.length; i++) {
                headers.put(keys[i], values[i]);
            }
        }
        player.setDataSource(context, Uri.parse(path), headers);
    }

    public void prepare() throws IOException {
        playingReported = false;
        player.prepare();
    }

    public void prepareAsync() {
        playingReported = false;
        player.prepareAsync();
    }

    public void start() {
        player.start();
        if (!playingReported) {
            playingReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(MediaPlayer.this, MEDIA_INFO_VIDEO_PLAYING_START, 0);
                    }
                }
            });
        }
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        player.reset();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        player.release();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public boolean isLooping() {
        return player.isLooping();
    }

    public boolean isVideoHardwareDecoderUsed() {
        return true;
    }

    public void enableVideoHardwareDecoder(boolean enable) {
    }

    public boolean isVideoHardwareDecoderSupported() {
        return Util.isVideoHardwareDecoderSupported();
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this, 0);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null : new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        });
    }

    public void setOnPlaybackBufferingUpdateListener(OnPlaybackBufferingUpdateListener listener) {
        onPlaybackBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener == null ? null : new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener == null ? null : new android.media.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(MediaPlayer.this, width, height);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnPlaybackBufferingUpdateListener {
        void onPlaybackBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
