package com.alnolia.xijing.edit.model.entity;

import android.graphics.Bitmap;
import android.view.View;

import com.lansosdk.box.BitmapLayer;
import com.lansosdk.box.VideoLayer;

/**
 * One element laid over the edited video: a text or image sticker, a recorded camera segment or
 * a recorded audio segment, with its span on the main video's timeline.
 */
public class EditElement {
    public int id;
    /** 1 text sticker, 2 image sticker, 3 camera segment, 4 audio segment */
    public int type;
    /** span on the main timeline, ms */
    public int start;
    public int end;
    /** span when the element was recorded or placed, ms */
    public int originalStart;
    public int originalEnd;
    /** recorded segment file */
    public String path;
    /** the sticker's view */
    public View view;
    /** the sticker drawn to a bitmap for export */
    public Bitmap bitmap;
    /** export layers */
    public BitmapLayer bitmapLayer;
    public VideoLayer videoLayer;

    public EditElement() {
    }
}
