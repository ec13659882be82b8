/*
 * Stand-in for the unavailable video engine (com.lansosdk): the engine's command-line style media
 * tool (muxing video with audio, joining audio files). The stand-in has no such tool: each command
 * fails (-1) and writes nothing.
 */
package com.lansosdk.box;

import android.util.Log;

import java.util.Arrays;

public class BoxVideoEditor {

    public BoxVideoEditor() {
    }

    /** Runs a command; 0 on success, -1 when it cannot be run. */
    public int executeVideoEditor(String[] args) {
        Log.e(LanSoEditorBox.TAG, "no media tool in this engine stand-in: " + Arrays.toString(args));
        return -1;
    }

    public int concatAudio(String[] inputs, String output) {
        Log.e(LanSoEditorBox.TAG, "no media tool in this engine stand-in: cannot join " + Arrays.toString(inputs));
        return -1;
    }
}
