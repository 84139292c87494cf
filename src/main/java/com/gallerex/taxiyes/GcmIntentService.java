/*
 * Handles push message intents on IntentService's worker thread and reads each message's type.
 * Send errors and server-side deletions become a notification holding the raw extras. A normal
 * message becomes a notification and a "pushReceived" broadcast, and for order-state codes the
 * main activity is also told the order changed. The wakeful intent is completed at the end of each
 * call.
 */
package com.gallerex.taxiyes;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallerex.taxiyes.Models.Passenger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 12;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    public static final String TAG = "GCM Demo";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras has nothing to handle and goes straight to completing the
        // wakeful intent.
        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                sendNotification("Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                sendNotification("Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                sendNotification(extras.getString("gcm.notification.body"));
                // The body is also broadcast as "pushReceived" in its "message" extra, and only
                // receivers holding the C2D_MESSAGE permission get it.
                sendBroadcast(new Intent("pushReceived").putExtra("message", extras.getString("gcm.notification.body")), Manifest.permission.C2D_MESSAGE);
                Log.i(TAG, "Received: " + extras.toString());

                String code = extras.getString("code");
                // The code is checked with String.contains against the pipe-joined state names, so
                // a code such as ARRIVED passes; codes that fail skip the refresh.
                if (code != null && "ORDERACCEPT|ACCEPTORDER|ONWAY|ARRIVED|TRIPSTARTED|TRIPONGOING|TRIPENDED".contains(code)) {
                    // The main activity is told only when the app instance, its main activity and
                    // a current order all exist.
                    if (TaxiYesApplication.getInstance() != null && TaxiYesApplication.getInstance().mainActivity != null && Passenger.getInstance().CurrentOrder != null) {
                        TaxiYesApplication.getInstance().mainActivity.notifyOrderChanged();

                    }
                }
            }
        }

        // Releases the wake lock held for this intent, whether or not the extras were handled.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {

        TaxiYesApplication.getNotificationUtility().createNotification(msg, true);
    }

    /**
     * From Lollipop (API 21) on, the silhouette icon is returned, since the system draws
     * notification small icons there from their alpha channel only.
     */
    public static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
    }
}
