/*
 * Stand-in for the unavailable video engine (com.lansosdk): one video of a VideoLayout
 * composition: its file, the size it is scaled to and its place in the output.
 */
package com.lansosdk.videoeditor;

public class VideoLayoutParam {

    public String video;
    public int scaleW;
    public int scaleH;
    public int y;

    public VideoLayoutParam() {
    }
}
