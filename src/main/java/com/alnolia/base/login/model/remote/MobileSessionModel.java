/*
 * Posts a session ID to the mobile login endpoint and passes the response to one registered
 * listener. A successful call passes the response text, and any error passes null instead, so the
 * listener must treat null as failure. The listener is read when the result arrives, so a result
 * that comes back while no listener is set is dropped.
 */
package com.alnolia.base.login.model.remote;

import com.alnolia.common.network.DownloadManager;

import io.reactivex.functions.Consumer;

public class MobileSessionModel implements SessionLoginApi {
    private SessionResultListener listener;

    public void setListener(SessionResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void loginWithSession(String sessionId) {
        DownloadManager.getInstance().post("https://mobile-login.example", sessionId)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String jsonString) throws Exception {
                        if (listener != null) {
                            listener.onSessionLoginResult(jsonString);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onSessionLoginResult(null);
                        }
                    }
                });
    }

    public interface SessionResultListener {
        void onSessionLoginResult(String jsonString);
    }
}
