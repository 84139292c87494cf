/*
 * Robolectric tests that drive the passenger's main screen through whole orders against the test
 * server: searching, the driver's status changes, the trip receipt and rating, search timeouts and
 * cancelling, the messenger, address search and the order details form. Each test calls start()
 * first, which registers a passenger, fakes a GPS fix and builds MainActivity, so the helpers
 * below can rely on the activity and controller fields. Driver actions are sent straight to the
 * server with driver(), and the app only sees them when the main looper's fake clock is advanced
 * (later, poll) or a push arrives. Most checks read views through text(), shown() and status(), or
 * the passenger singleton's current order.
 */
package com.gallerex.taxiyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallerex.taxiyes.Models.Message;
import com.gallerex.taxiyes.Models.Order;
import com.gallerex.taxiyes.Models.Passenger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

public class MainScreenTest extends AppTestCase {
    /**
     * Driver ID sent with every status change in driver() and messages, and expected back in the
     * passenger's favourites list.
     */
    private static final String DRIVER = "d0000000000000000000a001";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void anOrderGoesFromTheSearchThroughTheTripToAReviewedReceipt() throws Exception {
        start();
        String id = order("Blue door");
        assertTrue(call("GET", "orders/" + id).contains("\"NoteToDriver\":\"Blue door\""));
        // timetoarrive is in seconds: 230 s is about 3.8 minutes, and the panel is expected to
        // show 4.
        driver(id, "ORDERACCEPT,timetoarrive,230");
        poll(R.string.status_order_accepted);
        assertTrue(shown(R.id.driver_panel));
        assertEquals("James Whitfield", text(R.id.driver_name_text));
        assertEquals(activity.getString(R.string.time_to_arrive_minutes, 4), text(R.id.time_to_arrive_text));
        driver(id, "ONWAY");
        poll(R.string.status_driver_on_way);
        driver(id, "ARRIVED");
        poll(R.string.status_driver_arrived);
        assertTrue(shown(R.id.cancel_order_button));
        driver(id, "TRIPSTARTED");
        poll(R.string.status_trip_started);
        assertFalse(shown(R.id.cancel_order_button));
        // Expected receipt: 5400 m shows as "5.4 km", 930 s as "00:15:30" (15 × 60 + 30), and the
        // cost keeps the two decimals it was sent with.
        driver(id, "TRIPENDED,distance,5400,duration,930,waiting,75,cost,14.20,waitingcost,1.10");
        later(5);
        waitFor(() -> activity.findViewById(R.id.submit_button) != null);
        assertEquals("5.4 km", text(R.id.trip_distance));
        assertEquals("00:15:30", text(R.id.trip_duration));
        assertEquals("14.20", text(R.id.total_cost));

        View submit = activity.findViewById(R.id.submit_button);
        SwitchCompat favourite = (SwitchCompat) activity.findViewById(R.id.make_favourite);
        // Submit stays disabled until either a star rating or the favourite switch is set, and
        // turning the switch back off with no stars disables it again.
        assertFalse(submit.isEnabled());
        favourite.setChecked(true);
        assertTrue(submit.isEnabled());
        favourite.setChecked(false);
        assertFalse(submit.isEnabled());
        click(R.id.star_four);
        favourite.setChecked(true);
        assertTrue(submit.isEnabled());
        click(R.id.submit_button);
        waitForAlert(string(R.string.driver_rated));
        waitFor(() -> current() == null);
        assertTrue(shown(R.id.order_taxi_button));
        // The rating is checked on the server: one review with score 4 for the driver in this
        // passenger's favourites.
        String favourites = call("GET", "favourite/drivers?user=" + Passenger.getInstance().ID);
        assertTrue(favourites, favourites.contains(DRIVER) && favourites.contains("\"Score\":4,\"") && favourites.contains("\"ReviewCnt\":1}"));
    }

    @Test
    public void pollsGoOnWhenPausedBeforeTheTripAndStopDuringItWhereAPushTakesTheOrderUp() throws Exception {
        start();
        String id = order("");
        // While the activity is paused before the trip starts, polling still picks up the accepted
        // and started states.
        controller.pause();
        driver(id, "ORDERACCEPT");
        poll(R.string.status_order_accepted);
        driver(id, "TRIPSTARTED");
        poll(R.string.status_trip_started);
        // Pausing again once the trip has started stops polling, so 30 looper seconds and a
        // real-time wait still leave the old status on screen.
        controller.resume().pause();
        driver(id, "TRIPENDED,distance,1000,duration,60,waiting,0,cost,5,waitingcost,0");
        later(30);
        awhile();
        assertEquals(string(R.string.status_trip_started), status());
        // Only the push brings up the receipt; close then clears the current order.
        push("Your trip has ended", "TRIPENDED");
        waitFor(() -> activity.findViewById(R.id.submit_button) != null);
        controller.resume();
        click(R.id.close_button);
        assertNull(current());
        assertTrue(shown(R.id.order_taxi_button));
    }

    @Test
    public void aLostConnectionHoldsTheOrderUpUntilItReturnsAndDestroyStopsThePolls() throws Exception {
        start();
        String id = order("");
        // Taking the network away keeps the accepted order from showing; the old network is kept
        // so it can be restored.
        NetworkInfo network = network(null);
        driver(id, "ORDERACCEPT");
        later(10);
        awhile();
        assertEquals(string(R.string.status_searching), status());
        network(network);
        waitFor(() -> status().equals(string(R.string.status_order_accepted)));
        controller.pause().stop().destroy();
        later(10);
        // After destroy, advancing the clock leaves nothing scheduled on the main looper, so no
        // poll outlives the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aSearchRunsOutIntoANewSearchThatCanBeCancelled() throws Exception {
        start();
        final String first = order("");
        // Just over two minutes of looper time runs the search out; the app offers a new search
        // and has already cancelled the first order on the server.
        later(121);
        waitForAlert(string(R.string.submit_new_search));
        assertNull(current());
        waitFor(() -> call("GET", "orders/" + first).contains("\"Status\":\"CANCELLED\""));
        answerYes();
        // The new search must carry a different order ID from the one that timed out.
        waitFor(() -> status().equals(string(R.string.status_searching)) && !first.equals(current().ID));
        final String second = current().ID;

        click(R.id.cancel_order_button);
        waitForAlert(string(R.string.cancel_order_question));
        answerYes();
        waitFor(() -> current() == null);
        assertTrue(shown(R.id.order_taxi_button));
        assertTrue(call("GET", "orders/" + second).contains("\"Status\":\"CANCELLED\""));
    }

    @Test
    public void theMessengerTalksWithTheDriverBothWaysAndBackClosesIt() throws Exception {
        start();
        String id = order("");
        String me = Passenger.getInstance().ID;
        driver(id, "ORDERACCEPT");
        poll(R.string.status_order_accepted);
        call("POST", "orders/" + id + "/messages", "from", DRIVER, "to", me, "message", "I am at the entrance");
        click(R.id.messenger_button);
        final ListView list = (ListView) activity.findViewById(R.id.messages_list);
        // The driver's message, posted before the messenger opened, arrives as the first item and
        // is marked as not from the passenger.
        waitFor(() -> list.getCount() == 1);
        assertEquals("I am at the entrance", ((Message) list.getItemAtPosition(0)).getMessage());
        assertFalse(((Message) list.getItemAtPosition(0)).isMe());

        type(R.id.message_edit_text, "Coming");
        click(R.id.send_message_button);
        waitFor(() -> list.getCount() == 2);
        assertTrue(((Message) list.getItemAtPosition(1)).isMe());
        // text() returns "" here because the edit field is cleared after sending.
        assertEquals("", text(R.id.message_edit_text));
        assertTrue(call("GET", "orders/" + id + "/messages").contains("{\"From\":\"" + me + "\",\"To\":\"" + DRIVER + "\",\"Message\":\"Coming\""));

        call("POST", "orders/" + id + "/messages", "from", DRIVER, "to", me, "message", "Grey car");
        // The driver's second message only appears after the looper advances 5 seconds.
        later(5);
        waitFor(() -> list.getCount() == 3);
        activity.onBackPressed();
        assertFalse(shown(R.id.messenger_panel));
    }

    @Test
    public void addressesFoundInTheSearchLandOnTheMainScreenAndInTheOrderDetails() throws Exception {
        start();
        click(R.id.pickup_address_button);
        type(R.id.search_edit_text, "Nowhere at all");
        // A search with no results shows the empty-results text instead of a list.
        waitFor(() -> shown(R.id.no_results_text));
        search("Baker");
        final String baker = "Baker Street, Marylebone, London, UK", tower = "Tower of London, Tower Hill, London, UK",
                trafalgar = "Trafalgar Square, Charing Cross, London, UK";
        waitFor(() -> text(R.id.pickup_address_button).equals(baker));

        click(R.id.order_taxi_button);
        assertEquals(baker, text(R.id.search_pickup_address));
        click(R.id.search_dest_address);
        search("Tower London");
        waitFor(() -> text(R.id.search_dest_address).equals(tower));
        // Choosing a destination fills both the details field and the labelled destination line.
        assertEquals(string(R.string.destination_label) + " " + tower, text(R.id.destination_address_text));
        click(R.id.search_pickup_address);
        search("Trafalgar");
        waitFor(() -> text(R.id.search_pickup_address).equals(trafalgar));
        // Changing the pickup in the order details also updates the main screen's pickup button.
        assertEquals(trafalgar, text(R.id.pickup_address_button));

        click(R.id.order_button);
        waitFor(() -> current() != null);
        String order = call("GET", "orders/" + current().ID);
        // The order on the server keeps each chosen result's title and coordinates.
        assertTrue(order, order.contains("\"Start\":{\"LocationTitle\":\"" + trafalgar + "\",\"Coords\":[51.508,-0.1281]}"));
        assertTrue(order, order.contains("\"End\":{\"LocationTitle\":\"" + tower + "\",\"Coords\":[51.5081,-0.0759]}"));
    }

    @Test
    public void orderDetailsCountTheNoteDropTheDestinationAndTurnAPreOrderAway() throws Exception {
        start();
        click(R.id.order_taxi_button);
        // The note counter starts at 120; the 21-character note leaves 99.
        assertEquals(string(R.string.note_symbols) + " 120", text(R.id.note_symbols));
        type(R.id.note_edit_text, "Blue door, ring twice");
        assertEquals(string(R.string.note_symbols) + " 99", text(R.id.note_symbols));
        click(R.id.search_dest_address);
        search("Baker");
        waitFor(() -> shown(R.id.destination_address_text));
        // Removing the destination resets its field to not_specified and hides the destination
        // line.
        click(R.id.remove_dest_address);
        assertEquals(string(R.string.not_specified), text(R.id.search_dest_address));
        assertFalse(shown(R.id.destination_address_text));

        // A time only 10 minutes ahead still leaves the order time showing as now; 60 minutes
        // ahead is shown as the picked time.
        preOrder(10);
        assertEquals(string(R.string.order_time_now), text(R.id.order_time_text));
        assertEquals(preOrder(60), text(R.id.order_time_text));
        click(R.id.order_button);
        // Ordering with a future time raises pre_order_text and creates no order, and the details
        // form is gone.
        waitForAlert(string(R.string.pre_order_text));
        assertNull(current());
        assertNull(activity.findViewById(R.id.order_button));

        click(R.id.order_taxi_button);
        click(R.id.close_button);
        assertNull(activity.findViewById(R.id.note_edit_text));
        assertTrue(shown(R.id.order_taxi_button));
    }

    @After
    public void closeActivity() {
        // controller is null when a test failed before start(), and the connection test has
        // already destroyed the activity itself.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    // ---- helpers ----

    private void start() throws Exception {
        // The fix near King's Cross lets the main screen resolve its pickup address before any
        // test step runs.
        registeredPassenger("Rita Ora", "rita@example.com");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5309);
        here.setLongitude(-0.1237);
        LocationManager locations = (LocationManager) TaxiYesApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.pickup_address_button).equals("King's Cross St. Pancras, Euston Road, London, UK"));
    }

    /**
     * Opens the order details, types the note and orders, then returns the new order's ID once
     * searching shows.
     */
    private String order(String note) throws Exception {
        click(R.id.order_taxi_button);
        type(R.id.note_edit_text, note);
        click(R.id.order_button);
        waitFor(() -> status().equals(string(R.string.status_searching)));
        return current().ID;
    }

    /**
     * form holds comma-separated key/value pairs; e.g. "ORDERACCEPT,timetoarrive,230" becomes
     * status, ORDERACCEPT, timetoarrive, 230, driver and the driver ID as alternating request
     * arguments.
     */
    private static void driver(String id, String form) throws Exception {
        String answer = call("PUT", "orders/" + id + "/status", ("status," + form + ",driver," + DRIVER).split(","));
        // The server's answer is the failure message, so a refused change shows what the server
        // said.
        assertTrue(answer, answer.startsWith("{\"Status\":\"OK\""));
    }

    /**
     * Advances the looper 5 seconds so a scheduled status poll fires, then waits for the given
     * status text.
     */
    private void poll(final int status) throws Exception {
        later(5);
        waitFor(() -> status().equals(string(status)));
    }

    /** Sets the active network and tells the app; returns the one before. */
    private NetworkInfo network(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // Passing null leaves the device with no active network; the broadcast makes the app
        // notice the change right away.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return before;
    }

    private void search(String text) throws Exception {
        type(R.id.search_edit_text, text);
        final ListView results = (ListView) activity.findViewById(R.id.search_results_list);
        waitFor(() -> results.getCount() > 0);
        // Clicks the first result the same way the list would, using a view built by the adapter
        // for position 0.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
    }

    /** Chooses a time that many minutes ahead in the order details' picker; returns it as the details show it. */
    private String preOrder(int minutes) {
        // The picker dialog lives two fragment managers down: the order details fragment inside
        // the location fragment.
        click(R.id.choose_button);
        DialogFragment picking = (DialogFragment) activity.myLocationFragment.getChildFragmentManager()
                .findFragmentByTag("OrderDetailsFragment").getChildFragmentManager().findFragmentByTag("SlideDateTimePicker");
        AlertDialog picker = (AlertDialog) picking.getDialog();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        // The dialog's custom area nests the date picker at index 0 and the time picker at index
        // 1; Calendar months are zero-based like DatePicker's.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((DatePicker) pickers.getChildAt(0)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pickers.getChildAt(1)).setHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) pickers.getChildAt(1)).setMinute(at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The returned text uses the default time zone, the same one Calendar.getInstance used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(at.getTime());
    }

    private static void answerYes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Gives answers still on their way time to arrive. */
    private static void awhile() throws Exception {
        // The looper's fake clock does not pass real time, so this waits half a second of
        // wall-clock time.
        final long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Order current() {
        return Passenger.getInstance().CurrentOrder;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Each click runs the main looper's pending work so its effects are visible to the next
        // assertion; type() does not.
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean shown(int id) {
        // Expects the view to exist; findViewById returning null would throw here.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view reads as "", so waits on text can start before the view is inflated.
        return view == null ? "" : view.getText().toString();
    }

    private String status() {
        // A hidden status line reads as "", so leftover text in it cannot satisfy a wait.
        return shown(R.id.order_status_text) ? text(R.id.order_status_text) : "";
    }
}
