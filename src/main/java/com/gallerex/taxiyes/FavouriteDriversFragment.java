/*
 * Shows the passenger's favourite drivers in a swipeable list, loading them from the server when
 * the view is created and deleting one on request. getFavouriteDrivers sends a GET on an OkHttp
 * worker thread, and its reply fills listFavDrivers on the main thread, which FavDriverAdapter
 * renders into rows. Swiping a row reveals two actions. The first stores the row position and
 * opens a yes/no dialog, and deleteFavourite, when called, sends a DELETE for the driver at that
 * stored position and drops it from the list. The second passes the driver ID to the host activity
 * through OnContactPressedListener, and tapping a row enlarges it from 90dp to 140dp.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.FavouriteDriver;
import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.gallerex.taxiyes.swipemenulistview.BaseSwipListAdapter;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenu;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuCreator;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuItem;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.gallerex.taxiyes.FavouriteDriversFragment.OnContactPressedListener} interface
 * to handle interaction events.
 */
public class FavouriteDriversFragment extends Fragment {

    /**
     * Shared by both request callbacks to parse reply bodies into ResponseStatusObject.
     */
    private final Gson gson = new Gson();

    /**
     * One dialog instance is reused, so showProgress and hideProgress always act on this same
     * object for both kinds of request.
     */
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

    /**
     * Host activity, set in onAttach and cleared in onDetach; the contact menu action calls it, so
     * it can only be used while the fragment is attached.
     */
    private OnContactPressedListener mListener;

    /**
     * Client limited to HTTP/1.1; both the fetch and the delete request in this class go through
     * it.
     */
    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));

    /**
     * Data behind FavDriverAdapter; changed by onCreateView, the fetch reply and the delete reply.
     */
    private ArrayList<FavouriteDriver> listFavDrivers = new ArrayList<>();
    private FavDriverAdapter  customAdapter;
    private SwipeMenuListView viewList;
    /**
     * Row child view currently enlarged to 140dp by a tap, kept so the next tap can shrink it back
     * to 90dp; null until the first tap.
     */
    private View listItemLastSelected;
    /**
     * List position chosen through the delete menu action; deleteFavourite reads it, so it must be
     * set before that method runs.
     */
    private int favouriteDriverToDelete;

    /**
     * Implemented by the host activity, or onAttach fails with ClassCastException; receives the ID
     * of the driver whose contact action was pressed.
     */
    public interface OnContactPressedListener {
        public void onContactPressed(String driverId);
    }


    /**
     * Shows the blocking progress dialog, which cannot be cancelled, so the user cannot dismiss it
     * while a request is pending. The state-loss variant lets it show even after the activity
     * saved its state, and nothing is shown when the fragment is detached.
     */
    private void showProgress() {
        if (getActivity() != null && getFragmentManager() != null) {
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.showAllowingStateLoss(getFragmentManager(), "progress_dialog");
        }
    }

    /**
     * Called first in every request callback, success or failure, so the dialog closes whatever
     * the outcome.
     */
    private void hideProgress() {
        if (getActivity() != null && progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Turns a wrong host type into a ClassCastException naming the activity, so the mistake
        // shows at attach time rather than on the first contact press.
        try {
            mListener = (OnContactPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactPressedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favourite_drivers, container, false);

        // Emptied before the new fetch because the fragment, and this list with it, can outlive
        // its view; without this, a recreated view would show each driver twice.
        listFavDrivers.clear();
        // The request is asynchronous and its reply reaches the list through runOnUiThread, which
        // queues behind this method on the main thread, so customAdapter and viewList below are
        // set before the reply uses them.
        getFavouriteDrivers();

        viewList = (SwipeMenuListView) view.findViewById(R.id.favourite_drivers_list);
        final TextView lblEmptyList = (TextView) view.findViewById(R.id.empty_text);

        customAdapter = new FavDriverAdapter();
        viewList.setAdapter(customAdapter);
        // lblEmptyList shows in place of the list while the adapter has no rows, for example
        // before the reply arrives or after the last delete.
        viewList.setEmptyView(lblEmptyList);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the two 90dp-square items revealed when a row is swiped.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        TaxiYesApplication.getContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(
                        R.color.light_red)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set item height
                deleteItem.setHeight(dp2px(90));
                // set item title
                deleteItem.setTitle(getResources().getString(R.string.delete));
                // set item title fontsize
                deleteItem.setTitleSize(14);
                // set item title color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);

                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        TaxiYesApplication.getContext());
                // set item background
                openItem.setBackground(new ColorDrawable(getResources().getColor(
                        R.color.dark_blue)));
                // set item width
                openItem.setWidth(dp2px(90));
                // set item height
                openItem.setHeight(dp2px(90));
                // set item title
                openItem.setTitle(getResources().getString(R.string.contact_btn));
                // set item title fontsize
                openItem.setTitleSize(14);
                // set item title color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        viewList.setMenuCreator(creator);

        // step 2. listener item click event
        viewList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // Indexes follow the order of the addMenuItem calls in the creator: 0 is delete
                // and 1 is contact.
                switch (index) {
                    case 0: {
                        // No request is sent here; the position is stored for deleteFavourite and
                        // a yes/no dialog tagged "fav_driver" is shown.
                        favouriteDriverToDelete = position;
                        createAlertDialogYesNo(getResources().getString(R.string.remove_fav_text), "fav_driver");
                    }
                        break;

                    case 1: {
                        // Passes the driver ID to the host activity; mListener is null after
                        // onDetach.
                        mListener.onContactPressed(listFavDrivers.get(position).ID);
                    }
                        break;

                }
                return false;
            }
        });

        viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Restores the previously tapped row to 90dp before enlarging the new one; tapping
                // the same row again shrinks it and then re-enlarges it to 140dp.
                if (listItemLastSelected != null) {
                    final ViewGroup.LayoutParams params = listItemLastSelected.getLayoutParams();
                    params.height = dp2px(90);
                    listItemLastSelected.setLayoutParams(params);
                }
                // The clicked view is a container, and its first child is the view that is resized
                // and remembered.
                view = ((ViewGroup) view).getChildAt(0);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = dp2px(140);
                view.setLayoutParams(params);
                view.requestLayout();
                listItemLastSelected = view;
            }
        });
        return view;
    }

    /**
     * Adds a one-message dialog through the child fragment manager. commitAllowingStateLoss lets
     * it commit even after the activity saved its state, as when a reply arrives late, and nothing
     * happens when the fragment is detached.
     */
    private void showAlertDialog(String message) {
        if (getActivity() == null) {return;}

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Create and show the dialog.
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(message);

        ft.add(newFragment, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Row adapter that reads listFavDrivers directly, so notifyDataSetChanged must follow any
     * change to that list.
     */
    class FavDriverAdapter extends BaseSwipListAdapter {

        @Override
        public int getCount() {
            return listFavDrivers.size();
        }

        @Override
        public FavouriteDriver getItem(int position) {
            return listFavDrivers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs shift when a driver is removed.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            final ViewHolder holder;
            // With no recycled row, one is inflated. The ViewHolder constructor stores itself as
            // the row's tag, so getTag below works on both paths.
            if (v == null) {
                v = View.inflate(getActivity(), R.layout.favourite_drivers_list_item, null);
                new ViewHolder(v);

            }
            holder = (ViewHolder) v.getTag();
            FavouriteDriver driver = getItem(position);

            // Full name is the first and last name joined by one space.
            holder.lblDrvFullName.setText(driver.Name.First + " " + listFavDrivers.get(position).Name.Last);
            holder.lblDrvMobile.setText(driver.Mobile);
            holder.lblDrvReviewCnt.setText(driver.ReviewCnt + " " + getResources().getString(R.string.reviews));
            holder.lblDrvNumberPlt.setText(driver.TaxiDetails.NumberPlate);
            holder.lblDrvVehicleMdl.setText(driver.TaxiDetails.Model);

            // Drivers without a photo URL get the placeholder image, and a URL that fails to load
            // falls back to the same image.
            if (driver.Photo != null && !driver.Photo.isEmpty()) {
                Picasso.with(TaxiYesApplication.getContext()).load(driver.Photo).placeholder(R.drawable.empty_profile)
                        .error(R.drawable.empty_profile).into(holder.imgDrvPhoto);
            } else {
                Picasso.with(TaxiYesApplication.getContext()).load(R.drawable.empty_profile).into(holder.imgDrvPhoto);

            }

            int i;

            // Stars whose index is below Score are filled: a Score of 3 gives three filled and two
            // grey of the five.
            for (i = 0; i < holder.listStar.length; i++) {
                holder.listStar[i]
                        .setImageResource(i < driver.Score ? R.drawable.star : R.drawable.star_grey_big);
            }

            // Recycled rows come back at 90dp, whatever height they had before.
            final ViewGroup.LayoutParams param = v.getLayoutParams();
            param.height = dp2px(90);
            v.setLayoutParams(param);


            return v;
        }

        /**
         * Caches a row's child views so getView skips findViewById on reuse. The constructor
         * attaches the holder as the row tag and sizes the row to full width and 90dp high.
         */
        class ViewHolder {
            TextView    lblDrvFullName;
            TextView    lblDrvMobile;
            TextView    lblDrvReviewCnt;
            TextView    lblDrvNumberPlt;
            TextView    lblDrvVehicleMdl;
            CircleImageView imgDrvPhoto;
            ImageView   imgStar1;
            ImageView   imgStar2;
            ImageView   imgStar3;
            ImageView   imgStar4;
            ImageView   imgStar5;
            ImageView[] listStar;

            public ViewHolder(View row) {
                lblDrvFullName   = (TextView) row.findViewById(R.id.driver_fullname);
                lblDrvMobile     = (TextView) row.findViewById(R.id.driver_mobile);
                lblDrvReviewCnt  = (TextView) row.findViewById(R.id.driver_review_count);
                lblDrvNumberPlt  = (TextView) row.findViewById(R.id.number_plate);
                lblDrvVehicleMdl = (TextView) row.findViewById(R.id.vehicle_model);
                imgDrvPhoto      = (CircleImageView) row.findViewById(R.id.driver_profile_photo);
                imgStar1         = (ImageView) row.findViewById(R.id.star_one);
                imgStar2         = (ImageView) row.findViewById(R.id.star_two);
                imgStar3         = (ImageView) row.findViewById(R.id.star_three);
                imgStar4         = (ImageView) row.findViewById(R.id.star_four);
                imgStar5         = (ImageView) row.findViewById(R.id.star_five);
                // The array order sets the star ranking used in getView, from one to five.
                listStar         = new ImageView[] {imgStar1, imgStar2, imgStar3, imgStar4, imgStar5};
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(90)));
                row.setTag(this);

            }


        }
    }

    /**
     * Loads the passenger's favourites with a GET that carries the passenger ID as the user query
     * parameter; when offline, it shows an alert and sends nothing.
     */
    private void getFavouriteDrivers() {
        if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
            showProgress();
            Request request = new Request.Builder().url(Utils.getHostUrl("favourite/drivers" + "?user=" + Passenger.getInstance().ID)).build();

            // Both callbacks run on an OkHttp worker thread, not on the main thread.
            client.newCall(request).enqueue(new Callback() {

                public void onFailure(Request request, final IOException e) {
                    e.printStackTrace();
                    hideProgress();
                    showAlertDialog("Request failed: " + e.getMessage());
                }

                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    hideProgress();
                    // For a non-2xx reply, the body is closed unread, the status text and code are
                    // shown, and then the callback ends by throwing.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                        throw new IOException("Unexpected code " + response);
                    } else {
                        String responseBody = response.body().string();

                        // Gson parses the reply into ResponseStatusObject, whose Status and
                        // FavouriteDrivers fields decide what is shown.
                        final ResponseStatusObject getFavouriteDriversObject = gson.fromJson(responseBody, ResponseStatusObject.class);

                        // Only a status of OK with at least one driver changes the list; any other
                        // reply leaves it empty with the empty text showing.
                        if (getFavouriteDriversObject.Status.equals("OK") && getFavouriteDriversObject.FavouriteDrivers.size() > 0) {
                            final Activity act = getActivity();
                            // If the fragment has already detached, the reply is dropped.
                            if (act == null) {return;}

                            // the list the adapter shows changes on the main thread only
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drivers are appended rather than replacing the list, which
                                    // relies on onCreateView clearing it before each fetch.
                                    for (FavouriteDriver favouriteDriverObject : getFavouriteDriversObject.FavouriteDrivers) {
                                        listFavDrivers.add(favouriteDriverObject);
                                    }
                                    customAdapter.notifyDataSetChanged();

                                    // Timeline: the menu opens now, opens again at 1 s and closes
                                    // at 2 s, after which the timer is cancelled.
                                    final Timer tm = new Timer();

                                    // briefly open and close the first row's menu to hint at swiping
                                    viewList.smoothOpenMenu(0);
                                    tm.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            viewList.smoothOpenMenu(0);
                                            tm.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    viewList.smoothCloseMenu();
                                                    // Cancelling from inside the last task stops the
                                                    // Timer, so its thread does not linger.
                                                    tm.cancel();
                                                }
                                            }, 1000);
                                        }
                                    }, 1000);

                                }
                            });

                        }

                    }
                }
            });

        } else
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
    }

    /**
     * Deletes the favourite at favouriteDriverToDelete with a DELETE whose form body carries
     * user_id and driver_id. The driver object is captured up front and, on an OK status, removed
     * from the list on the main thread; when offline, only an alert is shown.
     */
    public void deleteFavourite() {

        // Read before the request, so the reply removes this driver object rather than whatever
        // sits at that index later.
        final FavouriteDriver driverToDelete = listFavDrivers.get(favouriteDriverToDelete);
        String driverId = driverToDelete.ID;
        if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
            showProgress();

            RequestBody requestBody = new FormEncodingBuilder().add("user_id", Passenger.getInstance().ID).add("driver_id", driverId).build();

            Request request = new Request.Builder().url(Utils.getHostUrl("favourite/drivers"))
                     .delete(requestBody)
                    .build();


            client.newCall(request).enqueue(new Callback() {
                public void onFailure(final Request request, final IOException e) {
                    e.printStackTrace();
                    hideProgress();
                    showAlertDialog("Request failed: " + e.getMessage());
                }

                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    hideProgress();
                    if (response.isSuccessful()) {

                        String responseBody = response.body().string();

                        ResponseStatusObject getFavouriteDriversObject = gson.fromJson(responseBody, ResponseStatusObject.class);

                        // A status other than OK leaves the list unchanged and shows no message.
                        if (getFavouriteDriversObject.Status.equals("OK")) {
                            final Activity act = getActivity();
                            if (act == null) {return;}

                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removed by object rather than by index;
                                    // ArrayList.remove(Object) drops the first element equal to
                                    // it.
                                    listFavDrivers.remove(driverToDelete);

                                    // Setting a new adapter makes the list rebuild every row
                                    // instead of reusing the current row views.
                                    customAdapter = new FavDriverAdapter();
                                    viewList.setAdapter(customAdapter);
                                    customAdapter.notifyDataSetChanged();
                                }
                            });

                        }

                    } else {
                        // For a non-2xx reply, the body is closed unread and the status text and
                        // code are shown; the list stays as it was.
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                    }
                }
            });
        } else
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));


    }

    /**
     * Shows a yes/no dialog carrying the message and the caller tag, only while the fragment is
     * added to an activity, and commits it allowing state loss as showAlertDialog does.
     */
    private void createAlertDialogYesNo(String message, String caller) {
        Activity act = getActivity();
        if (act != null && this.isAdded()) {
            if (getChildFragmentManager() != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Create and show the dialog.
                AlertDialogFragmentYesNo newFragment = AlertDialogFragmentYesNo.newInstance(message, caller);
                ft.add(newFragment, null);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result: at density 2.0,
     * dp2px(90) is 180 and dp2px(140) is 280.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, TaxiYesApplication.getContext().getResources().getDisplayMetrics());
    }

}
