/*
 * Stand-in for the unavailable video engine (com.lansosdk): the AAC encoder of MicRecorder (and,
 * as SizeUtil, of AudioLine). A plain stand-in: the engine refuses audio encoding without its
 * licence key (see LanSoEditorBox), so init() logs the refusal and returns false, and no file is
 * written.
 */
package com.lansosdk.box;

public class BoxEncoder {

    public BoxEncoder() {
    }

    /** Refused: logs it and returns false; nothing is written to path. */
    public boolean init(String path, int channels, int sampleRate, int bitRate) {
        LanSoEditorBox.logRefused("audio encoding to " + path);
        return false;
    }

    public void release() {
    }
}
