/*
 * Drives a passenger's taxi order, from choosing a pickup address up to the trip receipt.
 * placeOrder posts the order; getOrderStatus then reads it every few seconds through the
 * main-thread handler; showOrderState stores each answer on the Passenger singleton, sets the
 * public state flags and redraws through updateViews. A NEW order that no driver accepts within
 * two minutes is deleted by searchTimeoutRunnable, while cancelOrder, a CANCELLED or 404 order and
 * dismissing the receipt all end in resetOrder. Network answers go through UiCallback, which
 * parses JSON off the main thread and runs onAnswer on it only while the fragment is attached.
 * Once an order is accepted, a messenger panel lists and sends order messages on its own poll
 * chain.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Driver;
import com.gallerex.taxiyes.Models.Message;
import com.gallerex.taxiyes.Models.Order;
import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.gallerex.taxiyes.Models.ReverseGeocodeObject;
import com.gallerex.taxiyes.Models.SavedMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen: the pickup address, the order button and the state of the current order
 * (search, driver, trip, receipt) with the messenger of an accepted order.
 */
public class MyLocationFragment extends Fragment {

    /**
     * Two minutes (120,000 ms), counted from searchStartedAt, that a NEW order may wait for a
     * driver before searchTimeoutRunnable deletes it.
     */
    private static final long SEARCH_TIME_LIMIT_MS = 2 * 60 * 1000;
    /**
     * A new status read is scheduled only after the previous answer arrives, so reads through this
     * chain never overlap.
     */
    private static final long STATUS_POLL_INTERVAL_MS = 5000;
    private static final long MESSAGES_POLL_INTERVAL_MS = 5000;

    /**
     * These flags are set by showOrderState and resetOrder and read by updateViews: search is
     * active while the order is NEW, accepted covers every later state, and trip started blocks
     * cancelling.
     */
    public boolean isSearchActive = false;
    public boolean isOrderAccepted = false;
    public boolean isTripStarted = false;
    public boolean isMessengerOpen = false;

    /**
     * Dates in answers are parsed with this pattern; the quoted 'Z' is matched as a literal
     * character.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    /**
     * Every runnable posted here runs on the main thread, the same thread UiCallback uses for
     * onAnswer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialogFragment progressDialogFragment;

    /**
     * An empty string means the value is not set. placeOrder sends these fields, and
     * resetOrder(true) clears all of them except the pickup.
     */
    private String pickupAddress = "";
    private double pickupLat, pickupLng;
    private String destAddress = "";
    private double destLat, destLng;
    private String driverId = "";
    private String driverNote = "";

    // The order whose status answers are taken; null when no order is followed
    private String activeOrderId = null;
    /**
     * scheduleStatusPoll posts only while this is true; stopAllPollAndTimers clears it so that
     * late answers do not restart the chain, and onResume restarts polling only when it is false.
     */
    private boolean statusPollActive = false;
    /**
     * Uptime in milliseconds when the search began, with 0 meaning not set. startSearchTimer keeps
     * an existing value, so reading NEW again does not extend the two-minute limit.
     */
    private long searchStartedAt = 0;
    /**
     * A string resource for statusText; 0 hides that view.
     */
    private int statusTextRes = 0;

    private Button pickupButton, orderButton, cancelButton, messengerButton, sendButton;
    private TextView destinationText, statusText, driverNameText, driverPlateText, driverModelText, driverColorText, timeToArriveText;
    private View driverPanel, messengerPanel;
    private ImageView driverPhoto;
    private ListView messagesList;
    private EditText messageEditText;
    /**
     * This is the adapter's backing list, so loadMessages refills it in place and then calls
     * notifyDataSetChanged.
     */
    private final ArrayList<Message> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;

    private final Runnable statusPollRunnable = new Runnable() {
        @Override
        public void run() {
            // After cancelOrder or resetOrder the id is null, so a run that was already queued
            // does nothing.
            if (activeOrderId != null)
                getOrderStatus(activeOrderId);
        }
    };

    private final Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // No driver accepted in time: drop this order and offer a new search
            String oldOrderId = activeOrderId;
            resetOrder(false);
            if (oldOrderId != null)
                deleteOrder(oldOrderId, null);
            if (isAdded())
                createAlertDialogYesNo(getResources().getString(R.string.submit_new_search), "submit_new_search");
        }
    };

    private final Runnable messagesPollRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain posts itself again only while the messenger is open;
            // showHideMessenger(false) also removes any run still pending.
            if (isMessengerOpen) {
                loadMessages();
                handler.postDelayed(this, MESSAGES_POLL_INTERVAL_MS);
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.pickup_address_button) {
                // Added to the back stack so that Back returns from the address search to this
                // screen.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.order_details_fragment_container, SearchAddressFragment.newInstance("my_location_search"), "SearchAddressFragment")
                        .addToBackStack("SearchAddressFragment")
                        .commitAllowingStateLoss();
            } else if (id == R.id.order_taxi_button) {
                openOrderDetails();
            } else if (id == R.id.cancel_order_button) {
                createAlertDialogYesNo(getResources().getString(R.string.cancel_order_question), "cancel_order");
            } else if (id == R.id.messenger_button) {
                showHideMessenger(!isMessengerOpen);
            } else if (id == R.id.send_message_button) {
                sendMessage();
            }
        }
    };

    public MyLocationFragment() {
        // Required empty public constructor
    }

    private void showProgress() {
        // The dialog cannot be cancelled, so the user cannot leave it while the request runs; it
        // is added to the fragment manager, not the child one.
        if (getActivity() != null && getFragmentManager() != null) {
            progressDialogFragment = new ProgressDialogFragment();
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.showAllowingStateLoss(getFragmentManager(), "progress_dialog");
        }
    }

    private void hideProgress() {
        // Clearing the reference makes a second call do nothing.
        if (getActivity() != null && progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
            progressDialogFragment = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_location, container, false);

        pickupButton = (Button) view.findViewById(R.id.pickup_address_button);
        destinationText = (TextView) view.findViewById(R.id.destination_address_text);
        orderButton = (Button) view.findViewById(R.id.order_taxi_button);
        statusText = (TextView) view.findViewById(R.id.order_status_text);
        driverPanel = view.findViewById(R.id.driver_panel);
        driverPhoto = (ImageView) view.findViewById(R.id.driver_photo);
        driverNameText = (TextView) view.findViewById(R.id.driver_name_text);
        driverPlateText = (TextView) view.findViewById(R.id.driver_plate_text);
        driverModelText = (TextView) view.findViewById(R.id.driver_model_text);
        driverColorText = (TextView) view.findViewById(R.id.driver_color_text);
        timeToArriveText = (TextView) view.findViewById(R.id.time_to_arrive_text);
        cancelButton = (Button) view.findViewById(R.id.cancel_order_button);
        messengerButton = (Button) view.findViewById(R.id.messenger_button);
        messengerPanel = view.findViewById(R.id.messenger_panel);
        messagesList = (ListView) view.findViewById(R.id.messages_list);
        messageEditText = (EditText) view.findViewById(R.id.message_edit_text);
        sendButton = (Button) view.findViewById(R.id.send_message_button);

        messageAdapter = new MessageAdapter();
        messagesList.setAdapter(messageAdapter);

        // All five buttons share one listener, which dispatches on the view id.
        for (View button : new View[]{pickupButton, orderButton, cancelButton, messengerButton, sendButton})
            button.setOnClickListener(clickListener);

        // Must run before showNearestAddress, which reads the coordinates stored here.
        takeLastKnownLocation();
        Order order = Passenger.getInstance().CurrentOrder;
        if (order != null) {
            // Take up the saved order
            if (order.Start != null && order.Start.Coords.size() == 2)
                setPickupAddress(order.Start.LocationTitle, order.Start.Coords.get(0), order.Start.Coords.get(1));
            if (order.End != null && order.End.Coords.size() == 2 && !order.End.LocationTitle.isEmpty())
                setDestinationAddress(order.End.LocationTitle, order.End.Coords.get(0), order.End.Coords.get(1));
            getOrderStatus(order.ID);
        } else if (pickupAddress.isEmpty()) {
            showNearestAddress();
        } else {
            setPickupAddress(pickupAddress, pickupLat, pickupLng);
        }
        updateViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polls stopped on pause are taken up again
        Order order = Passenger.getInstance().CurrentOrder;
        // A TRIPENDED order is not polled again, because that state shows the receipt and stops
        // all polling. The flag check keeps a second status chain from starting.
        if (order != null && !statusPollActive && !"TRIPENDED".equals(order.Status))
            getOrderStatus(order.ID);
        if (isMessengerOpen) {
            // Removing before posting leaves exactly one messages chain, with the first load
            // happening at once.
            handler.removeCallbacks(messagesPollRunnable);
            handler.post(messagesPollRunnable);
        }
    }

    @Override
    public void onDestroy() {
        // Pending runnables would otherwise still fire on this destroyed fragment.
        stopAllPollAndTimers();
        super.onDestroy();
    }

    private void takeLastKnownLocation() {
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // GPS comes first and the network provider is the fallback. A missing permission
            // (SecurityException) or an unknown provider (IllegalArgumentException) leaves the
            // stored coordinates as they were.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                Passenger.getInstance().Coords = new Double[]{location.getLatitude(), location.getLongitude()};
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showNearestAddress() {
        Double[] coords = Passenger.getInstance().Coords;
        // A missing fix and the pair (0.0, 0.0) are both treated as no location.
        if (coords == null || coords[0] == null || coords[1] == null || (coords[0] == 0.0 && coords[1] == 0.0))
            return;
        if (!NetworkStateUtility.isNetworkAvailable(getActivity()))
            return;
        // The coordinates are fixed here, so the address is stored with the point that was
        // actually looked up.
        final double lat = coords[0], lng = coords[1];
        Request request = new Request.Builder()
                .url(Utils.getPlacesHost() + "maps/api/geocode/json?latlng=" + lat + "," + lng)
                .build();
        client.newCall(request).enqueue(new UiCallback<ReverseGeocodeObject>(ReverseGeocodeObject.class) {
            @Override
            void onAnswer(Response response, ReverseGeocodeObject geocode) {
                // The first result is used only if the pickup is still empty, so an address the
                // user chose in the meantime is not overwritten.
                if (geocode != null && "OK".equals(geocode.status) && geocode.results != null && !geocode.results.isEmpty()
                        && pickupAddress.isEmpty())
                    setPickupAddress(geocode.results.get(0).formatted_address, lat, lng);
            }
        });
    }

    public void setPickupAddress(String address, double lat, double lng) {
        // Null becomes "". Before onCreateView there is no button, so only the fields are set; an
        // empty address shows the locating text.
        pickupAddress = address == null ? "" : address;
        pickupLat = lat;
        pickupLng = lng;
        if (pickupButton != null)
            pickupButton.setText(pickupAddress.isEmpty() ? getResources().getString(R.string.pickup_locating) : pickupAddress);
    }

    /**
     * An empty address hides the destination line.
     */
    public void setDestinationAddress(String address, double lat, double lng) {
        destAddress = address == null ? "" : address;
        destLat = lat;
        destLng = lng;
        if (destinationText != null) {
            destinationText.setText(getResources().getString(R.string.destination_label) + " " + destAddress);
            destinationText.setVisibility(destAddress.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void removeDestinationAddress() {
        destAddress = "";
        destLat = 0;
        destLng = 0;
        if (destinationText != null)
            destinationText.setVisibility(View.GONE);
    }

    public void setDriver(String driverId) {
        this.driverId = driverId == null ? "" : driverId;
    }

    public void removeDriver() {
        driverId = "";
    }

    public void setDriverNote(String note) {
        driverNote = note == null ? "" : note;
    }

    public void openOrderDetails() {
        FragmentManager fm = getChildFragmentManager();
        // Shows the current pickup and destination. executePendingTransactions commits the replace
        // at once, so the details fragment exists when this method returns.
        fm.beginTransaction()
                .replace(R.id.order_details_fragment_container, OrderDetailsFragment.newInstance(pickupAddress, destAddress), "OrderDetailsFragment")
                .addToBackStack("OrderDetailsFragment")
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public void placeOrder() {
        // The checks run in order: an ongoing order, then a missing pickup, then the network; each
        // one stops here with its own alert.
        if (Passenger.getInstance().CurrentOrder != null) {
            showAlertDialog(getResources().getString(R.string.no_order_during_ongoing_order));
            return;
        }
        if (pickupAddress.isEmpty()) {
            showAlertDialog(getResources().getString(R.string.pickup_address_missing));
            return;
        }
        if (!NetworkStateUtility.isNetworkAvailable(getActivity())) {
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
            return;
        }
        // Captured when the request is sent. Without a destination, "to", "tolat" and "tolng" go
        // as empty strings, and an empty driver or note is sent the same way.
        final boolean hasDestination = !destAddress.isEmpty();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("user", Passenger.getInstance().ID)
                .add("from", pickupAddress)
                .add("fromlat", String.valueOf(pickupLat))
                .add("fromlng", String.valueOf(pickupLng))
                .add("to", destAddress)
                .add("tolat", hasDestination ? String.valueOf(destLat) : "")
                .add("tolng", hasDestination ? String.valueOf(destLng) : "")
                .add("note", driverNote)
                .add("driver", driverId).build();
        Request request = new Request.Builder().url(Utils.getHostUrl("orders")).post(requestBody).build();

        showProgress();
        client.newCall(request).enqueue(new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
                hideProgress();
                if (!isOk(response, status) || status.OrderID == null) {
                    showRequestFailed(response);
                    return;
                }
                // A local NEW order is built from the id the server returned. The pickup and
                // destination fields are read when the answer arrives, while the progress dialog
                // that cannot be cancelled is still shown.
                Order order = new Order();
                order.ID = status.OrderID;
                order.Status = "NEW";
                order.UserName = Passenger.getInstance().FullName;
                order.NoteToDriver = driverNote;
                order.Start.LocationTitle = pickupAddress;
                order.Start.Coords.add(pickupLat);
                order.Start.Coords.add(pickupLng);
                if (hasDestination) {
                    order.End.LocationTitle = destAddress;
                    order.End.Coords.add(destLat);
                    order.End.Coords.add(destLng);
                }
                // Set before showOrderState so that its scheduleStatusPoll posts and the
                // two-minute timer starts from now.
                activeOrderId = order.ID;
                statusPollActive = true;
                searchStartedAt = SystemClock.uptimeMillis();
                showOrderState(order);
            }
        });
    }

    /**
     * Stops the timer and the status poll, but the stored order and activeOrderId are left as they
     * are.
     */
    public void stopSearch() {
        handler.removeCallbacks(searchTimeoutRunnable);
        handler.removeCallbacks(statusPollRunnable);
        statusPollActive = false;
        isSearchActive = false;
    }

    public void getOrderStatus(final String orderId) {
        if (orderId == null || orderId.isEmpty())
            return;
        // Setting the id also makes answers for any earlier order be ignored. Removing a pending
        // poll keeps a direct call from running alongside a scheduled one.
        activeOrderId = orderId;
        statusPollActive = true;
        handler.removeCallbacks(statusPollRunnable);
        if (getActivity() == null)
            return; // no screen to show it on: a new one takes the saved order up
        if (!NetworkStateUtility.isNetworkAvailable(getActivity())) {
            // Try again later; internetIsOnProcess() also takes it up
            scheduleStatusPoll();
            return;
        }
        Request request = new Request.Builder().url(Utils.getHostUrl("orders/" + orderId)).build();
        client.newCall(request).enqueue(new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
                if (!orderId.equals(activeOrderId))
                    return; // answer for an order no longer followed
                if (response != null && response.code() == 404)
                    resetOrder(true); // the server does not know this order
                else if (isOk(response, status) && status.Order != null)
                    showOrderState(status.Order);
                else
                    scheduleStatusPoll();
            }
        });
    }

    private void scheduleStatusPoll() {
        // Removing first keeps at most one status read pending.
        handler.removeCallbacks(statusPollRunnable);
        if (statusPollActive)
            handler.postDelayed(statusPollRunnable, STATUS_POLL_INTERVAL_MS);
    }

    private void startSearchTimer() {
        // Example: started at 1,000,000 ms, now 1,090,000 ms gives a delay of 1,000,000 + 120,000
        // − 1,090,000 = 30,000 ms; a limit already past gives 0, which fires at once. A start time
        // of 0 begins the count now.
        long now = SystemClock.uptimeMillis();
        if (searchStartedAt == 0)
            searchStartedAt = now;
        handler.removeCallbacks(searchTimeoutRunnable);
        handler.postDelayed(searchTimeoutRunnable, Math.max(0, searchStartedAt + SEARCH_TIME_LIMIT_MS - now));
    }

    // Keeps the order read from the server and shows its state (main thread)
    private void showOrderState(Order order) {
        Passenger passenger = Passenger.getInstance();
        String state = order.Status == null ? "" : order.Status;
        // CANCELLED is handled before saving, so a cancelled order is never stored as the current
        // one.
        if (state.equals("CANCELLED")) {
            resetOrder(true);
            showAlertDialog(getResources().getString(R.string.order_cancelled_by_driver));
            return;
        }
        // The order is stored on the Passenger singleton and saved, and onCreateView and onResume
        // read it there.
        passenger.CurrentOrder = order;
        passenger.save();
        // An unlisted status keeps the earlier flags and text, but since it is not NEW it still
        // counts as accepted below.
        switch (state) {
            case "NEW":
                isSearchActive = true;
                isOrderAccepted = false;
                isTripStarted = false;
                statusTextRes = R.string.status_searching;
                startSearchTimer();
                break;
            case "ORDERACCEPT":
            case "ACCEPTORDER":
                statusTextRes = R.string.status_order_accepted;
                break;
            case "ONWAY":
                statusTextRes = R.string.status_driver_on_way;
                break;
            case "ARRIVED":
                statusTextRes = R.string.status_driver_arrived;
                break;
            case "TRIPSTARTED":
            case "TRIPONGOING":
                isTripStarted = true;
                statusTextRes = R.string.status_trip_started;
                break;
            case "TRIPENDED":
                // Stops status, timer and messenger polling; the receipt is shown below instead of
                // another poll being scheduled.
                stopAllPollAndTimers();
                showHideMessenger(false);
                isTripStarted = false;
                statusTextRes = R.string.status_trip_ended;
                break;
        }
        // Any state after NEW ends the search timer and shows the driver panel's details.
        if (!state.equals("NEW")) {
            handler.removeCallbacks(searchTimeoutRunnable);
            isSearchActive = false;
            isOrderAccepted = true;
            showDriver(order);
        }
        updateViews();
        if (state.equals("TRIPENDED"))
            showTripReceipt();
        else
            scheduleStatusPoll();
    }

    private void showDriver(Order order) {
        Driver driver = order.DriverDetails;
        // Without driver details, or before the views exist, the panel keeps its earlier contents.
        if (driver == null || driverNameText == null)
            return;
        driverNameText.setText(driver.Name);
        driverPlateText.setText(driver.PlateNo);
        driverModelText.setText(driver.Model);
        driverColorText.setText(driver.Color);
        long seconds = order.TimeToArrive == null ? 0 : order.TimeToArrive;
        // Seconds are rounded up to whole minutes: 61 s gives (61 + 59) / 60 = 2, 60 s gives 1,
        // and a missing value gives 0.
        timeToArriveText.setText(getResources().getString(R.string.time_to_arrive_minutes, (seconds + 59) / 60));
        // A missing or empty photo URL shows the default picture directly; Picasso also falls back
        // to it while loading and on error.
        if (driver.Photo != null && !driver.Photo.isEmpty()) {
            Picasso.with(TaxiYesApplication.getContext()).load(driver.Photo).placeholder(R.drawable.empty_profile)
                    .error(R.drawable.empty_profile).into(driverPhoto);
        } else {
            driverPhoto.setImageResource(R.drawable.empty_profile);
        }
    }

    private void showTripReceipt() {
        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a second receipt from being added when TRIPENDED is shown again, and
        // commitNow adds it at once.
        if (fm.findFragmentByTag("TripReceiptFragment") == null) {
            fm.beginTransaction()
                    .add(R.id.trip_receipt_fragment_container, new TripReceiptFragment(), "TripReceiptFragment")
                    .commitNowAllowingStateLoss();
        }
    }

    public void dismissTripReceiptFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment receipt = fm.findFragmentByTag("TripReceiptFragment");
        if (receipt != null)
            fm.beginTransaction().remove(receipt).commitNowAllowingStateLoss();
        // Clearing the order details as well returns the screen to ordering a new taxi.
        resetOrder(true);
    }

    public void cancelOrder() {
        Order order = Passenger.getInstance().CurrentOrder;
        if (order == null) {
            // With no stored order there is nothing to delete on the server, so only the local
            // state is reset.
            resetOrder(true);
            return;
        }
        if (!NetworkStateUtility.isNetworkAvailable(getActivity())) {
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
            return;
        }
        final String orderId = order.ID;
        // Answers of status reads still on their way are not taken any more
        activeOrderId = null;
        // Messenger polling also stops here. On failure, getOrderStatus restarts the status chain
        // and the messenger chain is posted again if the panel is still open.
        stopAllPollAndTimers();
        showProgress();
        deleteOrder(orderId, new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
                hideProgress();
                if (isOk(response, status)) {
                    resetOrder(true);
                } else {
                    showRequestFailed(response);
                    getOrderStatus(orderId);
                    if (isMessengerOpen)
                        handler.post(messagesPollRunnable);
                }
            }
        });
    }

    private void deleteOrder(String orderId, Callback callback) {
        Request request = new Request.Builder().url(Utils.getHostUrl("orders/" + orderId)).delete().build();
        // With a null callback, an empty one is used and the answer is dropped.
        client.newCall(request).enqueue(callback != null ? callback : new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
            }
        });
    }

    // Ends the current order locally and brings the screen back to ordering (main thread)
    private void resetOrder(boolean clearOrderDetails) {
        // The pickup address is always kept. The destination, driver and note are cleared only
        // when asked, and searchTimeoutRunnable passes false so that a new search can reuse them.
        stopAllPollAndTimers();
        showHideMessenger(false);
        isSearchActive = false;
        isOrderAccepted = false;
        isTripStarted = false;
        activeOrderId = null;
        searchStartedAt = 0;
        statusTextRes = 0;
        Passenger.getInstance().reset();
        Passenger.getInstance().save();
        if (clearOrderDetails) {
            removeDestinationAddress();
            removeDriver();
            driverNote = "";
        }
        updateViews();
    }

    /**
     * Leaves activeOrderId as it is; only the pending runnables and the status flag are cleared.
     */
    public void stopAllPollAndTimers() {
        handler.removeCallbacks(statusPollRunnable);
        handler.removeCallbacks(searchTimeoutRunnable);
        handler.removeCallbacks(messagesPollRunnable);
        statusPollActive = false;
    }

    /**
     * Called when the connection comes back: the stored order's status is read again, which also
     * restarts its polling.
     */
    public void internetIsOnProcess() {
        Order order = Passenger.getInstance().CurrentOrder;
        if (order != null)
            getOrderStatus(order.ID);
    }

    public void showHideMessenger(boolean show) {
        // Opening is refused until an order exists and has been accepted; closing is always
        // allowed.
        if (show && (Passenger.getInstance().CurrentOrder == null || !isOrderAccepted))
            return;
        isMessengerOpen = show;
        // Removing the pending run keeps closing and then reopening from leaving two chains.
        handler.removeCallbacks(messagesPollRunnable);
        if (messengerPanel != null)
            messengerPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            loadMessages();
            handler.postDelayed(messagesPollRunnable, MESSAGES_POLL_INTERVAL_MS);
        }
    }

    private void loadMessages() {
        Order order = Passenger.getInstance().CurrentOrder;
        // Offline reads are skipped without an alert; the next poll tries again.
        if (order == null || getActivity() == null || !NetworkStateUtility.isNetworkAvailable(getActivity()))
            return;
        Request request = new Request.Builder().url(Utils.getHostUrl("orders/" + order.ID + "/messages")).build();
        client.newCall(request).enqueue(new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
                // An answer that arrives after the panel closed is dropped. Otherwise the list is
                // rebuilt from the server's messages, and a message counts as the passenger's own
                // when its sender equals the passenger ID.
                if (!isMessengerOpen || !isOk(response, status) || status.Messages == null)
                    return;
                String me = Passenger.getInstance().ID;
                messages.clear();
                for (SavedMessage saved : status.Messages) {
                    messages.add(new Message.Builder().from(saved.From).to(saved.To).message(saved.Message)
                            .me(saved.From != null && saved.From.equals(me)).build());
                }
                messageAdapter.notifyDataSetChanged();
                if (!messages.isEmpty())
                    messagesList.setSelection(messages.size() - 1);
            }
        });
    }

    private void sendMessage() {
        Order order = Passenger.getInstance().CurrentOrder;
        final String text = messageEditText.getText().toString().trim();
        // Only the trimmed text is sent, so a message made only of spaces sends nothing.
        if (order == null || text.isEmpty())
            return;
        if (!NetworkStateUtility.isNetworkAvailable(getActivity())) {
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
            return;
        }
        // The receiver is the driver's ID, or "" when the order has no driver details.
        String to = (order.DriverDetails != null && order.DriverDetails.ID != null) ? order.DriverDetails.ID : "";
        RequestBody requestBody = new FormEncodingBuilder()
                .add("from", Passenger.getInstance().ID)
                .add("to", to)
                .add("message", text).build();
        Request request = new Request.Builder().url(Utils.getHostUrl("orders/" + order.ID + "/messages")).post(requestBody).build();
        client.newCall(request).enqueue(new UiCallback<ResponseStatusObject>(ResponseStatusObject.class) {
            @Override
            void onAnswer(Response response, ResponseStatusObject status) {
                if (isOk(response, status)) {
                    // The sent message appears through the reload from the server, not by being
                    // added locally.
                    messageEditText.setText("");
                    loadMessages();
                } else {
                    showRequestFailed(response);
                }
            }
        });
    }

    // Shows the views that fit the order's state
    private void updateViews() {
        // Before onCreateView there are no views to update.
        if (pickupButton == null)
            return;
        Order order = Passenger.getInstance().CurrentOrder;
        // Ordering means no stored order and no search; only then are the pickup and order buttons
        // shown. Example: at ONWAY the driver panel, arrival time, cancel and messenger buttons
        // show, and at TRIPENDED the cancel and messenger buttons are hidden.
        boolean ordering = order == null && !isSearchActive;
        boolean ended = order != null && "TRIPENDED".equals(order.Status);
        String state = order == null ? "" : order.Status;
        pickupButton.setVisibility(ordering ? View.VISIBLE : View.GONE);
        orderButton.setVisibility(ordering ? View.VISIBLE : View.GONE);
        destinationText.setVisibility(!destAddress.isEmpty() ? View.VISIBLE : View.GONE);
        statusText.setVisibility(statusTextRes != 0 ? View.VISIBLE : View.GONE);
        if (statusTextRes != 0)
            statusText.setText(statusTextRes);
        driverPanel.setVisibility(isOrderAccepted ? View.VISIBLE : View.GONE);
        timeToArriveText.setVisibility(isOrderAccepted && ("ORDERACCEPT".equals(state) || "ACCEPTORDER".equals(state) || "ONWAY".equals(state)) ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(!ordering && !isTripStarted && !ended ? View.VISIBLE : View.GONE);
        messengerButton.setVisibility(isOrderAccepted && !ended ? View.VISIBLE : View.GONE);
        messengerPanel.setVisibility(isMessengerOpen ? View.VISIBLE : View.GONE);
    }

    private void runOnUi(final Runnable runnable) {
        Activity act = getActivity();
        // Attachment is checked both before posting and when the runnable runs, because the
        // fragment can detach in between; answers for a detached fragment are dropped.
        if (act != null && isAdded()) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded())
                        runnable.run();
                }
            });
        }
    }

    private boolean isOk(Response response, ResponseStatusObject status) {
        // A response is OK only when all four hold: it exists, it has a success code, its body
        // parsed, and its Status is "OK".
        return response != null && response.isSuccessful() && status != null && "OK".equals(status.Status);
    }

    private void showRequestFailed(Response response) {
        // A null response comes from a network failure. Otherwise the HTTP reason and code are
        // shown, e.g. "Request failed: Not Found (404)".
        if (response == null)
            showAlertDialog(getResources().getString(R.string.internet_connection_offline));
        else
            showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
    }

    /**
     * Reads the JSON answer on OkHttp's thread and hands it to onAnswer on the main thread
     * (response and answer are null when the call failed, answer is null when it is no JSON of that type).
     */
    private abstract class UiCallback<T> implements Callback {
        private final Class<T> type;

        UiCallback(Class<T> type) {
            this.type = type;
        }

        abstract void onAnswer(Response response, T answer);

        @Override
        public void onFailure(Request request, IOException e) {
            e.printStackTrace();
            deliver(null, null);
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // The whole body is read here on OkHttp's thread. Invalid JSON, or an empty body,
            // leaves the answer null while the response is still passed on, so isOk then fails.
            String body = response.body().string();
            Log.i("MyLocationFragment", "answer " + response.code());
            T answer = null;
            try {
                answer = gson.fromJson(body, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            deliver(response, answer);
        }

        private void deliver(final Response response, final T answer) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onAnswer(response, answer);
                }
            });
        }
    }

    private void showAlertDialog(String message) {
        if (getActivity() == null || !isAdded())
            return;
        // Added to the child fragment manager without a tag; committing with state loss allowed
        // lets this run after the state has been saved.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }

    private void createAlertDialogYesNo(String message, String caller) {
        if (getActivity() != null && isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The caller doubles as the fragment tag.
            ft.add(AlertDialogFragmentYesNo.newInstance(message, caller), caller);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the shared messages list, so refilling that list and notifying the adapter redraws the
     * rows.
     */
    private class MessageAdapter extends ArrayAdapter<Message> {

        private MessageAdapter() {
            super(getActivity(), R.layout.my_location_message_item, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused; each row's root must be a LinearLayout.
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.my_location_message_item, parent, false);
            Message message = getItem(position);
            ((LinearLayout) row).setGravity(message.isMe() ? Gravity.END : Gravity.START);
            ((TextView) row.findViewById(R.id.message_text)).setText(message.getMessage());
            return row;
        }
    }
}
