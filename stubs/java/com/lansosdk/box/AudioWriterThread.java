/*
 * Stand-in for the unavailable video engine (com.lansosdk): AudioLine's writer thread. It encodes
 * the pushed frames into the line's .m4a file while the line records.
 */
package com.lansosdk.box;

import java.util.concurrent.TimeUnit;

class AudioWriterThread extends Thread {

    private final AudioLine line;

    AudioWriterThread(AudioLine line) {
        super("AudioLine-writer");
        this.line = line;
    }

    @Override
    public void run() {
        boolean seenRecording = false;
        while (true) {
            Object item;
            try {
                item = line.frameQueue.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            SizeUtil encoder = line.encoder;
            if (item != null) {
                if (encoder != null) {
                    AudioFrame frame = (AudioFrame) item;
                    encoder.encode(frame.data, frame.data.length);
                }
                continue;
            }
            if (line.isRecording()) {
                seenRecording = true;
            } else if (seenRecording || encoder == null) {
                break;
            }
        }
    }
}
