/*
 * Reports whether the device's GPS location provider is currently enabled, asking the system
 * LocationManager.
 */
package com.gallerex.taxiyes;

import android.content.Context;
import android.location.LocationManager;

public class GPSStateUtility {
    public static boolean isGPSAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
