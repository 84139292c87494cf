// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sign-in is not rebuilt: logInWithReadPermissions signs in the Profile set with Profile.setCurrentProfile
 * (onSuccess, granting the asked permissions) or, with none set, reports onCancel.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            if (callback != null)
                callback.onCancel();
            return;
        }
        Set<String> granted = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        AccessToken accessToken = new AccessToken(profile.getId());
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null)
            callback.onSuccess(new LoginResult(accessToken, granted));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
