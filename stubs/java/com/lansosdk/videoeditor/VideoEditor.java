/*
 * Stand-in for the unavailable video engine (com.lansosdk): blocking video commands with progress
 * and cancel(). A plain stand-in: the engine refuses every command without its licence key (see
 * com.lansosdk.box.LanSoEditorBox), so a command logs the refusal and throws
 * IllegalStateException; nothing is written and no progress is reported.
 */
package com.lansosdk.videoeditor;

import com.lansosdk.box.LanSoEditorBox;

public class VideoEditor {

    public VideoEditor() {
    }

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
    }

    /** Stops the running command; none runs. */
    public void cancel() {
    }

    /** Writes srcPath turned 90 degrees clockwise to dstPath. Refused: throws. */
    public int executeVideoRotate90Clockwise(String srcPath, String codecName, int bitRate, String dstPath) {
        throw refused("rotating " + srcPath);
    }

    /** Logs the refused work; returns the exception the command throws. */
    protected static IllegalStateException refused(String work) {
        LanSoEditorBox.logRefused(work);
        return new IllegalStateException("video engine refused " + work + ": no licence key");
    }
}
