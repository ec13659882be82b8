package com.alnolia.base.login.callback;

/**
 * Told when a login ends or the logged-in state changes.
 */
public interface LoginListener {
    /**
     * @param isSuccess true when a user is logged in as a result
     * @param result    the user as JSON on success, otherwise the message to show
     */
    void onLoginComplete(boolean isSuccess, String result);
}
