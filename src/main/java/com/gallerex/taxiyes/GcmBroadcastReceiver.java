/*
 * Redirects every received broadcast intent to GcmIntentService by setting its component.
 * startWakefulService keeps a wake lock for that service's run, and the sender gets RESULT_OK
 * back.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hand the message to GcmIntentService, keeping the device awake while it runs
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
