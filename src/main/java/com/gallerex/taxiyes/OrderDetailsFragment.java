package com.gallerex.taxiyes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OrderDetailsFragment.OnOrderPressedListener} interface
 * to handle interaction events.
 * Use the {@link OrderDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class OrderDetailsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PICKUP_ADDRESS = "pickup_address";
    private static final String ARG_DEST_ADDRESS = "dest_address";

    /**
     * Set in onAttach and cleared in onDetach. The click handlers below call it without a null
     * check.
     */
    private OnOrderPressedListener mListener;

    /**
     * Empty defaults keep the equals("") check working when the fragment was built without
     * arguments.
     */
    private String pickup_address = "", dest_address = "";
    private Button choose_button, order_button, close_button;
    private ImageButton remove_dest_address;
    private TextView order_time_text;
    private String order_time = "";
    private Button search_pickup_address, search_dest_address;
    private EditText note_edit_text;
    private TextView txtNoteSymbols;
    /**
     * Stays null for an immediate order. It is set only when a picked time passes the 30-minute
     * check.
     */
    private Date pre_order_date = null;

    public OrderDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with the activity's name if the host doesn't implement the listener.
            mListener = (OnOrderPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOrderPressedListener");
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
     * @param pickup_address address of pick up.
     * @param dest_address address of destination.
     * @return A new instance of fragment OrderDetailsFragment.
     */
    public static OrderDetailsFragment newInstance(String pickup_address, String dest_address) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICKUP_ADDRESS, pickup_address);
        args.putString(ARG_DEST_ADDRESS, dest_address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both addresses keep their empty defaults.
        if (getArguments() != null) {
            pickup_address = getArguments().getString(ARG_PICKUP_ADDRESS);
            dest_address = getArguments().getString(ARG_DEST_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);

        // Kept local and final so the picker listener below can capture it. It shadows the field
        // of the same name.
        final TextView order_time_text = (TextView) view.findViewById(R.id.order_time_text);

        note_edit_text = (EditText) view.findViewById(R.id.note_edit_text);

        // Show the countdown to indicate the maximum characters for the taxi driver note
        txtNoteSymbols = (TextView) view.findViewById(R.id.note_symbols);
        // 120 is the note's character budget, the same number the watcher subtracts from.
        txtNoteSymbols.setText(getResources().getString(R.string.note_symbols) + " 120");


        // To listen for every realtime character being entered
        note_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows 120 minus the current length; for example, 35 characters typed shows 85.
                txtNoteSymbols.setText(getResources().getString(R.string.note_symbols) + " " + (120 - note_edit_text.getText().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });



        // Display the search results from the order_details_from.
        search_pickup_address = (Button) view.findViewById(R.id.search_pickup_address);
        search_pickup_address.setText(pickup_address);
        // The argument string tells the two search buttons apart. Both replace this container's
        // content and push "SearchAddressFragment" onto the back stack, so Back returns here.
        search_pickup_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load the search address fragment
                Fragment search_address_fragment = SearchAddressFragment.newInstance("order_details_from");
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right);
                ft.replace(R.id.order_details_fragment_container, search_address_fragment, "SearchAddressFragment").addToBackStack("SearchAddressFragment").commit();
            }
        });

        // Display the search results from the order_details_to.
        search_dest_address = (Button) view.findViewById(R.id.search_dest_address);
        // Only a non-empty destination replaces the button's default text.
        if (!dest_address.equals(""))
        {
            search_dest_address.setText(dest_address);
        }
        search_dest_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load the search address fragment
                Fragment search_address_fragment = SearchAddressFragment.newInstance("order_details_to");
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right);
                ft.replace(R.id.order_details_fragment_container, search_address_fragment, "SearchAddressFragment").addToBackStack("SearchAddressFragment").commit();
            }
        });

        // Handle the onclick event for the remove button next to the destination address.
        remove_dest_address = (ImageButton) view.findViewById(R.id.remove_dest_address);
        remove_dest_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change the text for search_dest_address to Not Specified
                search_dest_address.setText(getResources().getString(R.string.not_specified));
                // Clearing the stored value keeps it in step with the "not specified" label.
                dest_address = "";
                // Remove the destination point and marker on the map
                mListener.onDestAddressRemoved();
            }
        });


        choose_button = (Button) view.findViewById(R.id.choose_button);
        // Handle the on click event for the choose button
        choose_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle the date and time for order a taxi for later
                SlideDateTimeListener listener = new SlideDateTimeListener() {

                    @Override
                    public void onDateTimeSet(Date date) {
                        // Only accept a pre-order time more than 30 minutes ahead
                        Date current = new Date();
                        // The difference is truncated to whole seconds before the comparison.
                        long diff_in_ms = date.getTime() - current.getTime();
                        // Requires strictly more than 1800 s. A pick exactly 30:00.5 ahead counts
                        // as 1800 s and is ignored, with no message. Any earlier pre-order time is
                        // then kept.
                        if (TimeUnit.MILLISECONDS.toSeconds(diff_in_ms) > 30*60) {
                            pre_order_date = date;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            order_time = sdf.format(date);
                            order_time_text.setText(order_time);
                        }
                    }

                    @Override
                    public void onDateTimeCancel() {

                    }
                };
                Calendar calendar = new GregorianCalendar();
                // Read before the calendar is moved forward, because add() mutates it in place.
                Date current_date = calendar.getTime();

                // Limits the picker to the window from now to 14 days ahead.
                calendar.add(Calendar.DATE, 14);
                Date max_date = calendar.getTime();


                // The child fragment manager ties the picker dialog to this fragment's lifecycle.
                new SlideDateTimePicker.Builder(getChildFragmentManager())
                        .setListener(listener)
                        .setInitialDate(current_date) // set the current date and time
                        .setMinDate(current_date)
                        .setMaxDate(max_date)
                        .setIs24HourTime(true) // use 24 hours time
                        .build().show();
            }
        });

        /*
         * Handle onclick event button. This does 2 operations:
         *       1. Go back to the 1st page fragment
         *       2. Once user click the close button, all the main activities need to be
         *       cleaned up. This includes the text for ordering a car, go back to the current
         *       location, reset back the map pointer
         */
        close_button = (Button) view.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details fragment should be closed
                mListener.onClosePressed();

                FragmentManager fm = getFragmentManager();

                // Going back on the fragment history.
                fm.popBackStackImmediate();
            }
        });



        // Handle the funcationality when the user presses the Order Button
        order_button = (Button) view.findViewById(R.id.order_button);
        order_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String driver_note = note_edit_text.getText().toString();
                // A null pre_order_date means ordering now rather than later.
                mListener.onOrderPressed(driver_note, pre_order_date);

                FragmentManager fm = getFragmentManager();
                // Going back on the fragment history.
                fm.popBackStackImmediate();
            }
        });
        return view;
    }


    public void setPickupAddress(String pickup_location)
    {
        // Must be called after onCreateView, because the address buttons are assigned only there.
        pickup_address = pickup_location;
        search_pickup_address.setText(pickup_location);
    }

    public void setDestinationAddress(String destination_location)
    {
        dest_address = destination_location;
        search_dest_address.setText(destination_location);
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
    public interface OnOrderPressedListener {
        /**
         * date is null for an immediate order, otherwise a time more than 30 minutes ahead.
         */
        public void onOrderPressed(String driver_note, Date date);
        public void onClosePressed();
        public void onDestAddressRemoved();
    }

}
