package com.gallerex.taxiyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.gallerex.taxiyes.Models.Passenger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationTest extends AppTestCase {

    @Test
    public void registeredPassengerStartsOnTheMainScreen() throws Exception {
        registeredPassenger("Rita Ora", "rita@example.com");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailRegistrationGoesThroughThePinAndTheProfileToTheMainScreen() throws Exception {
        final RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> !Utils.getRegistrationId().isEmpty());
        Button register = activity.findViewById(R.id.register_button);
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
        waitFor(() -> ((Spinner) activity.findViewById(R.id.city_spinner)).getCount() == 4);
        ((Spinner) activity.findViewById(R.id.city_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.mobile_edit_text)).setText("7700900123");
        activity.findViewById(R.id.save_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("LON", Passenger.getInstance().Location.City);
        assertEquals("+44", Passenger.getInstance().Mobile.CountryCode);
    }
}
