package com.alnolia.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * Writes the whole stream to the file (creating parent folders, replacing old content) and
     * closes the stream. Errors are logged, not thrown.
     */
    public static void writeToFile(String path, InputStream in) {
        OutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Logger.error("IoUtils", "writeToFile " + path + " failed: " + e.getMessage());
        } finally {
            CloseUtils.closeQuietly(in, out);
        }
    }
}
