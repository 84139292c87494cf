/*
 * Robolectric tests of the main screen's drawer and the screens it opens. They cover navigation
 * and back handling, profile editing, the favourite-driver and order-history lists with their
 * swipe menus, late answers after the activity is destroyed, and refusing a new order while one is
 * under way. Each test first creates a passenger and server data through the base class helpers,
 * then builds MainActivity. It drives the activity with menu clicks, drawer picks, back presses
 * and synthetic touch events, running the main looper until the network answers have been shown.
 * The private helpers read the toolbar title, the drawer state and the fragments currently shown
 * in the drawer container or on the main location screen.
 */
package com.gallerex.taxiyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


public class DrawerAndListsTest extends AppTestCase {
    /**
     * Driver ids the test server knows. The first equals the driver that driverOrder puts on each
     * order, so history rows and favourites show the same driver.
     */
    private static final String JAMES = "d0000000000000000000a001", PRIYA = "d0000000000000000000a002";
    private MainActivity a;
    private String me;

    /**
     * Toggles the drawer through the toolbar menu item, then lets its slide finish.
     */
    private void menu() {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu));
        settle(a);
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(a.findViewById(R.id.drawer_container));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(a.findViewById(R.id.tool_bar), R.id.toolbar_title);
    }

    /**
     * Fragment in the drawer content container. Null means the main location screen is showing
     * with nothing over it.
     */
    private Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.nav_drawer_fragment_container);
    }

    /**
     * A page opened inside the shown screen, found by its tag in that screen's child manager.
     */
    private Fragment shownPage() {
        return shown().getChildFragmentManager().findFragmentByTag("WebViewFragment");
    }

    /**
     * Order details are opened inside the main location fragment, not in the drawer container.
     */
    private Fragment orderDetails() {
        return a.myLocationFragment.getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
    }

    /** A leftward swipe on the row, then a tap on the item of the menu it opened. */
    private static void swipeAndTap(final ListView list, int row, int item) throws Exception {
        // first the list shows row 0's menu for two seconds as a hint
        waitFor(() -> list.getChildCount() > row && ((ViewGroup) list.getChildAt(row)).getChildAt(1).getVisibility() == View.GONE);
        View view = list.getChildAt(row);
        // The touch starts 20 px inside the right edge at the row's vertical middle. A 200 px
        // leftward move within 100 ms makes the swipe that opens the row's menu.
        float x = list.getWidth() - 20, y = view.getTop() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        // A row's second child is its menu, which must be visible before the chosen item is
        // clicked.
        ViewGroup menu = (ViewGroup) ((ViewGroup) view).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(item).performClick();
    }

    @Test
    public void drawerSwitchesScreensEditsTheProfileAndBackStepsOut() throws Exception {
        // Registered and saved first, so the activity starts with this passenger loaded.
        registeredPassenger("Rita Ora", "rita@example.com");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] items = a.getResources().getStringArray(R.array.nav_drawer_items);
        // The drawer has five entries, and at launch the title is the first entry's.
        assertEquals(5, ((ListView) a.findViewById(R.id.list_slidermenu)).getAdapter().getCount());
        assertEquals(items[0], title());
        // The menu item toggles the drawer: the first press opens it, the second closes it.
        menu();
        assertTrue(drawerOpen());
        menu();
        assertFalse(drawerOpen());

        // Picking item 4 closes the drawer and sets that screen's title. Tapping the first row of
        // its about list then opens a page inside the screen.
        pickFromDrawer(a, 4);
        assertFalse(drawerOpen());
        assertEquals(items[4], title());
        ListView about = a.findViewById(R.id.about_listview);
        about.performItemClick(about.getAdapter().getView(0, null, about), 0, 0);
        settle(a);
        pickFromDrawer(a, 4); // the same screen again keeps it as it is
        // With the drawer open, the first back only closes the drawer and the page stays. The next
        // back closes the page.
        menu();
        a.onBackPressed();
        settle(a);
        assertFalse(drawerOpen());
        assertNotNull(shownPage());
        a.onBackPressed();
        settle(a);
        assertNull(shownPage());
        // After the last back, the drawer container is empty and the first entry's title is
        // restored.
        a.onBackPressed(); // nothing left to step back on the screen: back to the main screen
        settle(a);
        assertNull(shown());
        assertEquals(items[0], title());

        // Picking the first entry while it shows keeps the container empty. Back from there starts
        // the launcher's home screen instead of stepping further.
        pickFromDrawer(a, 0);
        assertNull(shown());
        assertEquals(items[0], title());
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        menu();
        // The edit-profile control in the drawer opens the profile form under its edit title.
        a.findViewById(R.id.edit_profile).performClick();
        settle(a);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("ProfileFragment") instanceof ProfileFragment);
        assertEquals(string(R.string.profile_edit_title), title());
        ((EditText) a.findViewById(R.id.full_name_edit_text)).setText("Rita Bloom");
        ((EditText) a.findViewById(R.id.mobile_edit_text)).setText("7700900123");
        ((Spinner) a.findViewById(R.id.country_spinner)).setSelection(1);
        // Choosing a country makes the form load its cities from the server. The test waits for
        // them before choosing a city.
        waitFor(() -> ((Spinner) a.findViewById(R.id.city_spinner)).getCount() == 4);
        ((Spinner) a.findViewById(R.id.city_spinner)).setSelection(2);
        settle(a);
        // Saving shows the confirmation alert, and the drawer's name text then carries the new
        // name.
        a.findViewById(R.id.save_button).performClick();
        waitForAlert(string(R.string.profile_updated));
        assertEquals("Rita Bloom", ((TextView) a.findViewById(R.id.full_name_text)).getText().toString());
    }

    @Test
    public void favouriteDriversAreListedDeletedAndContacted() throws Exception {
        me = registeredPassenger("Tom Hart", "tom@example.com").ID;
        // Two favourites with scores 5 and 2, so the list gets two rows with different star
        // counts.
        call("POST", "reviews/driver", "score", "5", "driverid", JAMES, "user", me, "makefavourite", "true");
        call("POST", "reviews/driver", "score", "2", "driverid", PRIYA, "user", me, "makefavourite", "true");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickFromDrawer(a, 1);
        final ListView list = a.findViewById(R.id.favourite_drivers_list);
        // Both the adapter count and the drawn rows must reach two before the rows are read.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("James Whitfield", text(list.getChildAt(0), R.id.driver_fullname));
        // James's row drawn again for Priya shows her two stars, not his five
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // For score 2 the second star is full and the third is grey, so a reused row is fully
        // redrawn.
        assertEquals(R.drawable.star, shadowOf(((ImageView) row.findViewById(R.id.star_two)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_grey_big, shadowOf(((ImageView) row.findViewById(R.id.star_three)).getDrawable()).getCreatedFromResId());

        // Menu item 0 on the first row asks to remove the favourite. Confirming removes it from
        // the list and from the server's favourites.
        swipeAndTap(list, 0, 0);
        waitForAlert(string(R.string.remove_fav_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && !call("GET", "favourite/drivers?user=" + me).contains(JAMES));
        // Menu item 1 on the remaining row leaves the drawer screen and opens order details on the
        // main screen.
        swipeAndTap(list, 0, 1);
        settle(a);
        assertNull(shown());
        assertNotNull(orderDetails());
    }

    @Test
    public void listsAnsweredAfterTheScreenIsGoneDoNotCrash() throws Exception {
        me = registeredPassenger("Lou Gone", "lou@example.com").ID;
        call("POST", "reviews/driver", "score", "5", "driverid", JAMES, "user", me, "makefavourite", "true");
        driverOrder(me, "ORDERACCEPT", "TRIPSTARTED", "TRIPENDED");
        // Items 1 and 2 are the favourites and history screens. Each is opened and its activity
        // destroyed while the server is held, so the list answers arrive afterwards and no
        // callback may crash.
        for (final int item : new int[]{1, 2}) {
            final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(crashWhenAnsweredAfter(() -> {
                pickFromDrawer(controller.get(), item);
                return controller.pause().stop().destroy();
            }));
        }
    }

    @Test
    public void orderHistoryShowsTripsAndReorders() throws Exception {
        me = registeredPassenger("Ann Lee", "ann@example.com").ID;
        // The order's Created value is read from the server. Its first ten characters are what the
        // row shows as the date.
        String created = call("GET", "orders/" + driverOrder(me, "ORDERACCEPT", "TRIPSTARTED", "TRIPENDED")).replaceAll(".*\"Created\":\"([^\"]+)\".*", "$1");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickFromDrawer(a, 2);
        final ListView list = a.findViewById(R.id.order_history_list);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Baker Street", text(row, R.id.from_address));
        assertEquals("Heathrow", text(row, R.id.to_address));
        assertEquals(created.substring(0, 10), text(row, R.id.date_created));
        assertEquals("James Whitfield", text(row, R.id.driver_fullname));
        // Tapping the row expands it: its first child's layout height becomes larger.
        int height = ((ViewGroup) row).getChildAt(0).getLayoutParams().height;
        list.performItemClick(row, 0, 0);
        assertTrue(((ViewGroup) row).getChildAt(0).getLayoutParams().height > height);

        // Reordering from the swipe menu opens order details filled with the trip's pickup and
        // destination.
        swipeAndTap(list, 0, 0);
        settle(a);
        assertNull(shown());
        assertEquals("Baker Street", text(orderDetails().getView(), R.id.search_pickup_address));
        assertEquals("Heathrow", text(orderDetails().getView(), R.id.search_dest_address));
    }

    @Test
    public void duringAnOrderBackClosesTheMessengerAndNoOtherOrderStarts() throws Exception {
        me = registeredPassenger("Kim Park", "kim@example.com").ID;
        call("POST", "reviews/driver", "score", "4", "driverid", PRIYA, "user", me, "makefavourite", "true");
        // A finished trip supplies the history row, and a second order in accepted state is saved
        // as the current one.
        driverOrder(me, "ORDERACCEPT", "TRIPSTARTED", "TRIPENDED");
        currentOrder(me, "ORDERACCEPT");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the main screen has taken up the accepted order before opening the
        // messenger.
        waitFor(() -> a.myLocationFragment.isOrderAccepted);
        a.findViewById(R.id.messenger_button).performClick();
        assertTrue(a.myLocationFragment.isMessengerOpen);
        // While the messenger is open, back closes it instead of leaving the screen.
        a.onBackPressed();
        assertFalse(a.myLocationFragment.isMessengerOpen);

        pickFromDrawer(a, 1);
        // Ordering from a favourite is refused with the ongoing-order alert. Resetting the shown
        // dialogs lets the next wait detect a new alert for the history reorder.
        swipeAndTap((ListView) a.findViewById(R.id.favourite_drivers_list), 0, 1);
        waitForAlert(string(R.string.no_order_during_ongoing_order));
        ShadowDialog.reset();
        pickFromDrawer(a, 2);
        swipeAndTap((ListView) a.findViewById(R.id.order_history_list), 0, 0);
        waitForAlert(string(R.string.no_order_during_ongoing_order));
        // After the refusal the history screen stays and no order details are opened.
        assertTrue(shown() instanceof OrderHistoryFragment);
        assertNull(orderDetails());
    }
}
