// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook;

/** The token of the signed-in user; LoginManager sets it on sign-in and clears it on logOut. */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
