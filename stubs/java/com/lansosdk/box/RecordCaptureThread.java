/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicRecorder's microphone thread. It
 * reads the microphone while the recorder records, and passes the PCM to the encode thread (or,
 * in PCM mode, to the .pcm file). It sets the recorder's first-sample time as soon as it runs,
 * since MicRecorder.start() waits for it. Refused without the engine's licence key: it then
 * records nothing.
 */
package com.lansosdk.box;

import android.media.AudioRecord;

import java.io.File;

class RecordCaptureThread extends Thread {

    private final MicRecorder recorder;

    RecordCaptureThread(MicRecorder recorder) {
        super("MicRecorder-capture");
        this.recorder = recorder;
    }

    @Override
    public void run() {
        MicRecorder r = recorder;
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused("microphone recording");
            r.firstSampleTime = System.nanoTime();
            r.dataQueue.add(new byte[0]);
            return;
        }
        AudioRecord record = MicCapture.open();
        r.audioRecord = record;
        if (r.pcmMode) {
            MicRecorder.openPcmFile(r, new File(r.pcmPath));
        }
        r.firstSampleTime = System.nanoTime();
        while (record != null && r.recording.get()) {
            byte[] data = MicCapture.read(record);
            if (data == null || r.paused) {
                continue;
            }
            r.lastTimestamp = System.nanoTime();
            byte[] out = new byte[data.length];
            MicRecorder.processPcm(r, data, out, data.length);
            if (r.pcmMode) {
                MicRecorder.writePcmFile(r, out);
            } else {
                r.dataQueue.add(out);
            }
        }
        MicCapture.close(record);
        r.audioRecord = null;
        if (r.pcmMode) {
            MicRecorder.closePcmFile(r);
        }
        r.dataQueue.add(new byte[0]);
    }
}
