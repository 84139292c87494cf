/*
 * Drives MainActivity under Robolectric to check four things: that the settings switches are saved
 * and obeyed, that a chosen language survives an activity restart and a new process, that lost
 * internet or GPS shows a banner, an alert and a notification, and that a push posts a
 * notification and an alert and refreshes the order. Each test first calls start, which sets the
 * shared controller and activity a that the helpers read, so setConnected, title and aboutPage
 * only work after it. Posted notifications are read through the Robolectric shadow of the
 * application's NotificationManager, and saved switches from the "settings" preferences file.
 */
package com.gallerex.taxiyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Passenger;
import com.instabug.library.Instabug;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Locale;

public class SettingsAndPushTest extends AppTestCase {
    /**
     * Both are set by start and replaced by each later call; a test that restarts the activity
     * destroys the old one through controller before calling start again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = controller.get();
    }

    /**
     * Taken from the application context, so it does not depend on which activity a currently
     * holds.
     */
    private static NotificationManager notificationManager() {
        return (NotificationManager) TaxiYesApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests read the switch values back from this file by key.
     */
    private static SharedPreferences settings() {
        return TaxiYesApplication.getContext().getSharedPreferences("settings", 0);
    }

    /**
     * Sets the shadow's active network, then sends CONNECTIVITY_ACTION itself so that receivers
     * hear of the change, and idles the main looper so their posted work has run before the caller
     * asserts.
     */
    private void setConnected(boolean connected) {
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAreSavedAndFollowed() throws Exception {
        registeredPassenger("Rita Ora", "rita@example.com");
        start(null);
        pickFromDrawer(a, 3);
        ListView list = a.findViewById(R.id.settings_listview);
        // Four switch rows, all checked at the start; getView with a null convertView builds a
        // fresh row, so its switch reflects what the adapter holds, not a view already on screen.
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++)
            assertTrue(((SwitchCompat) list.getAdapter().getView(i, null, list).findViewById(R.id.setting_switch)).isChecked());
        // Row 0 turns out to be the sound switch and row 2 the internet-alert switch, as the
        // preference checks below show; switching a row off raises settings_off_alert.
        list.getChildAt(0).findViewById(R.id.setting_switch).performClick();
        waitForAlert(string(R.string.settings_off_alert));
        list.getChildAt(2).findViewById(R.id.setting_switch).performClick();
        // rows drawn again show the switches as they were left
        assertFalse(((SwitchCompat) list.getAdapter().getView(0, null, list).findViewById(R.id.setting_switch)).isChecked());
        // The preferences are read only after a pause and resume, so the test holds whether the
        // values are written on click or on pause.
        controller.pause().resume();
        assertFalse(settings().getBoolean("notification_sound", true));
        assertFalse(settings().getBoolean("internet_connection_alert", true));
        // Vibration was left on; the default of false here makes this check fail if the key was
        // never written.
        assertTrue(settings().getBoolean("notification_vibration", false));

        setConnected(false);
        waitForAlert(string(R.string.internet_connection_lost_alert));
        // With the internet alert off, the loss still shows the in-app alert but posts no
        // notification, so the list is still empty before the push.
        assertTrue(notifications().getAllNotifications().isEmpty());
        push("Hello", "MESSAGE");
        Notification notification = notifications().getAllNotifications().get(0);
        assertNotNull(notification.getSmallIcon()); // posted while the app is shown, too
        // Sound was switched off, so no sound is set; the mask below checks only the vibrate bit,
        // whatever other defaults are set.
        assertNull(notification.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void languageRestartsTheAppInItAndAboutPagesFollow() throws Exception {
        registeredPassenger("Rita Ora", "rita@example.com");
        start(null);
        // Before any change, every About page loads its about_links entry with ?lang=en appended.
        String[] links = a.getResources().getStringArray(R.array.about_links);
        for (int i = 0; i < links.length; i++)
            assertEquals(links[i] + "?lang=en", aboutPage(i));

        pickFromDrawer(a, 3);
        ((Spinner) a.findViewById(R.id.lang_spinner_settings)).setSelection(1);
        settle(a);
        // Picking position 1 finishes the activity; Robolectric does not launch the intent it
        // starts, so the test takes that intent and builds the next activity from it after
        // destroying the old one.
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        controller.pause().stop().destroy();
        start(restart);
        assertEquals("Моё местоположение", title());
        assertEquals(links[0] + "?lang=ru", aboutPage(0));
        // aboutPage goes back to the About list, whose title is now Russian as well.
        assertEquals("О приложении", title());

        // the app's next start in a new process: resources in the system's language, the saved state loaded
        controller.pause().stop().destroy();
        // A new process is imitated: the application's configuration is set back to English and
        // statics reset before the saved state is loaded, so the Russian title at the end can only
        // come from what was saved.
        Resources resources = TaxiYesApplication.getContext().getResources();
        Configuration system = new Configuration(resources.getConfiguration());
        system.setLocale(Locale.ENGLISH);
        resources.updateConfiguration(system, resources.getDisplayMetrics());
        resetStatics();
        TaxiYesApplication.getInstance().loadState();
        start(null);
        assertEquals("Моё местоположение", title());
    }

    private String title() {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Opens the About screen's page at that position and returns the address its WebView loaded; back to the list. */
    private String aboutPage(int position) {
        pickFromDrawer(a, 4);
        ListView about = a.findViewById(R.id.about_listview);
        about.performItemClick(about.getAdapter().getView(position, null, about), position, position);
        settle(a);
        // The WebView is the root view of the WebViewFragment nested in AboutFragment's child
        // fragments.
        WebView page = (WebView) a.getSupportFragmentManager().findFragmentByTag("AboutFragment")
                .getChildFragmentManager().findFragmentByTag("WebViewFragment").getView();
        // The view is held before going back, so its shadow still gives the address it loaded
        // after the fragment is gone.
        a.onBackPressed();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void connectionAndGpsLossAreShownAlertedAndNotified() throws Exception {
        // The order is accepted with its trip started, and the test waits until the fragment sees
        // the trip before cutting the connection.
        currentOrder(registeredPassenger("Ann Lee", "ann@example.com").ID, "ORDERACCEPT", "TRIPSTARTED");
        start(null);
        waitFor(() -> a.myLocationFragment.isTripStarted);
        TextView banner = a.findViewById(R.id.connection_lost_view);
        setConnected(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(a.getResources().getColor(R.color.light_red), ((ColorDrawable) banner.getBackground()).getColor());
        waitForAlert(string(R.string.internet_connection_lost_alert));
        // Exactly one notification is posted for the loss; reconnecting adds none before the count
        // below is reset.
        assertEquals(1, notifications().size());
        setConnected(true);
        assertEquals(a.getResources().getColor(R.color.light_green), ((ColorDrawable) banner.getBackground()).getColor());
        // idleFor moves the main looper's clock five seconds ahead, running work posted with a
        // delay up to then, such as the hiding of the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, banner.getVisibility());

        // Cleared so that the next count holds only the GPS notification.
        notificationManager().cancelAll();
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The shadow's provider change alone does not tell the app, so the broadcast is sent by
        // hand.
        a.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitForAlert(string(R.string.gps_connection_lost));
        assertEquals(1, notifications().size());
    }

    @Test
    public void pushNotifiesAlertsAndRefreshesTheOrder() throws Exception {
        String me = registeredPassenger("Kim Park", "kim@example.com").ID;
        currentOrder(me);
        start(null);
        // With only an order created, the fragment enters search, and the test waits for that
        // before opening settings.
        waitFor(() -> a.myLocationFragment.isSearchActive);
        pickFromDrawer(a, 3); // no change of language while searching
        assertFalse(a.findViewById(R.id.lang_spinner_settings).isEnabled());
        // The status is changed on the server before the push, so whatever the app fetches in
        // answer to the push already reads ORDERACCEPT.
        call("PUT", "orders/" + Passenger.getInstance().CurrentOrder.ID + "/status", "status", "ORDERACCEPT", "driver", "d0000000000000000000a001");
        push("Your driver is on the way", "ORDERACCEPT");
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(Uri.parse("android.resource://" + a.getPackageName() + "/" + R.raw.notification_sound), notification.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
        waitForAlert("Your driver is on the way");
        waitFor(() -> a.myLocationFragment.isOrderAccepted);
    }

    @Test
    public void bugReportsAreSetUpAtStart() {
        // This test starts no activity, so it passes only if the token is set while the
        // application itself starts.
        assertEquals("YOUR_INSTABUG_TOKEN", Instabug.getAppToken());
    }
}
