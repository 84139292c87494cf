/*
 * Holds process-wide app state as a singleton. onCreate starts the Facebook SDK and activates app
 * event logging, runs loadState, then creates the NotificationUtility and builds Instabug with
 * shake invocation. loadState reads the four notification flags from the same "settings" keys
 * SettingsFragment uses, resolves the app locale, and decides Passenger registration by comparing
 * the saved app version with the installed one. It also installs a Picasso singleton that logs
 * failed loads. saveState writes the flags, locale and version back and saves the Passenger. The
 * static getters return values that are only set once loadState and onCreate have run.
 */
package com.gallerex.taxiyes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.gallerex.taxiyes.Models.Passenger;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.instabug.library.IBGInvocationEvent;
import com.instabug.library.Instabug;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class TaxiYesApplication extends Application {

    /**
     * Assigned inside loadState, not at the start of onCreate, so getInstance() returns null
     * before that point.
     */
    private static TaxiYesApplication instance;
    private static NotificationUtility notificationUtility;
    private static Context appContext;
    private static String appVersion;
    public String appLocale;

    public boolean isNotificationSoundOn;
    public boolean isNotificationVibrationOn;
    public boolean isNotificationInternetOn;
    public boolean isNotificationGPSOn;
    public MainActivity mainActivity;
    public boolean isActivityVisible = false;

    public static TaxiYesApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Runs before notificationUtility is created, so getNotificationUtility() still returns
        // null while loadState executes.
        loadState();

        notificationUtility = new NotificationUtility();

        //Instabug
        new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
                .setInvocationEvent(IBGInvocationEvent.IBGInvocationEventShake)
                .build();


    }

    public void loadState() {
        appContext = getApplicationContext();
        // Stays empty if the package lookup throws.
        appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }

        SharedPreferences appSettings = getSharedPreferences("settings", MODE_PRIVATE);
        isNotificationSoundOn = appSettings.getBoolean("notification_sound", true);
        isNotificationVibrationOn = appSettings.getBoolean("notification_vibration", true);
        isNotificationInternetOn = appSettings.getBoolean("internet_connection_alert", true);
        isNotificationGPSOn = appSettings.getBoolean("GPS_connection_alert", true);

        appLocale = appSettings.getString("locale", "");
        String savedAppVersion = appSettings.getString("app_version", "");
        Log.d("APP VR 0", appVersion);
        // With no saved locale, a system language of "ru" gives "ru". A language outside the four
        // listed, such as "de", keeps "en". matches() needs the whole language code to equal one
        // of the alternatives.
        if (appLocale.isEmpty()) {
            appLocale = "en";
            Locale systemLocale = Resources.getSystem().getConfiguration().locale;
            if(systemLocale.getLanguage().matches("en|ru|uz|so")) {
                Log.d("app", systemLocale.getLanguage());
                appLocale = systemLocale.getLanguage();
            }
        }

        // Set before Passenger is reloaded and before Picasso is configured.
        instance = this;

        Passenger.getInstance().reload();
        // "app_version" is only written by saveState. On a first run, or after the installed
        // version changes, the saved value differs and isRegistered becomes false.
        if (!savedAppVersion.equals(appVersion)) {
            Log.d("APP VER", savedAppVersion);
            Passenger.getInstance().isRegistered = false;
        } else {
            Passenger.getInstance().isRegistered = true;
        }

        Picasso.Builder builder = new Picasso.Builder(getContext());
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                Log.d("PicassoError", uri.toString());
                exception.printStackTrace();
            }
        });
        // Picasso accepts a singleton only once per process, so running loadState a second time
        // would make this call throw.
        Picasso.setSingletonInstance(builder.build());
    }

    /**
     * Writes all six values synchronously. This overwrites the four switch keys that
     * SettingsFragment commits with whatever these fields hold at the time.
     */
    public void saveState() {
        SharedPreferences appSettings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean("notification_sound", isNotificationSoundOn);
        editor.putBoolean("notification_vibration", isNotificationVibrationOn);
        editor.putBoolean("internet_connection_alert", isNotificationInternetOn);
        editor.putBoolean("GPS_connection_alert", isNotificationGPSOn);
        editor.putString("locale", appLocale);
        editor.putString("app_version", appVersion);
        editor.commit();

        Passenger.getInstance().save();
    }

    /**
     * Null until loadState has run.
     */
    public static Context getContext() {
        return appContext;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static NotificationUtility getNotificationUtility() {
        return notificationUtility;
    }
}
