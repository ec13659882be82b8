// Stand-in for the unavailable native player library com.alnolia.media: only the members the
// app calls, handing on to android.media.MediaPlayer.
package com.alnolia.media;

public class Util {

    /**
     * The system player decodes with the device's hardware decoders.
     */
    public static boolean isVideoHardwareDecoderSupported() {
        return true;
    }
}
