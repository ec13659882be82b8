/*
 * Stand-in for the unavailable video engine (com.lansosdk): lays two videos out in one output
 * (the main one scaled to the output size, the other placed over it). The stand-in engine does
 * not composite: the output is the main video unchanged; both inputs must exist. Blocking, with
 * progress and cancel() as VideoEditor; throws IllegalStateException on failure or refusal.
 */
package com.lansosdk.videoeditor;

import java.io.File;

public class VideoLayout extends VideoEditor {

    public VideoLayout() {
    }

    /** Writes the layout of main and sub at width x height to outPath; returns 0 when done. */
    public int executeLayoutScale2Video(int width, int height, VideoLayoutParam main, VideoLayoutParam sub,
                                        String outPath) {
        checkLicence("laying out " + (main == null ? null : main.video));
        if (sub == null || sub.video == null || !new File(sub.video).isFile()) {
            throw new IllegalStateException("second video not found: " + (sub == null ? null : sub.video));
        }
        writeOutput(main == null ? null : main.video, outPath);
        return 0;
    }
}
