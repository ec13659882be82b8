/*
 * A SeekBar subclass that adds no behaviour. Its three constructors pass straight to SeekBar, so
 * it can be built in code or inflated from XML, with or without a default style attribute.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's progress bar, declared in the controller layouts.
 */
public class KankanVideoSeekBar extends SeekBar {

    public KankanVideoSeekBar(Context context) {
        super(context);
    }

    public KankanVideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanVideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
