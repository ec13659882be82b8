/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's microphone thread. It reads
 * the microphone while the line is started, applies the line's volume and queues the PCM for the
 * line's encode thread. Refused without the engine's licence key: it then captures nothing.
 */
package com.lansosdk.box;

import android.media.AudioRecord;

class LineCaptureThread extends Thread {

    private final MicLine line;

    LineCaptureThread(MicLine line, byte mode) {
        super("MicLine-capture");
        this.line = line;
    }

    @Override
    public void run() {
        MicLine l = line;
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused("microphone capture");
            l.dataQueue.add(new byte[0]);
            return;
        }
        AudioRecord record = MicCapture.open();
        l.audioRecord = record;
        if (record != null) {
            l.firstSampleTime = System.nanoTime();
        }
        while (record != null && l.started) {
            byte[] data = MicCapture.read(record);
            if (data == null || l.paused) {
                continue;
            }
            l.lastTimestamp = System.nanoTime();
            byte[] out = new byte[data.length];
            MicLine.processPcm(l, data, out, data.length);
            MicCapture.applyVolume(out, l.volume);
            l.dataQueue.add(out);
        }
        MicCapture.close(record);
        l.audioRecord = null;
        l.dataQueue.add(new byte[0]);
    }
}
