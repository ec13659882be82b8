/*
 * Stand-in for the unavailable video engine (com.lansosdk): AudioLine's writer thread. It takes
 * the pushed frames off the line's queue while the line records. The engine refuses audio
 * encoding without its licence key (see BoxEncoder), so the frames are dropped and no .m4a file
 * is written.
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
            if (item != null) {
                continue;
            }
            if (line.isRecording()) {
                seenRecording = true;
            } else if (seenRecording || line.encoder == null) {
                break;
            }
        }
    }
}
