/*
 * Stand-in for the unavailable video engine (com.lansosdk): frame extraction has finished.
 */
package com.lansosdk.box;

public interface onExtractVideoFrameCompletedListener {
    void onCompleted(ExtractVideoFrame v);
}
