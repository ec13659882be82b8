/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicRecorder's microphone thread. A
 * plain stand-in: the engine refuses microphone recording without its licence key (see
 * LanSoEditorBox), so the thread logs the refusal and records nothing. It still sets the
 * recorder's first-sample time, since MicRecorder.start() waits for it.
 */
package com.lansosdk.box;

class RecordCaptureThread extends Thread {

    private final MicRecorder recorder;

    RecordCaptureThread(MicRecorder recorder) {
        super("MicRecorder-capture");
        this.recorder = recorder;
    }

    @Override
    public void run() {
        LanSoEditorBox.logRefused("microphone recording");
        recorder.firstSampleTime = System.nanoTime();
    }
}
