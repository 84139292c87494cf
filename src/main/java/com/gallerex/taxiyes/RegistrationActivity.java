/*
 * First screen for signing up. When Utils.getRegistrationId() gives an empty string, it starts
 * push registration on a background thread. A passenger already registered goes straight on to
 * MainActivity; anyone else gets EmailRegistrationFragment. The thread writes the new id to the
 * gcm_details preferences whichever path onCreate takes.
 */
package com.gallerex.taxiyes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gallerex.taxiyes.Models.Passenger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RegistrationActivity extends AppCompatActivity implements ProfileFragment.OnProfilePhotoChangedListener {

    // project number of the push notification sender
    private static final String SENDER_ID = "000000000000";

    /**
     * Nothing happens here when the profile photo changes.
     */
    @Override
    public void onProfilePhotoChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the check below, so registration also starts for a passenger who is
        // sent straight on to MainActivity.
        if (Utils.getRegistrationId().isEmpty()) {
            registerInBackground();
        }

        if (Passenger.getInstance().isRegistered) {
            startActivity(new Intent(this, MainActivity.class));
            // finish() takes this screen off the back stack, so Back from MainActivity does not
            // return here.
            finish();
            return;
        }

        setContentView(R.layout.activity_registration);

        // Only on a first start: after recreation the FragmentManager restores the fragment
        // itself, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.registration_fragment_container, new EmailRegistrationFragment(), "EmailRegistrationFragment")
                    .commit();
        }
    }

    /**
     * Registers this device for push notifications and saves the registration id,
     * which ProfileFragment sends to the backend when the user signs up
     */
    private void registerInBackground() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register() blocks on the network, which is why it runs on its own thread and
                    // not on the main one.
                    String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    // commit() writes synchronously on this thread. On IOException nothing is
                    // stored.
                    context.getSharedPreferences("gcm_details", Context.MODE_PRIVATE).edit()
                            .putString(ProfileFragment.PROPERTY_REG_ID, regId)
                            .commit();
                    Log.i("GCMRegistration", "Device registered, registration id: " + regId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
