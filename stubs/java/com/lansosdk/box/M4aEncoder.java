/*
 * Stand-in for the unavailable video engine (com.lansosdk): encodes a raw PCM file (16-bit
 * stereo) to an .m4a file, through BoxEncoder.
 */
package com.lansosdk.box;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class M4aEncoder {

    public M4aEncoder() {
    }

    public boolean encode(String pcmPath, String m4aPath, int sampleRate, int bitRate) {
        BoxEncoder encoder = new BoxEncoder();
        if (!encoder.init(m4aPath, 2, sampleRate, bitRate)) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(pcmPath);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                encoder.encode(buffer, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(LanSoEditorBox.TAG, "cannot read " + pcmPath, e);
            return false;
        } finally {
            encoder.release();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
