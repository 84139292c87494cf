// A stand-in for the Facebook Android SDK class of this name, so that the app's code runs here; not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the "me" request: it answers, on the main looper, with the signed-in Profile's "id" and "name"
 * (the stand-in knows no e-mail address).
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                FacebookRequestError error = null;
                Profile profile = Profile.getCurrentProfile();
                if (accessToken == null || profile == null) {
                    error = new FacebookRequestError("No signed-in user");
                } else {
                    try {
                        object.put("id", profile.getId());
                        object.put("name", profile.getName());
                    } catch (JSONException e) {
                        error = new FacebookRequestError(e.getMessage());
                    }
                }
                if (callback != null)
                    callback.onCompleted(object, new GraphResponse(error));
            }
        });
    }
}
