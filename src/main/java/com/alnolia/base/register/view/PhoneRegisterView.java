package com.alnolia.base.register.view;

/**
 * Screen of the phone registration: the results of sending the SMS code and of registering.
 */
public interface PhoneRegisterView {
    void showSmsResult(boolean isSuccess, String message);

    void showRegisterResult(boolean isSuccess, String message);
}
