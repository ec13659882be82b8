/*
 * Holds a mutable mode, starting at MODE_SECOND, among three int constants.
 */
package com.alnolia.yiplayer.config;

public class PlayerMode {
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;

    public int mode = MODE_SECOND;
}
