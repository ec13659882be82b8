// Stand-in for the unavailable native player library com.alnolia.media: only the members the
// app calls, handing on to android.media.MediaPlayer.
package com.alnolia.media;

import android.app.Application;

public class Media {

    /**
     * The native library needs no loading here; the system player is always there.
     */
    public static boolean init(Application application) {
        return true;
    }
}
