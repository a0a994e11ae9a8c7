package com.facebook;

/**
 * Stand-in for the Facebook sign-in SDK's profile: holds the signed-in profile, none unless one
 * is set.
 */
public class Profile {

    private static Profile currentProfile;

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Kept only in memory, unlike the SDK, which also persists it.
     */
    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

}
