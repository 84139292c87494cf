/*
 * Hosts the passenger's main screen: a MyLocationFragment that stays attached under a right-side
 * navigation drawer, whose rows swap secondary fragments into a separate container. Listener
 * callbacks from the drawer fragments and dialogs are mostly routed to the MyLocationFragment,
 * which carries out ordering, cancelling and address changes. Settings toggles are written both to
 * fields here and to the application singleton. Three broadcast receivers built in onCreate are
 * registered in onResume and unregistered in onPause; they react to connectivity changes,
 * location-provider changes and push messages. A drawer selection only records the pending
 * fragment and its tag, and the transaction is committed when the drawer finishes closing.
 */
package com.gallerex.taxiyes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Order;
import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.PlaceGeometry;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Implements the listener interfaces of the drawer fragments and dialogs; the order-related
 * callbacks forward to myLocationFragment and do nothing while it is null.
 */
public class MainActivity extends AppCompatActivity implements SettingsFragment.OnSwitchChangedListener, ProfileFragment.OnProfilePhotoChangedListener, OrderHistoryFragment.OnReOrderPressedListener, FavouriteDriversFragment.OnContactPressedListener, AlertDialogFragmentYesNo.OnYesPressedListener, SearchAddressFragment.OnAddressSelectedListener, OrderDetailsFragment.OnOrderPressedListener, TripReceiptFragment.OnTripReceiptClosedListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private RelativeLayout mDrawerContainer;
    /**
     * Action string written onto the launching intent in onCreate.
     */
    private String activityRestartIntent = "Created:TaxiYesPassenger";
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<NavigationDrawerItem> navDrawerItems;
    private NavigationDrawerListAdapter adapter;
    private final Gson gson = new Gson();
    /**
     * Support fragment manager used for both the map fragment container and the drawer fragment
     * container.
     */
    private FragmentManager sfm;
    /**
     * Drawer fragment chosen most recently. Item clicks and the edit button set it, onDrawerClosed
     * commits it, and removeCurrentFragment clears it; back presses and the fav_driver
     * confirmation also act on it.
     */
    private Fragment fragment;
    /**
     * Tag of the fragment last committed into the drawer container, empty when none. It is
     * compared with fragment_tag so that picking the row already shown does not replace it.
     */
    private String last_fragment_tag = "";
    /**
     * Tag of the pending selection; an empty string means no drawer fragment was chosen.
     */
    private String fragment_tag = "";
    public MyLocationFragment myLocationFragment;
    /**
     * Latch that limits a lost connection to one alert per outage: the first offline broadcast
     * clears it, and it is set again once the network returns.
     */
    private boolean firstConnect = true;
    CircleImageView profile_image_view;
    private Toolbar toolbar;
    private Passenger passenger;
    private NotificationUtility notificationUtility = new NotificationUtility();
    private boolean inBackground = false;
    /**
     * Static copies of the sound and vibration settings, loaded from the settings preferences in
     * onCreate and updated together with the application singleton by the settings callbacks.
     */
    public static boolean isNotificationSoundOn;
    public static boolean isNotificationVibrationOn;
    /**
     * These two flags decide whether losing connectivity or GPS also posts a system notification
     * in addition to the dialog.
     */
    private boolean isInternetConnectionAlertOn;
    private boolean isGPSConnectionAlertOn;
    private boolean isDisabled = true;
    private boolean isBind = false;
    public TextView full_name_text;
    ImageView cover_photo_view;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Each receiver is created in onCreate and is non-null afterwards; the null checks in onResume
     * and onPause only matter before creation.
     */
    private BroadcastReceiver networkStateReceiver = null;
    private BroadcastReceiver GPSStateReceiver = null;
    private BroadcastReceiver serviceLocationChangeReceiver = null;
    private BroadcastReceiver pushNotificationReceiver = null;

    /**
     * caller names the field that opened the search. The order-details pickup or destination field
     * updates both the map fragment and, if present, the nested OrderDetailsFragment's text; the
     * map's own search only moves the pickup. Any other caller is ignored.
     */
    @Override
    public void onAddressSelected(String address, PlaceGeometry.PlaceLocation location, String caller) {
        if(myLocationFragment != null) {
            if(caller.equals("order_details_from")) {
                myLocationFragment.setPickupAddress(address, location.lat, location.lng);
                // The details fragment lives in the map fragment's child manager, so it is looked
                // up there by tag; when absent, only the map state changes.
                OrderDetailsFragment fragment = (OrderDetailsFragment) myLocationFragment.getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
                if(fragment != null) {
                    fragment.setPickupAddress(address);
                }
            }
            else if(caller.equals("order_details_to")) {
                myLocationFragment.setDestinationAddress(address, location.lat, location.lng);
                OrderDetailsFragment fragment = (OrderDetailsFragment) myLocationFragment.getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
                if(fragment != null)
                    fragment.setDestinationAddress(address);
            }
            else if(caller.equals("my_location_search")) {
                myLocationFragment.setPickupAddress(address, location.lat, location.lng);
            }
        }
    }

    /**
     * A null request time means an immediate order, so the note is stored first for placeOrder to
     * send with it. Any scheduled time only shows the pre-order message and places nothing.
     */
    @Override
    public void onOrderPressed(String driver_note, Date request_time) {
        if(myLocationFragment != null) {
            if(request_time == null) {
                myLocationFragment.setDriverNote(driver_note);
                myLocationFragment.placeOrder();
            } else {
                AlertDialogUtility.showAlertDialog(this, getResources().getString(R.string.pre_order_text));
            }
        }
    }

    /**
     * When the order-details panel is closed, the chosen driver and the destination are both
     * dropped from the map fragment.
     */
    @Override
    public void onClosePressed() {
        if(myLocationFragment != null) {
            myLocationFragment.removeDriver();
            myLocationFragment.removeDestinationAddress();
        }
    }

    @Override
    public void onDestAddressRemoved() {
        if(myLocationFragment != null) {
            myLocationFragment.removeDestinationAddress();
        }
    }

    @Override
    public void onTripReceiptClosed() {
        if(myLocationFragment != null) {
            myLocationFragment.dismissTripReceiptFragment();
        }
    }

    /**
     * caller names the confirmation dialog that was accepted; unknown values fall through the
     * switch and do nothing.
     */
    @Override
    public void onYesPressed(String caller) {
        if(myLocationFragment != null) {
            switch(caller) {
                case "cancel_order":
                    myLocationFragment.cancelOrder();
                    break;
                case "submit_new_search":
                    myLocationFragment.placeOrder();
                    break;
                case "fav_driver":
                    // This works only while the favourites list is the current drawer fragment. If
                    // fragment is another type or null, the cast or the call throws, the exception
                    // is swallowed, and nothing is deleted.
                    try {
                        ((FavouriteDriversFragment) fragment).deleteFavourite();
                    } catch(Exception ignored) {}
                    break;
            }
        }
    }

    /**
     * Refused while a search is running or an order exists. Otherwise the driver is preset, order
     * details open on the map fragment, and the drawer fragment is removed so the map is visible.
     */
    @Override
    public void onContactPressed(String driver_id) {
        if(myLocationFragment != null) {
            if(myLocationFragment.isSearchActive || Passenger.getInstance().CurrentOrder != null) {
                AlertDialogUtility.showAlertDialog(this, getResources().getString(R.string.no_order_during_ongoing_order));
            } else {
                myLocationFragment.setDriver(driver_id);
                myLocationFragment.openOrderDetails();
                removeCurrentFragment();
            }
        }
    }

    /**
     * Uses the same ongoing-order guard as onContactPressed, then prefills both addresses from the
     * past order before opening the order details.
     */
    @Override
    public void onReOrderPressed(Order.AddressObject pickup_address, Order.AddressObject dest_address) {
        if(myLocationFragment != null) {
            if(myLocationFragment.isSearchActive || Passenger.getInstance().CurrentOrder != null) {
                AlertDialogUtility.showAlertDialog(this, getResources().getString(R.string.no_order_during_ongoing_order));
            } else {
                // Coords is read as index 0, then index 1, and passed in the latitude and
                // longitude positions of setPickupAddress, as in onAddressSelected.
                myLocationFragment.setPickupAddress(pickup_address.LocationTitle, pickup_address.Coords.get(0), pickup_address.Coords.get(1));
                myLocationFragment.setDestinationAddress(dest_address.LocationTitle, dest_address.Coords.get(0), dest_address.Coords.get(1));
                myLocationFragment.openOrderDetails();
                removeCurrentFragment();
            }
        }
    }

    @Override
    public void onProfilePhotoChanged() {
        setProfileCoverPhoto();
    }

    /**
     * Each settings toggle writes the same value to the application singleton and to this
     * activity's field in one chained assignment.
     */
    @Override
    public void onNotificationSoundTurnedOn() {
        TaxiYesApplication.getInstance().isNotificationSoundOn = isNotificationSoundOn = true;
    }

    @Override
    public void onNotificationSoundTurnedOff() {
        TaxiYesApplication.getInstance().isNotificationSoundOn = isNotificationSoundOn = false;
    }

    @Override
    public void onNotificationVibrationTurnedOn() {
        TaxiYesApplication.getInstance().isNotificationVibrationOn = isNotificationVibrationOn = true;
    }

    @Override
    public void onNotificationVibrationTurnedOff() {
        TaxiYesApplication.getInstance().isNotificationVibrationOn = isNotificationVibrationOn = false;
    }

    /**
     * The internet and GPS flags set here are read by the receivers in onCreate when they decide
     * whether to post a notification.
     */
    @Override
    public void onInternetConnectionAlertTurnedOn() {
        TaxiYesApplication.getInstance().isNotificationInternetOn = isInternetConnectionAlertOn = true;
    }

    @Override
    public void onInternetConnectionAlertTurnedOff() {
        TaxiYesApplication.getInstance().isNotificationInternetOn = isInternetConnectionAlertOn = false;
    }

    @Override
    public void onGPSConnectionAlertTurnedOn() {
        TaxiYesApplication.getInstance().isNotificationGPSOn = isGPSConnectionAlertOn = true;
    }

    @Override
    public void onGPSConnectionAlertTurnedOff() {
        TaxiYesApplication.getInstance().isNotificationGPSOn = isGPSConnectionAlertOn = false;
    }

    /**
     * When the running activity receives a new intent, its message extra is shown in a dialog;
     * intents without extras are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String notification_message = extras.getString("message");
            AlertDialogUtility.showAlertDialog(this, notification_message);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is forced from the application setting before setContentView, so the inflated
        // layout and resource strings use that language.
        Configuration conf = getResources().getConfiguration();
        conf.locale = new Locale(TaxiYesApplication.getInstance().appLocale);
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_navigation_drawer);
        // Replaces the action of the launching intent with the fixed marker string.
        getIntent().setAction(activityRestartIntent);

        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final TextView connection_lost_view = (TextView) findViewById(R.id.connection_lost_view);
                // Offline: the red banner, the dialog and the optional notification happen only on
                // the first broadcast of an outage. Later offline broadcasts are ignored until
                // connectivity returns.
                if (!NetworkStateUtility.isNetworkAvailable(MainActivity.this)) {
                    if(firstConnect) {
                        firstConnect = false;
                        connection_lost_view.setBackgroundColor(getResources().getColor(R.color.light_red));
                        connection_lost_view.setVisibility(View.VISIBLE);
                        AlertDialogUtility.showAlertDialog(MainActivity.this, getResources().getString(R.string.internet_connection_lost_alert));
                        if(isInternetConnectionAlertOn)
                            notificationUtility.createNotification(getResources().getString(R.string.internet_connection_lost));
                    }
                } else {
                    // Online again: the latch is rearmed. Only if the banner is showing does it
                    // turn green, hide after 5000 ms, and prompt the map fragment to resume its
                    // network work.
                    firstConnect = true;
                    if(connection_lost_view.getVisibility() == View.VISIBLE) {
                        connection_lost_view.setBackgroundColor(getResources().getColor(R.color.light_green));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connection_lost_view.setVisibility(View.GONE);
                            }
                        }, 5000);
                        if(myLocationFragment != null)
                            myLocationFragment.internetIsOnProcess();
                    }
                }
            }
        };

        GPSStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // GPS loss raises an alert only while a trip is in progress; provider changes at
                // other times, and GPS being switched on, are ignored.
                if(!GPSStateUtility.isGPSAvailable(MainActivity.this)) {
                    if(myLocationFragment != null && myLocationFragment.isTripStarted) {
                        AlertDialogUtility.showAlertDialog(MainActivity.this, getResources().getString(R.string.gps_connection_lost));
                        if(isGPSConnectionAlertOn)
                            notificationUtility.createNotification(getResources().getString(R.string.gps_unavailable));
                    }
                }
            }
        };

        pushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A push message is shown as a dialog only when the map fragment exists.
                String message = intent.getStringExtra("message");
                if(myLocationFragment != null)
                    AlertDialogUtility.showAlertDialog(MainActivity.this, message);
            }
        };

        profile_image_view = (CircleImageView) findViewById(R.id.profile_photo);
        cover_photo_view = (ImageView) findViewById(R.id.cover_photo);

        sfm = getSupportFragmentManager();
        LinearLayout appBarLayout = (LinearLayout) findViewById(R.id.tool_bar);
        toolbar = (Toolbar) appBarLayout.findViewById(R.id.tool_bar_comp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Expects the passenger saved as JSON under this key; the name set below is read from the
        // parsed object.
        String response = this.getSharedPreferences("passenger_details", Context.MODE_PRIVATE).getString("passenger", "");
        Log.i("MainActivity", "passenger loaded");
        passenger = gson.fromJson(response, Passenger.class);

        SharedPreferences settings_pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // All four settings default to on when they were never saved.
        isNotificationSoundOn = settings_pref.getBoolean("notification_sound", true);
        isNotificationVibrationOn = settings_pref.getBoolean("notification_vibration", true);
        isInternetConnectionAlertOn = settings_pref.getBoolean("internet_connection_alert", true);
        isGPSConnectionAlertOn = settings_pref.getBoolean("GPS_connection_alert", true);

        full_name_text = (TextView) findViewById(R.id.full_name_text);
        // The drawer header name comes from the stored passenger, while the photos loaded next
        // come from the Passenger singleton.
        full_name_text.setText(passenger.FullName);
        setProfileCoverPhoto();

        ImageButton edit_profile = (ImageButton) findViewById(R.id.edit_profile);
        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile through the same deferred path as the drawer rows. It records
                // the fragment and tag, highlights row 0 and closes the drawer, and onDrawerClosed
                // then commits it.
                fragment = ProfileFragment.newInstance("navigation_drawer_activity");
                fragment_tag = "ProfileFragment";
                mDrawerList.setItemChecked(0, true);
                mDrawerList.setSelection(0);
                setTitle(getResources().getString(R.string.profile_edit_title));
                mDrawerLayout.closeDrawer(mDrawerContainer);
            }
        });

        // The title and icon arrays must hold at least five entries in matching order; the row
        // position is also the index used by the click switch and for setTitle.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContainer = (RelativeLayout) findViewById(R.id.drawer_container);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        mDrawerLayout.setDrawerShadow(R.drawable.right_drawer_shadow, GravityCompat.END);

        navDrawerItems = new ArrayList<NavigationDrawerItem>();

        // getResourceId returns -1 when an entry has no resource.
        navDrawerItems.add(new NavigationDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new NavigationDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavigationDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavigationDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        navDrawerItems.add(new NavigationDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));

        // The typed array is recycled once the ids are copied, so it must not be read after this
        // point.
        navMenuIcons.recycle();

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first means row 0 leaves fragment null, so onDrawerClosed commits
                // nothing and only the map remains.
                fragment = null;
                fragment_tag = "";
                // Example: tapping position 2 sets OrderHistoryFragment with its tag and the title
                // navMenuTitles[2]; the replace transaction runs when the drawer closes.
                switch (position) {
                    case 0:
                        removeCurrentFragment();
                        break;
                    case 1:
                        fragment = new FavouriteDriversFragment();
                        fragment_tag = "FavouriteDriversFragment";
                        break;
                    case 2:
                        fragment = new OrderHistoryFragment();
                        fragment_tag = "OrderHistoryFragment";
                        break;
                    case 3:
                        fragment = new SettingsFragment();
                        fragment_tag = "SettingsFragment";
                        break;
                    case 4:
                        fragment = new AboutFragment();
                        fragment_tag = "AboutFragment";
                        break;
                }
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                setTitle(navMenuTitles[position]);
                mDrawerLayout.closeDrawer(mDrawerContainer);
            }
        });

        adapter = new NavigationDrawerListAdapter();
        mDrawerList.setAdapter(adapter);

        // After recreation the framework has already restored the map fragment, so it is fetched
        // by tag instead of being added a second time.
        if (savedInstanceState != null) {
            myLocationFragment = (MyLocationFragment)getSupportFragmentManager().findFragmentByTag("MyLocationFragment");
        } else {
            myLocationFragment = new MyLocationFragment();
            sfm.beginTransaction().add(R.id.mylocation_fragment_container, myLocationFragment, "MyLocationFragment").commit();
        }
        mDrawerList.setItemChecked(0, true);
        mDrawerList.setSelection(0);
        setTitle(navMenuTitles[0]);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Hiding the keyboard when the drawer opens keeps it from covering the drawer
                // list.
                hideKeyboard();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if(fragment != null) {
                    // If the tag matches what is already shown, the new instance is dropped and
                    // fragment points back at the fragment in the container, so back handling and
                    // the callbacks act on the visible one.
                    if (!last_fragment_tag.equals(fragment_tag)) {
                        sfm.beginTransaction()
                                .replace(R.id.nav_drawer_fragment_container, fragment, fragment_tag)
                                .commit();
                        last_fragment_tag = fragment_tag;
                    } else
                        fragment = sfm.findFragmentByTag(fragment_tag);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });



        // Sets a thread policy that permits everything, so no StrictMode thread checks apply to
        // this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Registers this instance on the application singleton, through which notifyOrderChanged
        // can be reached.
        TaxiYesApplication.getInstance().mainActivity = this;
    }

    /**
     * May be called off the UI thread, so the work is posted with runOnUiThread. It stops any
     * running search and asks for the current order's status, but only if an order exists when
     * checked.
     */
    public void notifyOrderChanged() {
        if(myLocationFragment != null && Passenger.getInstance().CurrentOrder != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myLocationFragment.stopSearch();
                    myLocationFragment.getOrderStatus(Passenger.getInstance().CurrentOrder.ID);
                }
            });
        }
    }

    @Override
    protected void onResume() throws RuntimeException {
        super.onResume();
        // The visible flag on the application singleton is true between onResume and onPause.
        TaxiYesApplication.getInstance().isActivityVisible = true;
        // Registration failures are printed and swallowed so that resume continues.
        try {
            if (networkStateReceiver != null) {
                final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                this.registerReceiver(networkStateReceiver, filter);
            }

            if (GPSStateReceiver != null) {
                final IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                this.registerReceiver(GPSStateReceiver, gpsFilter);
            }

            if(pushNotificationReceiver != null) {
                // Only senders holding the app's C2D_MESSAGE permission can deliver to the push
                // receiver.
                registerReceiver(pushNotificationReceiver, new IntentFilter("pushReceived"), Manifest.permission.C2D_MESSAGE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            if(networkStateReceiver != null)
                this.unregisterReceiver(networkStateReceiver);
            if(GPSStateReceiver != null)
                this.unregisterReceiver(GPSStateReceiver);
            if(pushNotificationReceiver != null)
                this.unregisterReceiver(pushNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the receivers are unregistered, the visible flag is cleared and the application
        // state saved; polling and timers stop here only during a trip.
        TaxiYesApplication.getInstance().isActivityVisible = false;
        TaxiYesApplication.getInstance().saveState();
        if(myLocationFragment != null) {
            if(myLocationFragment.isTripStarted)
                myLocationFragment.stopAllPollAndTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unlike onPause, this stops polling and timers whether or not a trip started.
        if(myLocationFragment != null)
            myLocationFragment.stopAllPollAndTimers();
        // A newer instance may already have registered itself, so the reference is cleared only if
        // it still points here.
        if(TaxiYesApplication.getInstance().mainActivity == this)
            TaxiYesApplication.getInstance().mainActivity = null;
        super.onDestroy();
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // A window token is needed to hide the soft keyboard, so nothing is done when no view has
        // focus.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    /**
     * Loads the singleton passenger's photo twice: blurred with radius 10 into the drawer cover,
     * and unchanged into the round avatar. It runs in onCreate and again when the profile photo
     * changes.
     */
    private void setProfileCoverPhoto() {
        Log.i("Heree","HEEEE");
        Picasso.with(TaxiYesApplication.getContext())
                .load(Passenger.getInstance().Photo)
                .transform(new BlurTransformation(TaxiYesApplication.getContext(), 10))
                .into(cover_photo_view);
        Picasso.with(TaxiYesApplication.getContext())
                .load(Passenger.getInstance().Photo)
                .into(profile_image_view);
    }

    private void removeCurrentFragment() {
        // Removes whatever occupies the drawer container and forgets the pending fragment and
        // committed tag, so the next pick of any row replaces again. fragment_tag is left as it
        // is.
        Fragment fr = sfm.findFragmentById(R.id.nav_drawer_fragment_container);
        if(fr != null)
            sfm.beginTransaction().remove(fr).commit();
        fragment = null;
        last_fragment_tag = "";
        setTitle(navMenuTitles[0]);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the custom TextView inside the toolbar, because the action bar's own title
        // display is turned off in onCreate.
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The menu item toggles the drawer; other items go to the default handling.
        if(item.getItemId() == R.id.menu) {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerContainer);
            if (drawerOpen)
                mDrawerLayout.closeDrawer(mDrawerContainer);
            else
                mDrawerLayout.openDrawer(mDrawerContainer);
        }

        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close an open drawer; else pop the drawer fragment's
        // child back stack or remove the fragment; else close the messenger; else leave the
        // screen.
        if(mDrawerLayout.isDrawerOpen(mDrawerContainer))
            mDrawerLayout.closeDrawer(mDrawerContainer);
        else if(fragment != null) {
            FragmentManager fm = fragment.getChildFragmentManager();
            if(fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();
            else {
                // Clearing the tag means the final branch sends the app home on a later back press
                // instead of calling super.
                fragment_tag = "";
                removeCurrentFragment();
            }
        } else if(myLocationFragment != null) {
            if(myLocationFragment.isMessengerOpen)
                myLocationFragment.showHideMessenger(false);
            else {
                // The default back runs only when the tag still names the profile. Every other
                // case moves the task behind the home screen and keeps this activity alive.
                if(fragment_tag.equals("ProfileFragment"))
                    super.onBackPressed();
                else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Adapter over navDrawerItems. getView inflates a fresh row on every call without reusing
     * convertView, then fills the icon and title by position.
     */
    private class NavigationDrawerListAdapter extends ArrayAdapter {

        private NavigationDrawerListAdapter() {
            super(MainActivity.this, R.layout.menu_list_item, navDrawerItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            LayoutInflater inflater = (LayoutInflater) MainActivity.this.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.menu_list_item, parent, false);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView title = (TextView) row.findViewById(R.id.title);
            icon.setImageResource(navDrawerItems.get(position).icon);
            title.setText(navDrawerItems.get(position).title);

            return row;
        }
    }

    /**
     * One drawer row: its title and its drawable resource id.
     */
    private class NavigationDrawerItem {

        public String title;
        public int icon;

        public NavigationDrawerItem() {
        }

        public NavigationDrawerItem(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }

}
