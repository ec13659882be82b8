/*
 * Stand-in for the unavailable video engine (com.lansosdk): the file an AudioPad writes its mix to.
 */
package com.lansosdk.box;

public class AudioFileOutput {

    final String path;

    public AudioFileOutput(String path) {
        this.path = path;
    }
}
