// Stand-in for the unavailable native player library com.alnolia.media: only the members the
// app calls, handing on to android.media.MediaPlayer.
package com.alnolia.media;

import android.content.Context;

/**
 * The engine's statistics singleton; it reports nothing.
 */
public class MediaStastic {

    private static MediaStastic instance;

    private MediaStastic() {
    }

    public static synchronized MediaStastic getInstance(Context context) {
        if (instance == null) {
            instance = new MediaStastic();
        }
        return instance;
    }
}
