/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicRecorder's encode thread. A plain
 * stand-in: microphone recording is refused without the engine's licence key (see
 * RecordCaptureThread), so there is nothing to encode and the thread ends at once.
 */
package com.lansosdk.box;

class RecordEncodeThread extends Thread {

    RecordEncodeThread(MicRecorder recorder) {
        super("MicRecorder-encode");
    }
}
