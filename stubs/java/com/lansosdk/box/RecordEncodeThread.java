/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicRecorder's encode thread. It hands
 * the captured PCM to the recorder's encoder until the capture thread's end mark (an empty block).
 */
package com.lansosdk.box;

import java.util.concurrent.TimeUnit;

class RecordEncodeThread extends Thread {

    private final MicRecorder recorder;

    RecordEncodeThread(MicRecorder recorder) {
        super("MicRecorder-encode");
        this.recorder = recorder;
    }

    @Override
    public void run() {
        MicRecorder r = recorder;
        while (true) {
            Object item;
            try {
                item = r.dataQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (item == null) {
                continue;
            }
            byte[] data = (byte[]) item;
            if (data.length == 0) {
                break;
            }
            BoxEncoder encoder = r.encoder;
            if (encoder != null) {
                encoder.encode(data, data.length);
            }
        }
    }
}
