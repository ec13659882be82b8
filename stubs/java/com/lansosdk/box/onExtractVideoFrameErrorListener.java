/*
 * Stand-in for the unavailable video engine (com.lansosdk): frame extraction failed or was refused.
 */
package com.lansosdk.box;

public interface onExtractVideoFrameErrorListener {
    void onError(ExtractVideoFrame v);
}
