package com.alnolia.base.login.model.remote;

/**
 * Session login: posts a session request to the mobile login endpoint to keep a session alive.
 */
public interface SessionLoginApi {
    void loginWithSession(String sessionId);
}
