/*
 * Static helpers for time and display formatting, reading stored preferences, building server
 * URLs, rotating bitmaps and downloading an APK. Server URLs start from getHost, which a system
 * property can override, and getHostUrl picks a path segment by the parity of the app version, so
 * every caller using it, including downloadNewVersion, follows the same choice.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Utils {

    static String SOCKET_URL = "http://ridehost.example:5000";
    public static String formatTimer(long timeSeconds) {

        // Splits seconds into hours, minutes within the hour and seconds within the minute; e.g.
        // 3725 gives 01:02:05. Hours are not capped, so 90000 gives 25:00:00.
        return String.format("%02d:%02d:%02d", TimeUnit.SECONDS.toHours(timeSeconds),
                TimeUnit.SECONDS.toMinutes(timeSeconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.SECONDS.toSeconds(timeSeconds) % TimeUnit.MINUTES.toSeconds(1));
    }

    public static int getNotificationIcon() {
        // Lollipop and newer get the silhouette icon, older versions the full one.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
    }

    public static String getAppLocale() {
        SharedPreferences pref = TaxiYesApplication.getContext().getSharedPreferences("passenger_details", Context.MODE_PRIVATE);
        String currentLocale = pref.getString("language", "en");
        // A stored "so" is replaced before returning; any other value, or "en" when none is
        // stored, passes through unchanged.
        if(currentLocale.equals("so"))
            currentLocale="uz-Latn";

        return currentLocale;
    }

    public static String getRegistrationId() {

        SharedPreferences pref = TaxiYesApplication.getContext().getSharedPreferences("gcm_details", Context.MODE_PRIVATE);
        // Returns an empty string when no registration ID has been stored.
        String registration_id = pref.getString("registration_id", "");

        return registration_id;
    }

    public static int getDisplayWidth(Activity context) {
        int screenWidth;
        DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();

        context.getWindowManager().getDefaultDisplay().getMetrics(deviceDisplayMetrics);
        screenWidth = deviceDisplayMetrics.widthPixels;

        return screenWidth;
    }

    public static float getDisplayWidthDP(Activity context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density, e.g. 1080 px at density 3.0 gives 360.
        float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;

        return dpWidth;
    }

    public static String getAppVersion() {
        // Stays empty if the package lookup fails, which getHostUrl then treats as version 0.
        String version = "";
        Context c = TaxiYesApplication.getContext();
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }
        return version;
    }

    public static String getHost() {
        // The default ends in a slash, so the callers below append path segments without a
        // separator.
        String host = System.getProperty("taxiyes.host", "https://ridehost.example/");

        return host;
    }

    public static String getPlacesHost() {
        return System.getProperty("taxiyes.places", "https://maps.googleapis.com/");
    }

    public static String getHostUrl(String path) {
        String url = getHost();

        // Dots are removed and the digits parsed, e.g. "1.2.4" becomes 124; an empty or unparsable
        // result leaves verNum at 0.
        String version = getAppVersion().replaceAll("\\.","");

        Integer verNum = 0;

        try {
            verNum = Integer.parseInt(version);
        } catch(NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }

        // Even version numbers, including the 0 fallback, use apisInter and odd ones apisTest;
        // e.g. 124 gives host plus "apisInter/passengers".
        if((verNum % 2) == 0)
             url+="apisInter/passengers";
        else
            url+="apisTest/passengers";

        Log.i("HOSTURL", url);

        // A null or empty path returns the base URL with no trailing slash.
        if(path != null && !path.isEmpty())
            url+="/" + path;

        return url;
    }

    public static String getPushHostUrl() {
        String url = getHost();
        // Unlike getHostUrl, the push path goes straight onto the host without the version-based
        // segment.
        url+="push/subscribe";
        return url;
    }

    public static Bitmap rotateBitmap(Bitmap original) {
        //create a matrix object
        Matrix matrix = new Matrix();
        matrix.setRotate(90); // rotate by 90 degrees

        //create a new bitmap from the original using the matrix to transform the result
        Bitmap rotatedBitmap = null;

        try {
            // Rotates 90 degrees with filtering; the original is recycled only after the copy
            // succeeds, and on OutOfMemoryError null is returned and the original is left as it
            // was.
            rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            original.recycle();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }

        return rotatedBitmap;
    }

    public static void downloadNewVersion(Context ctx) {
        DownloadManager downloadmanager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download URL goes through getHostUrl, so version parity also picks which server path
        // the APK comes from; the file is saved to the public Downloads folder and a notification
        // remains once it completes.
        Uri uri = Uri.parse(Utils.getHostUrl("getapp"));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("TaxiYes! Driver");

        request.setDescription(ctx.getResources().getString(R.string.downloading_text));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TaxiYesDriver.apk");
        downloadmanager.enqueue(request);
    }
}
