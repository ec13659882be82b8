package com.alnolia.base.login.model.remote;

import com.alnolia.base.login.credential.LoginCredential.LoginCredentialListener;

import java.util.Map;

/**
 * Third-party login: the platform's answer goes to the sign-in service, which answers with a
 * login credential; the credential is then exchanged for a session.
 */
public interface ThirdPartyLoginApi {
    void loginWithWeixin(String token);

    void loginWithQq(Map<String, String> params);

    void loginWithSina(Map<String, String> params);

    void loginWithCredential(LoginCredentialListener listener, String token);
}
