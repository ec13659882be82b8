/*
 * Stand-in for the unavailable video engine (com.lansosdk): encodes a raw PCM file (16-bit
 * stereo) to an .m4a file, through BoxEncoder. A plain stand-in: BoxEncoder is refused without the
 * engine's licence key, so encode() logs the refusal and returns false.
 */
package com.lansosdk.box;

public class M4aEncoder {

    public M4aEncoder() {
    }

    public boolean encode(String pcmPath, String m4aPath, int sampleRate, int bitRate) {
        return new BoxEncoder().init(m4aPath, 2, sampleRate, bitRate);
    }
}
