/*
 * Stand-in for the unavailable video engine (com.lansosdk): lays two videos out in one output
 * (the main one scaled to the output size, the other placed over it). A plain stand-in: blocking,
 * as VideoEditor, and refused without the engine's licence key, so the command logs the refusal
 * and throws IllegalStateException.
 */
package com.lansosdk.videoeditor;

public class VideoLayout extends VideoEditor {

    public VideoLayout() {
    }

    /** Writes the layout of main and sub at width x height to outPath. Refused: throws. */
    public int executeLayoutScale2Video(int width, int height, VideoLayoutParam main, VideoLayoutParam sub,
                                        String outPath) {
        throw refused("laying out " + (main == null ? null : main.video));
    }
}
