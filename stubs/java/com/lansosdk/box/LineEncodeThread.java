/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's feeding thread. A plain
 * stand-in: microphone capture is refused without the engine's licence key (see
 * LineCaptureThread), so there is nothing to feed and the thread ends at once.
 */
package com.lansosdk.box;

class LineEncodeThread extends Thread {

    LineEncodeThread(MicLine line, byte mode) {
        super("MicLine-encode");
    }
}
