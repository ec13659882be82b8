/*
 * Holds a parsed server reply for phone binding or code sending; a result of zero counts as
 * success.
 */
package com.alnolia.xijing.user.login.model.entity;

import android.text.TextUtils;

public class PhoneBindResultEntity {

    public int result;
    public String message;

    public PhoneBindResultEntity() {
        message = "";
    }

    public boolean isSuccess() {
        return result == 0;
    }

    /**
     * Fills an empty message once and keeps it: successMsg when result is zero, otherwise a fixed
     * error text.
     */
    public String getMessage(String successMsg) {
        if (TextUtils.isEmpty(message)) {
            if (result == 0) {
                message = successMsg;
            } else {
                message = "未知错误";
            }
        }
        return message;
    }
}
