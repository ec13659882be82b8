/*
 * Stand-in for the unavailable video engine (com.lansosdk): a video file to add as a layer, with
 * its media facts, an optional shown size and crop, and a start time (us).
 */
package com.lansosdk.box;

public class FileParameter {

    public String filePath;
    public BoxMediaInfo info;
    public int width;
    public int height;
    public int cropX;
    public int cropY;
    public long startTimeUs;
}
