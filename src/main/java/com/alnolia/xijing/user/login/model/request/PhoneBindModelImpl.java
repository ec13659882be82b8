/*
 * Sends phone-binding requests through XijingApi and hands each raw response string to one
 * optional PhoneBindCallback. Both calls report a reply with its text and a failure with an empty
 * string, so the callback can tell the two apart only by emptiness. The listener must be set
 * before a call for its result to be seen, and setting it to null drops results still in flight.
 */
package com.alnolia.xijing.user.login.model.request;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class PhoneBindModelImpl implements PhoneBindModel {

    private final String TAG = PhoneBindModelImpl.class.getSimpleName();

    /**
     * Read when each response arrives, not when the request starts, so clearing it drops late
     * results.
     */
    private PhoneBindCallback listener;

    public void setListener(PhoneBindCallback listener) {
        this.listener = listener;
    }

    @Override
    public void sendCode(String phoneNum) {
        XijingApi.getInstance().sendSmsCode(phoneNum)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        if (listener != null) {
                            listener.onSendCodeResult(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.log(TAG, "sendSmsSignError:" + throwable.toString());
                        if (listener != null) {
                            // The empty string is the failure signal that PhoneBindPresenter
                            // checks for.
                            listener.onSendCodeResult("");
                        }
                    }
                });
    }

    @Override
    public void bindPhone(String phoneNum, String pwd, String code) {
        XijingApi.getInstance().verifySmsCode(phoneNum, pwd, code).subscribe(new Consumer<String>() {
            @Override
            public void accept(String response) throws Exception {
                if (listener != null) {
                    listener.onBindResult(response);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(TAG, "phoneBindError:" + throwable.toString());
                if (listener != null) {
                    listener.onBindResult("");
                }
            }
        });
    }

    /**
     * Receives raw response text; an empty string means the request failed.
     */
    public interface PhoneBindCallback {

        void onSendCodeResult(String response);

        void onBindResult(String response);
    }

}
