package com.alnolia.yiplayer.config;

import com.alnolia.common.util.AppContext;

/**
 * Where the native libraries of the download proxy are installed.
 */
public class LibraryPaths {

    public static String getLibPath() {
        return AppContext.getContext().getApplicationInfo().nativeLibraryDir;
    }
}
