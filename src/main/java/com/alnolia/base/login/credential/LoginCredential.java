package com.alnolia.base.login.credential;

import com.alnolia.base.login.model.entity.LoginKeyLoginRequestEntity;
import com.google.gson.Gson;

/**
 * A login credential (user ID and login key), as the sign-in service hands it out after a
 * third-party login. It is exchanged for a session with a login-key request (command 51).
 */
public class LoginCredential {
    private final int userID;
    private final String loginKey;

    public LoginCredential(int userID, String loginKey) {
        this.userID = userID;
        this.loginKey = loginKey;
    }

    /**
     * @return the login-key request for this credential, as JSON for the mobile login endpoint
     */
    public String toRequestBody(int businessType) {
        LoginKeyLoginRequestEntity request = new LoginKeyLoginRequestEntity(businessType);
        request.setUserID(userID);
        request.setLoginKey(loginKey);
        return new Gson().toJson(request);
    }

    /**
     * Gets the answer to a credential login: the raw response, or null on a network error.
     */
    public interface LoginCredentialListener {
        void onCredentialResult(String response);
    }
}
