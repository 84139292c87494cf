/*
 * Each edit of the search field stores the trimmed text as the wanted query and sends an
 * autocomplete request for it, or clears the list when the field is empty. Answers arrive on
 * OkHttp threads and reach the list on the UI thread only if the text they were asked for still
 * matches the latest query, so a slow earlier answer cannot replace newer results. Tapping a row
 * requests that place's details, and the isSelecting flag ignores further taps while that runs. On
 * success the host activity receives the description, the location and the caller, and this screen
 * pops itself off the back stack.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.AutoCompleteObject;
import com.gallerex.taxiyes.Models.PlaceDetailsObject;
import com.gallerex.taxiyes.Models.PlaceGeometry;
import com.gallerex.taxiyes.Models.PlaceObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches an address with Places autocomplete and hands the chosen place to the host activity,
 * which must implement {@link SearchAddressFragment.OnAddressSelectedListener}
 */
public class SearchAddressFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the caller and onCreate reads it back.
     */
    private static final String CALLER = "caller";

    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    private final Gson gson = new Gson();

    /**
     * Stays empty when the fragment has no arguments; it is passed back unchanged to the listener.
     */
    private String caller = "";
    private String currentText = "";            // the text whose results are wanted, older answers are ignored
    private boolean isSelecting = false;        // a row has been chosen and its details are being read
    /**
     * Kept in the same order as the adapter's strings, so a clicked row's position indexes its
     * place here.
     */
    private final List<PlaceObject> places = new ArrayList<PlaceObject>();
    private ArrayAdapter<String> adapter;
    private TextView no_results_text;

    public interface OnAddressSelectedListener {
        public void onAddressSelected(String address, PlaceGeometry.PlaceLocation location, String caller);
    }

    /**
     * @param caller who is calling this fragment, passed back with the chosen address
     * @return A new instance of this fragment.
     */
    public static SearchAddressFragment newInstance(String caller) {
        SearchAddressFragment fragment = new SearchAddressFragment();
        Bundle args = new Bundle();
        args.putString(CALLER, caller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read from the arguments, which are restored with the fragment, so the caller
            // survives recreation.
            caller = getArguments().getString(CALLER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_address, container, false);

        ImageButton back_button = (ImageButton) view.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without choosing: the listener is not called.
                getFragmentManager().popBackStack();
            }
        });

        no_results_text = (TextView) view.findViewById(R.id.no_results_text);

        // Starts empty; only showResults fills or clears it.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.search_result_item, new ArrayList<String>());
        ListView search_results_list = (ListView) view.findViewById(R.id.search_results_list);
        search_results_list.setAdapter(adapter);
        search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check drops a position that is no longer in the list after a refill.
                // isSelecting drops taps while a details request is running.
                if (!isSelecting && position < places.size()) {
                    getPlaceDetails(places.get(position));
                }
            }
        });

        EditText search_edit_text = (EditText) view.findViewById(R.id.search_edit_text);
        search_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // currentText is updated before any request, so older answers can be recognised as
                // stale. For example, typing "Ba" and then "Bak" sends two requests; if the "Ba"
                // answer arrives last, "Ba" no longer equals "Bak" and that answer is discarded.
                currentText = s.toString().trim();
                if (currentText.isEmpty()) {
                    // An empty field clears the list and hides the no-results text without sending
                    // a request.
                    showResults(null);
                } else {
                    searchAddress(currentText);
                }
            }
        });

        return view;
    }

    private void searchAddress(final String text) {
        if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
            String url;
            try {
                // The text is URL-encoded as UTF-8 and the app locale goes in as the language. An
                // encoding failure, caught as IOException, ends the search with nothing shown.
                url = Utils.getPlacesHost() + "maps/api/place/autocomplete/json?input=" + URLEncoder.encode(text, "UTF-8")
                        + "&language=" + Utils.getAppLocale();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            Request request = new Request.Builder().url(url).build();

            // Failures are only logged; the list keeps whatever it showed before.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    if (!response.isSuccessful()) {
                        // Closed unread, and only the HTTP message and code are reported.
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                        return;
                    }

                    // Parsed on the network thread; only the display step is posted to the UI
                    // thread.
                    final AutoCompleteObject autoCompleteObject = gson.fromJson(response.body().string(), AutoCompleteObject.class);

                    final Activity act = getActivity();
                    if (act == null || !isAdded()) {return;}

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown only if the fragment is still attached and the text this
                            // answer was asked for is still the current text.
                            if (getActivity() != null && isAdded() && text.equals(currentText)) {
                                showResults(autoCompleteObject);
                            }
                        }
                    });
                }
            });
        } else {
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
        }
    }

    /**
     * Fills the list with the predictions; null (no search) or any status other than OK empties it
     */
    private void showResults(AutoCompleteObject autoCompleteObject) {
        // places and the adapter are cleared and refilled together, so row positions stay aligned
        // with place objects.
        places.clear();
        adapter.clear();

        // Rows are added only for status OK with a non-null predictions list. A null object,
        // meaning an empty field, leaves the list empty.
        if (autoCompleteObject != null && "OK".equals(autoCompleteObject.status) && autoCompleteObject.predictions != null) {
            for (PlaceObject place : autoCompleteObject.predictions) {
                places.add(place);
                adapter.add(place.description);
            }
        }
        adapter.notifyDataSetChanged();

        // The no-results text appears only for ZERO_RESULTS. An empty field or any other status
        // hides it, over an empty list.
        boolean zeroResults = autoCompleteObject != null && "ZERO_RESULTS".equals(autoCompleteObject.status);
        no_results_text.setVisibility(zeroResults ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the location for a chosen prediction by its place_id. Only a result carrying
     * geometry and a location is handed to the host.
     */
    private void getPlaceDetails(final PlaceObject place) {
        if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
            // Set before the request, so further row taps are ignored until an answer or failure
            // clears it.
            isSelecting = true;

            Request request = new Request.Builder()
                    .url(Utils.getPlacesHost() + "maps/api/place/details/json?placeid=" + place.place_id)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    // Cleared so the user can tap a row again.
                    isSelecting = false;
                }

                @Override
                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        isSelecting = false;
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                        return;
                    }

                    String responseBody = response.body().string();
                    Log.i("PlaceDetails", responseBody);

                    PlaceDetailsObject placeDetailsObject = gson.fromJson(responseBody, PlaceDetailsObject.class);

                    // An answer without a location counts as a failure, and the alert reports the
                    // status the server returned.
                    if (placeDetailsObject.result == null || placeDetailsObject.result.geometry == null
                            || placeDetailsObject.result.geometry.location == null) {
                        isSelecting = false;
                        showAlertDialog("Request failed. Status returned: " + placeDetailsObject.status);
                        return;
                    }

                    final PlaceGeometry.PlaceLocation location = placeDetailsObject.result.geometry.location;

                    final Activity act = getActivity();
                    if (act == null || !isAdded()) {return;}

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the UI thread. The host activity is cast to the
                            // listener, so a host that does not implement it throws
                            // ClassCastException.
                            if (getActivity() == null || !isAdded()) {return;}

                            ((OnAddressSelectedListener) getActivity()).onAddressSelected(place.description, location, caller);
                            // After the hand-over this screen removes itself, returning to the
                            // screen that opened it.
                            getFragmentManager().popBackStack();
                        }
                    });
                }
            });
        } else {
            // No network: the offline alert is shown, and isSelecting is left unset so taps still
            // work.
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
        }
    }

    /**
     * The dialog goes into the child fragment manager, so it belongs to this fragment. Nothing is
     * shown once the fragment is detached.
     */
    private void showAlertDialog(String message) {
        if (getActivity() == null || !isAdded()) {return;}

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }
}
