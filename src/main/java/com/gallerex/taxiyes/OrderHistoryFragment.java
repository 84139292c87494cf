package com.gallerex.taxiyes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.GetOrderHistoryObject;
import com.gallerex.taxiyes.Models.Order;
import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.swipemenulistview.BaseSwipListAdapter;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenu;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuCreator;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuItem;
import com.gallerex.taxiyes.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OrderHistoryFragment.OnReOrderPressedListener} interface
 * to handle interaction events.
 * Use the {@link OrderHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class OrderHistoryFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnReOrderPressedListener mListener;
    private Passenger passenger;

    // Get JSON helper variables.
    private final Gson gson = new Gson();
    private final OkHttpClient client = new OkHttpClient();
    private OrderHistoryAdaptor customAdapter;

    private ArrayList<Order> listHistoryOrder = new ArrayList<Order>();
    private View last_clicked_row;


    private SwipeMenuListView list_view;
    /**
     * Set once in onCreateView. It picks 135/397 dp row heights instead of 75/252 dp.
     */
    private Boolean isXLargeScreen = false;

    // Show progressing
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

    /**
     * Skips while detached. State-loss variants are used because this can run around callbacks,
     * after state may have been saved.
     */
    private void showProgress() {
        if (getActivity() != null && getFragmentManager() != null) {
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.showAllowingStateLoss(getFragmentManager(), "progress_dialog");
        }
    }

    // Hide progressing dialog
    private void hideProgress() {
        // Only dismisses while the fragment is attached to an activity.
        if (getActivity() != null && progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    public OrderHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnReOrderPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReOrderPressedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OrderHistoryFragment.
     */
    public static OrderHistoryFragment newInstance(String param1, String param2) {
        OrderHistoryFragment fragment = new OrderHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The passenger must already be saved under this key, because getOrderHistory reads its
        // ID.
        SharedPreferences prefs = this.getActivity().getSharedPreferences("passenger_details", Context.MODE_PRIVATE);
        String json = prefs.getString("passenger", "");
        Log.i("OrderHistoryFragment", "passenger loaded");
        passenger = gson.fromJson(json, Passenger.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);

        // Get the order history from the server
        listHistoryOrder.clear();
        // The list is cleared first so recreating the view doesn't duplicate rows. Results are
        // posted to the UI thread, so they arrive after customAdapter is assigned below.
        getOrderHistory();

        // Display the list view
        list_view = (SwipeMenuListView) view.findViewById(R.id.order_history_list);
        TextView empty_text = (TextView) view.findViewById(R.id.empty_text);
        customAdapter = new OrderHistoryAdaptor();
        list_view.setAdapter(customAdapter);
        list_view.setEmptyView(empty_text);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "reorder" item
                SwipeMenuItem reorderItem = new SwipeMenuItem(
                        TaxiYesApplication.getContext());
                // set item background
                reorderItem.setBackground(new ColorDrawable(getResources().getColor(R.color.dark_blue)));
                // set item width
                reorderItem.setWidth(dp2px(90));
                // set item height
                reorderItem.setHeight(dp2px(90));
                // set item title
                reorderItem.setTitle(getResources().getString(R.string.reorder));
                // set item title fontsize
                reorderItem.setTitleSize(14);
                // set item title font color
                reorderItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(reorderItem);
            }
        };
        // set creator
        list_view.setMenuCreator(creator);

        // step 2. listener item click event
        list_view.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                Order history_order;
                switch (index) {
                    // Index 0 is the only menu item, the reorder button. position indexes
                    // listHistoryOrder in adapter order.
                    case 0:
                        history_order = listHistoryOrder.get(position);
                        mListener.onReOrderPressed(history_order.Start, history_order.End);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // 0xf is the mask for getting the core screen size of the device
        // SCREENSIZE_XLARGE is a constant with a value of 4
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            isXLargeScreen = true;
        }

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view , int position, long id){
                // Collapse the previously expanded row, then expand the clicked one
                if (last_clicked_row != null) {
                    // Collapsing restores the normal height, matching getView's 75/135 dp.
                    ViewGroup.LayoutParams params = last_clicked_row.getLayoutParams();
                    if (isXLargeScreen)
                        params.height = dp2px(135);
                    else
                        params.height = dp2px(75);
                    last_clicked_row.setLayoutParams(params);
                }

                // Resizes the row's first child, not the clicked view itself.
                View chView = ((ViewGroup) view).getChildAt(0);
                ViewGroup.LayoutParams params = chView.getLayoutParams();
                if (isXLargeScreen)
                    params.height = dp2px(397);
                else
                    params.height = dp2px(252);

                chView.setLayoutParams(params);
                chView.requestLayout();
                // Remembered so the next click can collapse it, which keeps at most one row
                // expanded.
                last_clicked_row = chView;

            }
        });


        return view;
    }
    /**
     * Backed directly by listHistoryOrder. Changes to the list must happen on the UI thread and be
     * followed by notifyDataSetChanged.
     */
    private class OrderHistoryAdaptor extends BaseSwipListAdapter{
        @Override
        public int getCount() {
            return listHistoryOrder.size();
        }

        @Override
        public Order getItem(int position) {
            return listHistoryOrder.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs aren't stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null){
                convertView = View.inflate(getActivity(), R.layout.order_history_list_item, null);
                // The constructor tags the row with itself, so the getTag below works for both new
                // and recycled rows.
                holder = new ViewHolder(convertView);
            }

            holder = (ViewHolder) convertView.getTag();

            Order history_order = listHistoryOrder.get(position);
            holder.lblFromAddress.setText(history_order.Start.LocationTitle);
            // Keeps the first 10 characters, the date part of a "yyyy-MM-dd..." string. Created
            // must have at least 10 characters.
            holder.lblDateCreated.setText(history_order.Created.substring(0, 10));

            // An empty destination title shows the "not specified" label instead.
            if (!history_order.End.LocationTitle.equals("")) {
                holder.lblToAddress.setText(history_order.End.LocationTitle);
            } else {
                holder.lblToAddress.setText(R.string.not_specified);
            }

            holder.lblDriverFullname.setText(history_order.DriverDetails.Name);
            holder.lblTripDuration.setText(Utils.formatTimer(history_order.TripDuration));
            // Meters to kilometers with one decimal, for example 12345 becomes "12.3 km". The
            // default locale decides the decimal separator.
            holder.lblTripDistance.setText(String.format("%.1f", history_order.TripDistance / 1000.0f) + " km");

            holder.lblTripCost.setText(history_order.Cost);

            holder.lblWaitingCost.setText(history_order.WaitingCost);

            holder.lblWaitingDuration.setText(Utils.formatTimer(history_order.WaitingDuration));


            // The normal row height
            int listview_row_height = 75;



            // XLARGE screens use a taller row
            if (isXLargeScreen)
                listview_row_height = 135;
            // The height is reset on every bind, so a recycled row that was expanded comes back
            // collapsed.
            ViewGroup.LayoutParams param = convertView.getLayoutParams();
            param.height = dp2px(listview_row_height);
            convertView.setLayoutParams(param);
            return convertView;

        }

        /*

        Class to hold the different views within the listview row items for the order history

         */
        class ViewHolder {
            TextView lblFromAddress;
            TextView lblDateCreated;
            TextView lblToAddress;
            TextView lblDriverFullname;
            TextView lblTripDuration;
            TextView lblTripDistance;
            TextView lblTripCost;
            TextView lblWaitingCost;
            TextView lblWaitingDuration;

            public ViewHolder(View row) {
                lblFromAddress = (TextView) row.findViewById(R.id.from_address);
                lblDateCreated = (TextView) row.findViewById(R.id.date_created);
                lblToAddress = (TextView) row.findViewById(R.id.to_address);
                lblDriverFullname = (TextView) row.findViewById(R.id.driver_fullname);
                lblTripDuration = (TextView) row.findViewById(R.id.trip_duration);
                lblTripDistance = (TextView) row.findViewById(R.id.trip_distance);
                lblTripCost = (TextView) row.findViewById(R.id.trip_cost);
                lblWaitingCost = (TextView) row.findViewById(R.id.order_waiting_cost);
                lblWaitingDuration = (TextView) row.findViewById(R.id.order_waiting_duration);


                // The normal row height
                int listview_row_height = 75;

                // XLARGE screens use a taller row
                if (isXLargeScreen)
                    listview_row_height = 135;
                // MATCH_PARENT is used for the width to take the entire screen, ensuring a straight swipe
                row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, dp2px(listview_row_height)));

                // tag away the view holder, so it can be referenced to later
                row.setTag(this);

            }
        }
    }
    /**
     * The result is truncated to int; for example, 75 dp at density 1.5 gives 112 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, TaxiYesApplication.getContext().getResources().getDisplayMetrics());
    }

    // This generates alert dialog
    private void showAlertDialog(String strMsg) {
        // A no-op once detached, for example when a response arrives after the user has left.
        if (getActivity() == null) {return;}

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(AlertDialogFragment.newInstance(strMsg), null);
        // State-loss commit, because this runs from network callbacks.
        ft.commitAllowingStateLoss();
    }


    /**
     This retrieves the customer's order history from a URL
     */
    private void getOrderHistory() {
        // Need internet connection!

        if(NetworkStateUtility.isNetworkAvailable(getActivity())) {
            showProgress();
            Request request = new Request.Builder()
                    .url(Utils.getHostUrl("history/") + passenger.ID)
                    .build();

            // OkHttp calls back on its own thread. List and adapter changes are posted through
            // runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                // On error function
                @Override
                public void onFailure(final Request request, final IOException e) {
                    e.printStackTrace();
                    hideProgress();
                    showAlertDialog("Request failed: " + e.getMessage());
                }

                // On response function
                @Override
                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    // Progress is hidden first, so every path dismisses it.
                    hideProgress();

                    // A detached fragment is handled like a failed response. The unread body is
                    // closed.
                    if (!response.isSuccessful() || getActivity() == null) {
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                        throw new IOException("Unexpected code " + response);
                    } else {
                        final String responseBody = response.body().string();


                        Log.i("orderStatus", "history answered");
                        final GetOrderHistoryObject getOrderHistoryObject = gson.fromJson(responseBody, GetOrderHistoryObject.class);
                        // Only Status "OK" with at least one trip changes the list. Other statuses
                        // and empty trip lists leave the empty view showing, with no alert.
                        if (getOrderHistoryObject.Status.equals("OK")) {
                            if (getOrderHistoryObject.Trips.size() > 0) {
                                // This updates the UI and the list it shows, so it runs on the main thread
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unpack the historical data
                                        for (Order orderHistoryObject : getOrderHistoryObject.Trips) {
                                            listHistoryOrder.add(orderHistoryObject);
                                        }
                                        customAdapter.notifyDataSetChanged();
                                        // Opens the first row's swipe menu, opens it again after 1
                                        // s, closes it 1 s later, then cancels the timer.
                                        final Timer tm = new Timer();
                                        list_view.smoothOpenMenu(0);
                                        tm.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                list_view.smoothOpenMenu(0);
                                                tm.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        list_view.smoothCloseMenu();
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
                }
            });
        } else {
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
        }


    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnReOrderPressedListener {
        /**
         * Passes the chosen trip's start and end addresses to the host.
         */
        public void onReOrderPressed(Order.AddressObject pickup_address, Order.AddressObject dest_address);
    }

}
