/*
 * Sends third-party login credentials to the login server and returns each answer through one
 * ThirdPartyResultListener, which has a separate callback for each entry point. The weixin flow
 * sends its code as a GET query parameter, the qq and sina flows post the caller's form
 * parameters, and the credential flow posts a token to the mobile endpoint. Each flow reports the
 * response body on success and null on error. A flow drops its result if no listener is set when
 * the result arrives.
 */
package com.alnolia.base.login.model.remote;

import com.alnolia.base.login.credential.LoginCredential.LoginCredentialListener;
import com.alnolia.common.network.DownloadManager;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class ThirdPartyLoginModel implements ThirdPartyLoginApi {
    private ThirdPartyResultListener listener;

    public void setListener(ThirdPartyResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void loginWithWeixin(String token) {
        // The token becomes the value of the final code parameter, so token abc yields a URL
        // ending in &from=app_android&code=abc.
        String url = "https://login.example/thirdlogin2/entrance.php?partner=weixin&cu=http://user.example/client_login.php&wap=1&from=app_android&code=" + token;
        DownloadManager.getInstance().get(url)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        if (listener != null) {
                            listener.onWeixinResult(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            // An error reaches the listener as a null response rather than as the
                            // Throwable, so the cause is not passed on.
                            listener.onWeixinResult(null);
                        }
                    }
                });
    }

    @Override
    public void loginWithQq(Map<String, String> params) {
        String url = "https://login.example/thirdlogin2/entrance.php?partner=qqClient&cu=http://user.example/client_login.php&from=app_android";
        // Only the partner value in the URL separates this request from loginWithSina. Both post
        // the caller's params map as form fields.
        DownloadManager.getInstance().postForm(url, params)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        if (listener != null) {
                            listener.onQqResult(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onQqResult(null);
                        }
                    }
                });
    }

    @Override
    public void loginWithSina(Map<String, String> params) {
        String url = "https://login.example/thirdlogin2/entrance.php?partner=sinaClient&cu=http://user.example/client_login.php&from=app_android";
        // This is the same request as loginWithQq apart from partner=sinaClient.
        DownloadManager.getInstance().postForm(url, params)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        if (listener != null) {
                            listener.onSinaResult(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onSinaResult(null);
                        }
                    }
                });
    }

    @Override
    public void loginWithCredential(final LoginCredentialListener credentialListener, final String token) {
        String url = "https://mobile-login.example";
        // This goes to the same endpoint as the mobile token and session models, with the token as
        // the POST body.
        DownloadManager.getInstance().post(url, token)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) throws Exception {
                        if (listener != null) {
                            listener.onCredentialResult(credentialListener, response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onCredentialResult(credentialListener, null);
                        }
                    }
                });
    }

    public interface ThirdPartyResultListener {
        void onWeixinResult(String response);

        void onQqResult(String response);

        void onSinaResult(String response);

        /**
         * The first argument is the LoginCredentialListener that was passed to
         * loginWithCredential, returned so the result can be forwarded to it.
         */
        void onCredentialResult(LoginCredentialListener listener, String response);
    }
}
