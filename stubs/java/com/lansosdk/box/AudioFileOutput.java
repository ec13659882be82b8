/*
 * Stand-in for the unavailable video engine (com.lansosdk): the file an AudioPad writes its mix to.
 */
package com.lansosdk.box;

public class AudioFileOutput {

    public AudioFileOutput(String path) {
    }
}
