/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's feeding thread. It passes
 * the captured PCM (at the line's speed) to the pad's audio sink until the capture thread's end
 * mark (an empty block).
 */
package com.lansosdk.box;

import java.util.concurrent.TimeUnit;

class LineEncodeThread extends Thread {

    private final MicLine line;

    LineEncodeThread(MicLine line, byte mode) {
        super("MicLine-encode");
        this.line = line;
    }

    @Override
    public void run() {
        MicLine l = line;
        while (true) {
            Object item;
            try {
                item = l.dataQueue.poll(100, TimeUnit.MILLISECONDS);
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
            if (l.audioSink != null) {
                MicLine.writeToSink(l, data);
            }
        }
    }
}
