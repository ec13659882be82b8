/*
 * Stand-in for the unavailable video engine (com.lansosdk): an off-screen drawing surface without
 * an encoder. The stand-in makes no surface. setup+create and setSize+init are the names the
 * callers use for the same two steps.
 */
package com.lansosdk.box;

public class BitmapSink {

    public BitmapSink() {
    }

    public void setup(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
    }

    public void create() {
        init();
    }

    public void init() {
    }

    public void release() {
    }
}
