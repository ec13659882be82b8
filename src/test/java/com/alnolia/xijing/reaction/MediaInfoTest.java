package com.alnolia.xijing.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansosdk.videoeditor.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The media facts the reaction, upload and editing screens read before they hand a video to the
 * engine: size and duration come from the file itself, and a missing file is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaInfoTest {

    @Test
    public void readsSizeAndDurationOfAVideoAndRefusesAMissingOne() {
        // a 2 s, 144x256 H.264 clip made with ffmpeg for the backend stand-in
        MediaInfo info = new MediaInfo(new java.io.File("stubs/server/media/clip.mp4").getAbsolutePath());
        assertTrue(info.prepare());
        assertEquals(144, info.vWidth);
        assertEquals(256, info.vHeight);
        assertEquals(2.0f, info.vDuration, 0.1f);

        assertFalse(new MediaInfo("/no/such/video.mp4").prepare());
    }
}
