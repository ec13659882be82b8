/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's feeding thread. It passes
 * the captured PCM (at the line's speed) to the pad's audio sink until the capture thread's end
 * mark (an empty block).
 */
package com.lansosdk.box;

class LineEncodeThread extends PcmDrainThread {

    private final MicLine line;

    LineEncodeThread(MicLine line, byte mode) {
        super("MicLine-encode", line.dataQueue);
        this.line = line;
    }

    @Override
    void write(byte[] data) {
        if (line.audioSink != null) {
            MicLine.writeToSink(line, data);
        }
    }
}
