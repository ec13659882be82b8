/*
 * Stand-in for the unavailable video engine (com.lansosdk): one input of AudioConcatManager. The
 * stand-in decodes no audio: convertToPcm keeps the file's own bytes as its PCM.
 * sourcePath is the file given; path is the PCM to join; outputPath names the joined file's kind.
 */
package com.lansosdk.box;

import java.io.File;

public class AudioConcatItem {

    public String sourcePath;
    public String path;
    public String outputPath;
    public String format;
    public int channels;
    public long startUs;
    public long endUs;

    public AudioConcatItem(String sourcePath) {
        this.sourcePath = sourcePath;
        this.channels = 2;
    }

    public AudioConcatItem(String sourcePath, int channels, int sampleRate, long endUs, boolean autoPad) {
        this.sourcePath = sourcePath;
        this.channels = channels;
        this.format = "pcm";
    }

    /** False when the file is missing. */
    public boolean prepare() {
        if (sourcePath == null || !new File(sourcePath).isFile()) {
            return false;
        }
        if (format == null) {
            int dot = sourcePath.lastIndexOf('.');
            format = dot >= 0 ? sourcePath.substring(dot + 1).toLowerCase() : "";
        }
        outputPath = sourcePath;
        path = sourcePath;
        return true;
    }

    public void convertToPcm() {
        path = sourcePath;
    }

    public void release() {
    }
}
