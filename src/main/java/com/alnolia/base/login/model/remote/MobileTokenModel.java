/*
 * Posts a login token to the mobile login endpoint and hands the raw response to the
 * TokenResultListener, or null if the request errors. The listener is looked up when the result
 * arrives, not when the call starts, so it can be set or replaced in between. With no listener
 * set, the result is discarded.
 */
package com.alnolia.base.login.model.remote;

import com.alnolia.common.network.DownloadManager;

import io.reactivex.functions.Consumer;

public class MobileTokenModel implements LoginApi {
    private TokenResultListener listener;

    public void setListener(TokenResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void loginWithToken(String token) {
        DownloadManager.getInstance().post("https://mobile-login.example", token)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String jsonString) throws Exception {
                        if (listener != null) {
                            listener.onTokenResult(jsonString);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onTokenResult(null);
                        }
                    }
                });
    }

    public interface TokenResultListener {
        void onTokenResult(String jsonString);
    }
}
