/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicRecorder's encode thread. It hands
 * the captured PCM to the recorder's encoder until the capture thread's end mark (an empty block).
 */
package com.lansosdk.box;

class RecordEncodeThread extends PcmDrainThread {

    private final MicRecorder recorder;

    RecordEncodeThread(MicRecorder recorder) {
        super("MicRecorder-encode", recorder.dataQueue);
        this.recorder = recorder;
    }

    @Override
    void write(byte[] data) {
        BoxEncoder encoder = recorder.encoder;
        if (encoder != null) {
            encoder.encode(data, data.length);
        }
    }
}
