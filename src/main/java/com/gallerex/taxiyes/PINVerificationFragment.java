/*
 * Lets a registering passenger enter a PIN and posts it, with the passenger's id, to the server's
 * pin endpoint. A tap on the verify button trims the input and shows a dialog if it is empty.
 * Otherwise it checks connectivity, shows a non-cancelable progress dialog and queues the request
 * on OkHttp. The answer arrives on an OkHttp thread, where the progress dialog is dismissed and
 * the JSON is parsed. The result is then acted on through the activity's UI thread: status OK
 * replaces this screen with the profile form in the registration container, and any other status
 * shows the wrong-PIN message.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

public class PINVerificationFragment extends Fragment {

    /**
     * The client only speaks HTTP/1.1.
     */
    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    private final Gson gson = new Gson();

    /**
     * A single dialog instance is reused for every request. It is shown and dismissed with state
     * loss allowed because the answer may arrive after the activity has saved its state.
     */
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

    /**
     * Shown only while the fragment has an activity and a manager. Not cancelable, so the user
     * cannot dismiss it while the request runs.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_verification, container, false);

        final EditText pin_edit_text = (EditText) view.findViewById(R.id.pin_edit_text);
        Button verify_button = (Button) view.findViewById(R.id.verify_button);

        verify_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a PIN made only of spaces counts as empty and gets the fill-blanks
                // alert.
                String pin = pin_edit_text.getText().toString().trim();

                if (pin.isEmpty()) {
                    showAlertDialog(getResources().getString(R.string.fill_blanks));
                } else {
                    verifyPIN(pin);
                }
            }
        });

        return view;
    }

    /**
     * Offline gives the connection alert and sends nothing. Online, the progress dialog stays up
     * until the answer or failure callback dismisses it.
     */
    private void verifyPIN(String pin) {
        if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
            showProgress();

            // Form-encoded body with the id read from the Passenger singleton and the typed PIN.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("id", Passenger.getInstance().ID)
                    .add("pin", pin)
                    .build();

            Request request = new Request.Builder()
                    .url(Utils.getHostUrl("pin"))
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    hideProgress();
                    showAlertDialog("Request failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    // Dismissed before any check, so both a good and a bad answer end the progress
                    // state.
                    hideProgress();
                    if (!response.isSuccessful()) {
                        // An unsuccessful body is closed unread, releasing the connection before
                        // the alert.
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                        return;
                    }

                    String responseBody = response.body().string();
                    Log.i("Verify PIN", responseBody);

                    final ResponseStatusObject verifyPINObject = gson.fromJson(responseBody, ResponseStatusObject.class);

                    final Activity act = getActivity();
                    // The fragment may have been detached while the request was in flight; its
                    // answer is then dropped.
                    if (act == null || !isAdded()) {return;}

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the runnable runs later on the UI thread, when
                            // the fragment may already be gone.
                            if (getActivity() == null || !isAdded()) {return;}

                            if ("OK".equals(verifyPINObject.Status)) {
                                // The profile form is opened with the registration caller, which
                                // is the next step after a correct PIN.
                                Fragment profile_fragment = ProfileFragment.newInstance("registration_activity");

                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                // Slide animations for forward and back navigation. The back-stack
                                // entry lets back return to this PIN screen.
                                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                ft.replace(R.id.registration_fragment_container, profile_fragment, "ProfileFragment").addToBackStack("ProfileFragment").commitAllowingStateLoss();
                            } else {
                                showAlertDialog(getResources().getString(R.string.wrong_pin));
                            }
                        }
                    });
                }
            });
        } else {
            // No network: only the offline alert is shown.
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
        }
    }

    /**
     * Does nothing without a fragment manager. The commit allows state loss because answers can
     * arrive after the activity saved its state.
     */
    private void showAlertDialog(String message) {
        if (getFragmentManager() == null) {return;}

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }
}
