package com.gallerex.taxiyes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Order;
import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.gallerex.taxiyes.server.TaxiYesServer;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the app in Robolectric against the replacement server, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Shared by every test in the class; started once before them and stopped after.
     */
    protected static TaxiYesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for any free port; url() gives the address it actually bound.
        server = TaxiYesServer.start(0);
        // The app's host and the Places host both point to this one server.
        System.setProperty("taxiyes.host", server.url());
        System.setProperty("taxiyes.places", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Picasso's singleton and the Passenger outlive a test; the next test's application sets them anew. */
    @After
    public void resetStatics() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Passenger.setInstance(null);
    }

    /** Runs the main looper until the condition holds: OkHttp answers arrive on other threads and post to it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in all, draining the main looper and polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until a dialog with that message has been shown. */
    protected static void waitForAlert(final String message) throws Exception {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = (TextView) dialog.findViewById(android.R.id.message);
                // Dialogs without a standard message view are skipped.
                if (text != null && message.equals(text.getText().toString())) return true;
            }
            return false;
        });
    }

    /** Takes the steps with the server held, so that its answers arrive after them; what crashed on OkHttp's threads then, or null. */
    protected static Throwable crashWhenAnsweredAfter(Callable<Object> steps) throws Exception {
        // An array, so the handler lambda can write to it.
        final Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread, OkHttp's included, are recorded instead of ending the
        // run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Holding the server's monitor delays its answers until the steps are done, so every
            // callback finds, e.g., the activity already destroyed.
            synchronized (server) {
                steps.call();
            }
            Thread.sleep(1000); // the answers and their callbacks
            // Only the last crash is kept; null means none happened.
            return crash[0];
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    protected static String string(int id) {
        return TaxiYesApplication.getContext().getString(id);
    }

    /** A call to the server as another party makes it (the driver app, the server's own pages): path under the passengers base. */
    protected static String call(String method, String path, String... form) throws Exception {
        // An empty path addresses the passengers base itself, with no trailing slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "apisInter/passengers" + (path.isEmpty() ? "" : "/" + path)).openConnection();
        connection.setRequestMethod(method);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            // form is name, value pairs; only values are encoded. ("a", "1", "b", "x y") gives
            // a=1&b=x+y; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < form.length; i += 2)
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // Codes from 400 up have their body on the error stream; getInputStream would throw for
        // them.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /** A passenger who registered earlier and whose state the app saved, as the app finds it at its next start. */
    protected Passenger registeredPassenger(String name, String email) throws Exception {
        String created = call("POST", "", "email", email, "fullname", name, "fbregistration", "true");
        Passenger passenger = new Gson().fromJson(created, ResponseStatusObject.class).Data;
        // Saved, statics cleared, then loaded again, so the test starts from what was persisted
        // rather than from the object in memory.
        Passenger.setInstance(passenger);
        TaxiYesApplication.getInstance().saveState();
        resetStatics();
        TaxiYesApplication.getInstance().loadState();
        return Passenger.getInstance();
    }

    /** Lets the screen's animations (the drawer's slide) run to their end: views advance them as they are drawn. */
    protected static void settle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window; drawing into it is what advances the animations.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 25 ms give one simulated second of animation.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            screen.draw(canvas);
        }
        // A last idle runs whatever the final frame posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a drawer item as a user does: the toolbar's menu button opens the drawer, then the item. */
    protected static void pickFromDrawer(Activity activity, int position) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu));
        settle(activity);
        ListView list = activity.findViewById(R.id.list_slidermenu);
        // getView builds a fresh row to pass as the clicked view; position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(activity);
    }

    /** An order of this passenger from Baker Street to Heathrow, taken through these steps as the driver app does; its id. */
    protected static String driverOrder(String passengerId, String... steps) throws Exception {
        // The whole body is replaced by the OrderID value; a body without OrderID comes back
        // unchanged.
        String id = call("POST", "orders", "user", passengerId, "from", "Baker Street", "fromlat", "51.52", "fromlng", "-0.15",
                "to", "Heathrow", "tolat", "51.47", "tolng", "-0.45", "note", "", "driver", "").replaceAll(".*\"OrderID\":\"([^\"]+)\".*", "$1");
        for (String step : steps)
            call("PUT", "orders/" + id + "/status", "status", step, "driver", "d0000000000000000000a001",
                    "distance", "12400", "duration", "1500", "waiting", "60", "cost", "31.50", "waitingcost", "1.00");
        return id;
    }

    /** Such an order, saved by the app as its current one, as it finds it at its next start. */
    protected static void currentOrder(String passengerId, String... steps) throws Exception {
        Order order = new Order();
        // Only the ID is set on the order saved as current.
        order.ID = driverOrder(passengerId, steps);
        Passenger.getInstance().CurrentOrder = order;
    }

    /** A push message as Google's service hands it to the app, run through the receiver and the service it starts. */
    protected static void push(String body, String code) {
        TaxiYesApplication app = TaxiYesApplication.getInstance();
        // The notification body and the code are the broadcast's only extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.body", body).putExtra("code", code));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(app).getNextStartedService(); // Instabug's services come first
        while (!started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // onHandleIntent is called directly, so the work runs on the test thread, not the
        // service's worker.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }
}
