/*
 * Stand-in for the unavailable video engine (com.lansosdk): one decoded RGBA frame of an MV video.
 */
package com.lansosdk.box;

import java.nio.IntBuffer;

public class DecodedFrame {

    public IntBuffer buffer;
    public long pts;
    public boolean endOfStream;
}
