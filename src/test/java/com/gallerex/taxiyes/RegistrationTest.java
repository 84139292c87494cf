/*
 * Robolectric tests of signing up and editing the profile: a saved passenger going straight to the
 * main screen, leaving during registration, e-mail sign-up with PIN check, Facebook sign-up, the
 * terms page, photo processing and profile validation. Tests build RegistrationActivity or
 * MainActivity with Robolectric and read results from the views, the passenger singleton, the
 * shadow activity's started intents and the test server. The profile helpers at the end open the
 * profile from the drawer, fill the country, city and mobile, and pick and save a photo, and are
 * shared by the last two tests.
 */
package com.gallerex.taxiyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.Profile;
import com.gallerex.taxiyes.Models.Passenger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class RegistrationTest extends AppTestCase {

    @Test
    public void registeredPassengerStartsOnTheMainScreen() throws Exception {
        registeredPassenger("Rita Ora", "rita@example.com");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A saved passenger sends the registration screen on to MainActivity and finishes it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // the saved passenger, read at start and by the main screen, stays out of the device log
        Robolectric.buildActivity(MainActivity.class, next).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("rita@example.com") || item.msg.contains("Rita Ora"));
    }

    @Test
    public void leavingWhileTheServerCreatesThePassengerDoesNotCrash() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity activity = controller.get();
        ((SwitchCompat) activity.findViewById(R.id.accept_terms_switch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.full_name_text)).setText("Lou Gone");
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("lou@example.com");
        // The click and the full teardown run in one block, so the registration request is still
        // pending when the activity is destroyed.
        assertNull(crashWhenAnsweredAfter(() -> {
            activity.findViewById(R.id.register_button).performClick();
            return controller.pause().stop().destroy();
        }));
        // The name typed before leaving is still on the passenger singleton afterwards.
        assertEquals("Lou Gone", Passenger.getInstance().FullName);
    }

    @Test
    public void emailRegistrationGoesThroughThePinAndTheProfileToTheMainScreen() throws Exception {
        final RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Registration waits for the device's push registration ID before registering.
        waitFor(() -> !Utils.getRegistrationId().isEmpty());
        Button register = activity.findViewById(R.id.register_button);
        // Register stays disabled until the terms switch is on.
        assertFalse(register.isEnabled());
        ((SwitchCompat) activity.findViewById(R.id.accept_terms_switch)).setChecked(true);
        assertTrue(register.isEnabled());

        ((EditText) activity.findViewById(R.id.full_name_text)).setText("Ann Lee");
        register.performClick();
        waitForAlert(string(R.string.fill_blanks));
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("ann@example");
        register.performClick();
        waitForAlert(string(R.string.invalid_email));
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("ann@example.com");
        register.performClick();
        waitFor(() -> activity.findViewById(R.id.pin_edit_text) != null);

        String id = Passenger.getInstance().ID;
        String pin = server.pinOf(id);
        ((EditText) activity.findViewById(R.id.pin_edit_text)).setText(pin.equals("1111") ? "2222" : "1111");
        activity.findViewById(R.id.verify_button).performClick();
        waitForAlert(string(R.string.wrong_pin));
        ((EditText) activity.findViewById(R.id.pin_edit_text)).setText(pin);
        activity.findViewById(R.id.verify_button).performClick();
        waitFor(() -> activity.findViewById(R.id.save_button) != null);

        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.email_edit_text)).getText().toString());
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(1);
        // Picking the country loads its cities; the test expects four entries before choosing one.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.city_spinner)).getCount() == 4);
        ((Spinner) activity.findViewById(R.id.city_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.mobile_edit_text)).setText("7700900123");
        activity.findViewById(R.id.save_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The chosen city and country end up as the city code and the mobile's country code on the
        // passenger.
        assertEquals("LON", Passenger.getInstance().Location.City);
        assertEquals("+44", Passenger.getInstance().Mobile.CountryCode);
        // After saving, the server holds the device's push token for this passenger.
        waitFor(() -> Utils.getRegistrationId().equals(server.pushTokenOf(id)));
    }

    @Test
    public void facebookSignUpCreatesAFacebookPassengerAndOpensTheProfile() throws Exception {
        // The current Facebook profile is static, so the finally block clears it for the tests
        // that follow.
        Profile.setCurrentProfile(new Profile("4711", "Fay Book"));
        try {
            final RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            ((SwitchCompat) activity.findViewById(R.id.accept_terms_switch)).setChecked(true);
            activity.findViewById(R.id.register_with_fb).performClick();
            waitFor(() -> activity.findViewById(R.id.save_button) != null);

            assertEquals("Fay Book", Passenger.getInstance().FullName);
            // a Facebook profile without an e-mail gets the generated one, which the profile asks to replace
            assertEquals("dummy4711@dummytaxiyes.com", Passenger.getInstance().Email);
            waitForAlert(string(R.string.fb_info_fail));
            // The e-mail field is left empty for the passenger to fill, and no PIN exists on the
            // server for this sign-up.
            assertEquals("", ((EditText) activity.findViewById(R.id.email_edit_text)).getText().toString());
            assertEquals(null, server.pinOf(Passenger.getInstance().ID));
        } finally {
            Profile.setCurrentProfile(null);
        }
    }

    @Test
    public void termsOpenInAWebPageAndBackReturnsToRegistration() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        activity.findViewById(R.id.terms_conditions_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment").getView();
        // The terms open in a WebViewFragment whose view is the WebView itself.
        assertEquals("https://cab-service.example/apis/terms", shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removes the web page fragment and shows the registration form again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment"));
        assertNotNull(activity.findViewById(R.id.register_button));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotoIsSquaredRotatedUploadedAndSavedWithTheProfile() throws Exception {
        registeredPassenger("Pat Snap", "pat@example.com");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openProfileFromTheDrawer(activity);
        fillProfile(activity, "7700900123");

        // a square picture of the upload's size goes up as it is
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        pick(activity, square);
        assertEquals(Color.GREEN, savedPhoto(activity).getPixel(200, 200));

        // a wide picture, red on the left and blue on the right
        Bitmap wide = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(wide).drawRect(0, 0, 400, 600, red);
        pick(activity, wide);
        // The rotate button is visible after picking the wide picture.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotate_btn).getVisibility());
        activity.findViewById(R.id.rotate_btn).performClick();
        Bitmap uploaded = savedPhoto(activity);
        // The saved photo is a link to the test server, and the uploaded picture is 400 × 400
        // although the source was 800 × 600.
        assertTrue(Passenger.getInstance().Photo.startsWith(server.url()));
        assertEquals(400, uploaded.getWidth());
        assertEquals(400, uploaded.getHeight());
        // turned a quarter clockwise: the red left half is now on top
        assertEquals(Color.RED, uploaded.getPixel(200, 50));
        assertEquals(Color.BLUE, uploaded.getPixel(200, 350));
    }

    /** Picks the picture from the gallery as the profile's photo. */
    private static void pick(Activity activity, Bitmap picture) throws Exception {
        // The picture is written as a PNG in the cache directory so a file URI can be returned as
        // the gallery's result.
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity.findViewById(R.id.edit_profile_picture).performClick();
        // The click starts a chooser for a result; answering it with RESULT_OK and the file's URI
        // stands in for the gallery.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Saves the profile and reads back the photo it was saved with. */
    private static Bitmap savedPhoto(Activity activity) throws Exception {
        // Earlier dialogs are cleared, since a previous save in the same test already raised the
        // same profile_updated alert.
        ShadowDialog.reset();
        activity.findViewById(R.id.save_button).performClick();
        waitForAlert(string(R.string.profile_updated));
        // The photo is downloaded from the URL stored on the passenger, so the check covers what
        // was uploaded, not what is on screen.
        return BitmapFactory.decodeStream(new URL(Passenger.getInstance().Photo).openStream());
    }

    @Test
    public void profileRefusesBlankFieldsAnInvalidMobileAndAnUnknownPassenger() throws Exception {
        registeredPassenger("Max Nobody", "max@example.com");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ID is overwritten after the main screen starts, so the final save, with all fields
        // valid, is refused with passenger_not_found.
        Passenger.getInstance().ID = "000000000000000000000000";
        openProfileFromTheDrawer(activity);

        activity.findViewById(R.id.save_button).performClick();
        waitForAlert(string(R.string.fill_blanks));
        // Two digits is too short a mobile number and raises invalid_mobile.
        fillProfile(activity, "12");
        activity.findViewById(R.id.save_button).performClick();
        waitForAlert(string(R.string.invalid_mobile));
        ((EditText) activity.findViewById(R.id.mobile_edit_text)).setText("7700900123");
        activity.findViewById(R.id.save_button).performClick();
        waitForAlert(string(R.string.passenger_not_found));
    }

    private static void openProfileFromTheDrawer(MainActivity activity) {
        // A RoboMenuItem with the menu ID opens the drawer without a real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu));
        settle(activity);
        activity.findViewById(R.id.edit_profile).performClick();
        settle(activity);
        // The edit profile entry must have added the profile fragment under its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment"));
    }

    private static void fillProfile(final Activity activity, String mobile) throws Exception {
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(1);
        // Selecting the country fills the city spinner; the test waits for its four entries before
        // choosing the city at index 1.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.city_spinner)).getCount() == 4);
        ((Spinner) activity.findViewById(R.id.city_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.mobile_edit_text)).setText(mobile);
        // Runs pending looper work so the selections and the typed mobile are applied before the
        // caller saves.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
