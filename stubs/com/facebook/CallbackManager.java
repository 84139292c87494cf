// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** The stand-in signs in without another activity, so no result is ever its own. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
