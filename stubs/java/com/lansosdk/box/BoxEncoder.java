/*
 * Stand-in for the unavailable video engine (com.lansosdk): encodes 16-bit PCM to AAC in an .m4a
 * file, with android.media.MediaCodec and MediaMuxer. Refused without the engine's licence key
 * (see LanSoEditorBox): then no file is written.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

public class BoxEncoder {

    private static final String MIME = "audio/mp4a-latm";
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 200;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int track = -1;
    private boolean muxerStarted;
    private String path;
    private int sampleRate;
    private int channels;
    private long framesQueued;

    public BoxEncoder() {
    }

    /** Opens an encoder writing path; false when refused or when no AAC encoder could be opened. */
    public synchronized boolean init(String path, int channels, int sampleRate, int bitRate) {
        release();
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused("audio encoding to " + path);
            return false;
        }
        this.path = path;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.framesQueued = 0;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (Exception e) {
            Log.e(LanSoEditorBox.TAG, "cannot open the AAC encoder for " + path, e);
            finish();
            return false;
        }
    }

    /** Encodes the first length bytes of pcm (interleaved 16-bit samples). */
    public synchronized void encode(byte[] pcm, int length) {
        if (codec == null) {
            return;
        }
        try {
            int offset = 0;
            int tries = 0;
            while (offset < length && tries < MAX_TRIES) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    tries++;
                    drain(false);
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int count = Math.min(input.remaining(), length - offset);
                input.put(pcm, offset, count);
                long ptsUs = framesQueued * 1000000L / sampleRate;
                codec.queueInputBuffer(index, 0, count, ptsUs, 0);
                framesQueued += count / (2 * Math.max(1, channels));
                offset += count;
                drain(false);
            }
        } catch (Exception e) {
            Log.e(LanSoEditorBox.TAG, "AAC encoding failed for " + path, e);
            finish();
        }
    }

    /** Ends the stream and closes the file; a file that received no audio is removed. */
    public synchronized void finish() {
        if (codec != null) {
            try {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    long ptsUs = framesQueued * 1000000L / Math.max(1, sampleRate);
                    codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                }
            } catch (Exception e) {
                Log.e(LanSoEditorBox.TAG, "AAC encoder did not finish for " + path, e);
            }
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            boolean written = muxerStarted;
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                written = false;
            }
            try {
                muxer.release();
            } catch (Exception ignored) {
            }
            muxer = null;
            muxerStarted = false;
            track = -1;
            if (!written && path != null) {
                new File(path).delete();
            }
        }
    }

    public synchronized void release() {
        finish();
    }

    private void drain(boolean endOfStream) {
        int tries = 0;
        while (codec != null && tries < MAX_TRIES) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxerStarted) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && muxerStarted && output != null) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else {
                tries++;
            }
        }
    }
}
