package com.facebook.login;

import com.facebook.Profile;

/**
 * Stand-in for the Facebook sign-in SDK's login manager: logging out drops the held profile.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The SDK's logOut also clears the access token.
     */
    public void logOut() {
        Profile.setCurrentProfile(null);
    }

}
