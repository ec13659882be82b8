/*
 * Declares the two server calls of phone binding: sending an SMS code, then binding.
 */
package com.alnolia.xijing.user.login.model.request;

public interface PhoneBindModel {

    void sendCode(String phoneNum);

    void bindPhone(String phoneNum, String pwd, String code);
}
