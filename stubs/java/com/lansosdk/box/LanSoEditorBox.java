/*
 * Stand-in for the unavailable video engine (com.lansosdk): engine-wide settings and its licence
 * check. The app names a licence key file when it starts the engine
 * (LanSoEditor.initSDK(context, "laixi_LanSongEditor.key")); no key ships with the app, and this
 * stand-in can't verify a key (its format is the maker's), so it accepts none: the engine refuses
 * its rendering and encoding work (camera recording, composing, export, frame extraction, audio
 * recording and encoding): each such call logs the refusal (logRefused) and reports a failure to
 * its listener or return value, and the stand-in holds no implementation of that work. Reading a
 * file's media facts (MediaInfo) is not refused.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LanSoEditorBox {

    public static final String LOG_TAG = "LanSoEditor";
    public static final String TAG = LOG_TAG;

    private static volatile String keyName = null;
    private static volatile String tempFileDir = null;
    private static volatile String defaultTempDir = null;

    /**
     * Starts the engine with the named licence key, looked up among the app's assets. Returns
     * whether the key was accepted, which it never is here.
     */
    public static boolean init(Context context, String keyFileName) {
        keyName = keyFileName;
        if (context != null && context.getCacheDir() != null) {
            defaultTempDir = context.getCacheDir().getAbsolutePath();
        }
        boolean found = false;
        if (context != null && keyFileName != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(keyFileName);
                found = in.read() != -1;
            } catch (IOException e) {
                found = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // A key that is found still can't be verified here, so the engine stays refused.
        Log.e(LOG_TAG, "licence key \"" + keyFileName + "\" " + (found ? "can't be verified" : "not found")
                + ": rendering and encoding are refused");
        return false;
    }

    /**
     * Logs a refused piece of work (all rendering and encoding work is refused: no key is
     * accepted); callers then report their failure.
     */
    public static void logRefused(String work) {
        Log.e(LOG_TAG, "refused (" + work + "): no licence key"
                + (keyName != null ? " \"" + keyName + "\"" : "") + " found");
    }

    public static void setTempFileDir(String dir) {
        tempFileDir = dir;
    }

    /** Folder for the engine's temporary files (the one set by the app, else the cache folder). */
    public static String getTempFileDir() {
        String dir = tempFileDir;
        if (dir == null || dir.length() == 0) {
            dir = defaultTempDir;
        }
        if (dir == null || dir.length() == 0) {
            dir = System.getProperty("java.io.tmpdir");
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return dir;
    }
}
