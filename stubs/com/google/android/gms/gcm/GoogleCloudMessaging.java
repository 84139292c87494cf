// A stand-in for Google Play services' GoogleCloudMessaging, so that the app's code runs here; not the real SDK.
// There is no push service behind it: register() makes up a registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private static String registrationId;

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /** The "message_type" extra of a received message; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    /** Returns this device's registration id (the same one on every call), made up the first time. */
    public synchronized String register(String... senderIds) throws IOException {
        // Answers at once without any network; Play services' register() blocks on a network round
        // trip.
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        if (registrationId == null)
            registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        return registrationId;
    }
}
