package com.alnolia.base.login.model.remote;

/**
 * Account login: posts a login request to the mobile login endpoint.
 */
public interface LoginApi {
    void loginWithToken(String token);
}
