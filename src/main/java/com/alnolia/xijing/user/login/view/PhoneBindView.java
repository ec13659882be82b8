/*
 * Receives phone-binding outcomes from PhoneBindPresenter as a success flag plus a message to
 * show.
 */
package com.alnolia.xijing.user.login.view;

public interface PhoneBindView {

    void onSendCodeResult(boolean success, String result);

    void onBindResult(boolean success, String failureMsg);
}
