/*
 * Computes MD5 digests of text or of file content and renders the 16-byte result as 32 lowercase
 * hex characters through a shared nibble table. The file version feeds the digest in 8 KB chunks,
 * so the whole file is never loaded at once. A failed read is logged and yields "".
 */
package com.alnolia.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text.
 */
public class Md5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @return MD5 of the UTF-8 bytes of text, as lowercase hex; "" for null
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        MessageDigest digest = newDigest();
        return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Same as md5, with identical output.
     */
    public static String encode(String text) {
        return md5(text);
    }

    /**
     * @return MD5 of the file's content as lowercase hex; "" if it cannot be read
     */
    public static String getFileMd5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = newDigest();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            Logger.error("Md5Utils", "getFileMd5 " + path + " failed: " + e.getMessage());
            return "";
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first: byte 0xA5 gives 'a' then '5'; the 0x0f mask also drops the sign
            // extension of negative bytes.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
