// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
