package com.alnolia.base.login.util;

/**
 * Encodes bytes as upper-case hex text, the form the RSA key itself is written in.
 */
public class ByteCipher {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return two hex digits for each of the first length bytes; empty for null input
     */
    public static char[] encode(byte[] data, int length) {
        if (data == null) {
            return new char[0];
        }
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return out;
    }
}
