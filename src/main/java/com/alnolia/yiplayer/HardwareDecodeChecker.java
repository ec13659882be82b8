/*
 * Decides whether video hardware decoding may be used: false on an x86 CPU ABI, when Util reports
 * no hardware decoder, or for a listed device model; any exception falls back to true.
 */
package com.alnolia.yiplayer;

import android.os.Build;

import com.alnolia.media.Util;

import java.util.Arrays;

public class HardwareDecodeChecker {
    private static final String[] UNSUPPORTED_MODELS = new String[]{"AMOI N890", "GT-S7568", "SM-A7000"};

    public static boolean isHardwareDecodeSupported() {
        try {
            return !(Build.CPU_ABI.toLowerCase().equals("x86")) && Util.isVideoHardwareDecoderSupported() && !Arrays.asList(UNSUPPORTED_MODELS).contains(Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public interface DecodeCallback{
        void onDecoded();
    }
}
