/*
 * Stand-in for the unavailable video engine (com.lansosdk): starting the engine. initSDK looks for
 * the named licence key among the app's assets; without it the engine refuses its rendering and
 * encoding work (see com.lansosdk.box.LanSoEditorBox). No key ships with the app.
 */
package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.box.LanSoEditorBox;

public class LanSoEditor {

    /** Starts the engine with the licence key keyFileName; false, as no key can be verified here. */
    public static boolean initSDK(Context context, String keyFileName) {
        return LanSoEditorBox.init(context, keyFileName);
    }

    /** Folder for the engine's temporary files. */
    public static void setTempFileDir(String dir) {
        LanSoEditorBox.setTempFileDir(dir);
    }
}
