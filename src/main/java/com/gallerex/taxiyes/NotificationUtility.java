/*
 * Posts one app notification that reopens MainActivity, replacing any earlier one. The constructor
 * gets the NotificationManager once. createNotification cancels the old notification, builds a new
 * one that follows the app-wide sound and vibration flags, and posts it under a fixed id. clearAll
 * cancels that id. Failures are printed, not rethrown.
 */
package com.gallerex.taxiyes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationUtility {

    /**
     * A fixed id means each notify replaces the previous notification, and clearAll can cancel it.
     */
    private static final int intNotificationId = 12345555;
    private NotificationManager notificationManager = null;

    public NotificationUtility()
    {
        notificationManager = (NotificationManager) TaxiYesApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification(String strMessage)
    {
        // Requests sound by default, which still depends on the user's sound setting.
        createNotification(strMessage, true);
    }

    public void createNotification(String strMessage, Boolean playSound)
    {
        Context context = TaxiYesApplication.getContext();
        // Cancelling first removes the old notification even if building the new one fails.
        clearAll();
        try
        {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(Utils.getNotificationIcon());
            // Title, text, lights and auto-cancel are set only when no activity is visible.
            // Otherwise the notification carries just the icon, sound, vibration and intent.
            if (! TaxiYesApplication.getInstance().isActivityVisible) {
                mBuilder.setContentTitle(context.getResources().getString(R.string.taxiyes))
                        .setContentText(strMessage)
                        .setLights(Color.YELLOW, 1000, 500)
                        .setAutoCancel(true);
            }

            // Check to see if notification sound option is on
            if (TaxiYesApplication.getInstance().isNotificationSoundOn && playSound) {
                Uri sound = Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);
                mBuilder.setSound(sound);
            }

            // Check to see if notification vibration option is on
            if (TaxiYesApplication.getInstance().isNotificationVibrationOn){
                // setDefaults replaces all default flags, so only default vibration applies.
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            Intent notifyIntent =
                    new Intent(context, MainActivity.class);

            // If MainActivity is already on top, it is reused instead of a new copy being stacked.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
            // updates it.
            PendingIntent notifyPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(notifyPendingIntent);
            // Sets an ID for the notification
            notificationManager.notify(intNotificationId, mBuilder.build());
        }
        catch(SecurityException se)
        {
            se.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void clearAll()
    {
        notificationManager.cancel(intNotificationId);
    }

}
