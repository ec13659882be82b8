/*
 * Stand-in for the unavailable video engine (com.lansosdk): the microphone reading shared by the
 * capture threads of MicRecorder and MicLine (44.1 kHz, stereo, 16-bit PCM, 4096-byte blocks).
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

final class MicCapture {

    static final int SAMPLE_RATE = 44100;
    static final int BLOCK_SIZE = 4096;

    /** Opens and starts the microphone; null when it cannot be opened. */
    static AudioRecord open() {
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, BLOCK_SIZE * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Log.e(LanSoEditorBox.TAG, "microphone cannot be opened");
                return null;
            }
            record.startRecording();
            return record;
        } catch (Exception e) {
            Log.e(LanSoEditorBox.TAG, "microphone cannot be opened", e);
            return null;
        }
    }

    /** Reads one block; null when nothing could be read. */
    static byte[] read(AudioRecord record) {
        byte[] block = new byte[BLOCK_SIZE];
        int n = record.read(block, 0, block.length);
        if (n <= 0) {
            return null;
        }
        if (n < block.length) {
            byte[] part = new byte[n];
            System.arraycopy(block, 0, part, 0, n);
            return part;
        }
        return block;
    }

    static void close(AudioRecord record) {
        if (record == null) {
            return;
        }
        try {
            record.stop();
        } catch (Exception ignored) {
        }
        record.release();
    }

    /** Scales 16-bit little-endian samples by volume, with clipping. */
    static void applyVolume(byte[] data, float volume) {
        if (volume == 1.0f) {
            return;
        }
        for (int i = 0; i + 1 < data.length; i += 2) {
            int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            int scaled = Math.round(sample * volume);
            if (scaled > Short.MAX_VALUE) {
                scaled = Short.MAX_VALUE;
            } else if (scaled < Short.MIN_VALUE) {
                scaled = Short.MIN_VALUE;
            }
            data[i] = (byte) scaled;
            data[i + 1] = (byte) (scaled >> 8);
        }
    }
}
