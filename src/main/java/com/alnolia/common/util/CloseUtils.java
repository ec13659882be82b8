/*
 * Closes several streams in one call, for finally blocks; a null array or null element is skipped.
 */
package com.alnolia.common.util;

import java.io.Closeable;

public class CloseUtils {

    /**
     * Closes each non-null argument, ignoring errors.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                // Each failure is swallowed so the loop goes on, and a failing first stream still
                // leaves later ones closed.
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }
}
