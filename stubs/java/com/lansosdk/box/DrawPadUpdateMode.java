/*
 * Stand-in for the unavailable video engine (com.lansosdk): how a pad advances: at a fixed rate, or when every video layer has a frame.
 */
package com.lansosdk.box;

public enum DrawPadUpdateMode {
    AUTO_FLUSH,
    ALL_VIDEO_READY
}
