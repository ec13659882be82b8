package com.alnolia.common.util;

import java.util.regex.Pattern;

public class ValidateUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    /**
     * @return true for a mainland mobile number: 11 digits starting with 1
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }
}
