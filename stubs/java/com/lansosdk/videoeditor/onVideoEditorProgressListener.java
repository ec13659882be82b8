/*
 * Stand-in for the unavailable video engine (com.lansosdk): progress (0..100) of a VideoEditor
 * command, delivered on the main thread.
 */
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor v, int percent);
}
