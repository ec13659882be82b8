/*
 * Formats a count for display: below 10000 as plain digits, otherwise in ten-thousands with a "w"
 * suffix, e.g. 12345 gives "1.2w" and 20500 gives "2w".
 */
package com.alnolia.xijing.util;

public class CountFormatter {

    public static String formatCount(int count) {
        String res;
        if (count < 10000) {
            res = String.valueOf(count);
        } else {
            if ((count % 10000) < 1000) {
                res = String.valueOf(count / 10000) + "w";
            } else {
                res = String.valueOf((((float) (count / 1000)) / 10)) + "w";
            }
        }

        return res;
    }
}
