/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's microphone thread. A plain
 * stand-in: the engine refuses microphone capture without its licence key (see LanSoEditorBox),
 * so the thread logs the refusal and captures nothing.
 */
package com.lansosdk.box;

class LineCaptureThread extends Thread {

    LineCaptureThread(MicLine line, byte mode) {
        super("MicLine-capture");
    }

    @Override
    public void run() {
        LanSoEditorBox.logRefused("microphone capture");
    }
}
