/*
 * Shows the receipt for the passenger's current order and lets the passenger rate the driver with
 * one to five stars and optionally mark the driver as a favourite. onCreateView fills the labels
 * from the shared Passenger singleton's CurrentOrder and wires the stars, the switch and the
 * buttons. The submit button stays disabled until a star is picked or the switch is turned on.
 * submitReview posts a form to the reviews/driver endpoint and shows a blocking progress dialog
 * until OkHttp's callback answers. It then reports the outcome in an alert and, while the fragment
 * is still added, tells the hosting activity through OnTripReceiptClosedListener that the receipt
 * is done.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;

public class TripReceiptFragment extends Fragment  {
    private OnTripReceiptClosedListener mListener;
    private Button btnClose;
    private Button btnSubmit;
    private SwitchCompat switchButton;
    /**
     * HTTP/1.1 is the only protocol this client will negotiate, for every request the fragment
     * sends.
     */
    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    private final Gson gson = new Gson();
    /**
     * Number of stars chosen, 1 to 5; 0 means no star has been picked yet, which both the switch
     * listener and the post-submit message test.
     */
    private int score = 0;
    private boolean makeYourFavourite = false;
    /**
     * One dialog instance is shown and dismissed around each request; the allowing-state-loss
     * calls let show and dismiss run even after the activity has saved its state, where the plain
     * calls would throw.
     */
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

    /**
     * Does nothing while the fragment has no activity or fragment manager, so no dialog is
     * attempted for a detached fragment.
     */
    private void showProgress() {
        if (getActivity() != null && getFragmentManager() != null) {
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.showAllowingStateLoss(getFragmentManager(), "progress_dialog");
        }
    }

    private void hideProgress() {
        if (getActivity() != null && progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_receipt, container, false);

        TextView lblPassName = (TextView) view.findViewById(R.id.passenger_name);
        TextView lblTripDuration = (TextView) view.findViewById(R.id.trip_duration);
        TextView lblTripWaitingTime = (TextView) view.findViewById(R.id.trip_waiting_time);
        TextView lblTripDistance = (TextView) view.findViewById(R.id.trip_distance);
        TextView lblTripWaitingCost = (TextView) view.findViewById(R.id.trip_waiting_cost);
        TextView lblTripTotalCost = (TextView) view.findViewById(R.id.total_cost);

        // CurrentOrder is read here without a null check, so it must already be set when this view
        // is created.
        Passenger passenger = Passenger.getInstance();
        Log.d("ORDER", "order " + passenger.CurrentOrder.ID);
        lblPassName.setText(passenger.FullName);
        lblTripDuration.setText(Utils.formatTimer(passenger.CurrentOrder.TripDuration));
        lblTripWaitingTime.setText(Utils.formatTimer(passenger.CurrentOrder.WaitingDuration));
        // Dividing TripDistance by 1000 and formatting with one decimal gives the km label, e.g.
        // 2340 becomes 2.3 km.
        lblTripDistance.setText(String.format("%.1f", passenger.CurrentOrder.TripDistance/1000f) + " km");
        lblTripWaitingCost.setText(passenger.CurrentOrder.WaitingCost);
        lblTripTotalCost.setText(passenger.CurrentOrder.Cost);

        btnClose = (Button) view.findViewById(R.id.close_button);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close without submitting a review
                closeAndCallListener();
            }
        });
        btnSubmit = (Button) view.findViewById(R.id.submit_button);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submitReview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Submit starts disabled; a star click or turning the favourite switch on enables it.
        btnSubmit.setEnabled(false);

        // Set the stars and their event listeners
        final ImageButton imgStar1 = (ImageButton) view.findViewById(R.id.star_one);
        final ImageButton imgStar2 = (ImageButton) view.findViewById(R.id.star_two);
        final ImageButton imgStar3 = (ImageButton) view.findViewById(R.id.star_three);
        final ImageButton imgStar4 = (ImageButton) view.findViewById(R.id.star_four);
        final ImageButton imgStar5 = (ImageButton) view.findViewById(R.id.star_five);

        final ImageButton listStar[] = {imgStar1, imgStar2, imgStar3, imgStar4, imgStar5};

        // Each star's tag holds its 1-based position, set in the loop below. Clicking star 3 sets
        // score to 3, paints indices 0 to 2 gold and 3 to 4 grey, and enables submit; a later
        // click can raise or lower the score.
        View.OnClickListener starTouchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score = (Integer) v.getTag();
                for(int j=0; j < listStar.length; j++)
                {
                    if(j <= score - 1) {
                        listStar[j].setBackgroundResource(R.drawable.star_big);
                    }
                    else {
                        listStar[j].setBackgroundResource(R.drawable.star_grey_big);
                    }
                }
                btnSubmit.setEnabled(true);
            }
        };

        // The Favourite driver button
        switchButton = (SwitchCompat) view.findViewById(R.id.make_favourite);
        // If this is a favourite driver, check the button and disable it
        if(passenger.CurrentOrder != null && passenger.CurrentOrder.DriverDetails != null) {
            // For a driver who is already a favourite, the switch is shown on but disabled.
            if(passenger.CurrentOrder.DriverDetails.IsFavouriteDriver) {
                switchButton.setChecked(true);
                switchButton.setEnabled(false);
            }
        }

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Once a star is chosen, submit is already enabled, so toggling the switch then
                // leaves the button as it is.
                if(score == 0) {
                    // No star has been chosen yet, so the switch alone decides whether
                    // the review can be submitted
                    btnSubmit.setEnabled(isChecked);
                }
            }
        });
        for(int i=0; i < listStar.length; i++)
        {
            // The boxed i+1 is what the star listener casts back to Integer as the score.
            listStar[i].setTag(i+1);
            listStar[i].setOnClickListener(starTouchListener);
        }
        return view;
    }

    public interface OnTripReceiptClosedListener {
        void onTripReceiptClosed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnTripReceiptClosedListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            mListener = (OnTripReceiptClosedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTripReceiptClosedListener");
        }
    }

    /**
     * After onDetach has cleared the listener, a close only logs instead of notifying the
     * activity.
     */
    private void closeAndCallListener() {
        if (null != mListener) {
            mListener.onTripReceiptClosed(); // Pass it on here
        }
        else {
            Log.e("IM", "NULL");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void submitReview() throws IOException
    {
        boolean makeFav = false;
        // Favourite is requested only for a switch the user could change, so a driver whose switch
        // was disabled as an existing favourite is sent with makefavourite false.
        if(switchButton.isEnabled() && switchButton.isChecked())
            makeFav = true;

        // The form carries the score (0 when only the switch was used), the driver's ID, the
        // passenger's ID and the favourite flag as text.
        showProgress();
        // POST the review
        RequestBody requestBody = new  FormEncodingBuilder()
                .add("score", String.valueOf(score))
                .add("driverid", Passenger.getInstance().CurrentOrder.DriverDetails.ID)
                .add("user", Passenger.getInstance().ID)
                .add("makefavourite", String.valueOf(makeFav)).build();

        Request request = new Request.Builder()
                .url(Utils.getHostUrl("reviews/driver"))
                .post(requestBody)
                .build();

        // enqueue runs the call asynchronously, so submitReview returns at once and network errors
        // arrive in onFailure rather than being thrown from it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                hideProgress();
                showAlertDialog("Request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException, JsonSyntaxException {
                hideProgress();
                // On an unsuccessful status the body is closed to release the connection, an alert
                // shows message and code, and the thrown IOException ends the callback before the
                // receipt is closed, so the screen stays open.
                if (!response.isSuccessful()) {
                    response.body().close();
                    showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");

                    throw new IOException("Unexpected code " + response);
                }
                String responseBody = response.body().string();
                Log.i("Submit Review", responseBody);
                // The JSON body is parsed into an object whose Status string decides the outcome;
                // "OK" counts as success.
                ResponseStatusObject responseStatusObject = gson.fromJson(responseBody, ResponseStatusObject.class);

                Activity act = getActivity();
                // The result is acted on only while the fragment is still attached; otherwise the
                // response is dropped after logging.
                if(isAdded() && act != null) {

                    if(responseStatusObject.Status.equals("OK"))
                    {
                        // The rating message appears only when a star was given, so a
                        // favourite-only submission closes without it.
                        if(score > 0)
                            showAlertDialog(getResources().getString(R.string.driver_rated));
                    }
                    else {
                        showAlertDialog("Request failed. Status returned: " + responseStatusObject.Status);
                    }
                    // The listener is called on the main thread because this callback runs on an
                    // OkHttp worker thread; the receipt closes for both OK and other statuses.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            closeAndCallListener();
                        }
                    });
                }
            }
        });
    }

    private void showAlertDialog(String message) {
        // Skipped when there is no fragment manager; the alert is added as a fragment without a
        // container and committed allowing state loss, so it can be shown from the network
        // callback.
        if (getFragmentManager() == null) {return;}

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }
}
