// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
