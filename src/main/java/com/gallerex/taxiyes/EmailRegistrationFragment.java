/*
 * Registers a passenger in one of two ways: by typing a name and email, or by signing in with
 * Facebook and reading the name and email from the Graph API. Both paths fill the shared fields
 * strEmail, strFullName, strFBPhoto and isFbRegistration, then call createUser. createUser posts
 * them as a form, copies the returned data into the Passenger singleton and saves it. login_type
 * then decides whether the next screen is PIN verification or the profile. The Facebook result
 * only arrives if onActivityResult forwards it to the callback manager registered in onCreate.
 */
package com.gallerex.taxiyes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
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
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class EmailRegistrationFragment extends Fragment
{
    /**
     * Created in onCreate and fed by onActivityResult; the login callback never fires without
     * both.
     */
    private CallbackManager fbCalbackManager;
    private String strDevice = "android";
    /**
     * The client is limited to HTTP/1.1 for every call this fragment makes.
     */
    private final OkHttpClient client = new OkHttpClient().setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    private final Gson gson = new Gson();
    private String strEmail = "";
    private String strFullName = "";
    private String strFBPhoto = "";
    /**
     * Sent to the server as the text "true" or "false" in the fbregistration form field.
     */
    private Boolean isFbRegistration = false;

    private static final String LOGIN_TYPE_MANUAL = "manual";
    private static final String LOGIN_TYPE_FB_LOGIN = "fb_login";

    /**
     * Read only after a successful server reply, to choose between PIN verification (manual) and
     * the profile screen (fb_login).
     */
    private String login_type = LOGIN_TYPE_MANUAL;

    /**
     * A single dialog instance is reused across requests; showProgress and hideProgress show and
     * dismiss this same object.
     */
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

    /**
     * Skips showing while the fragment is detached; the dialog is non-cancelable so the user
     * cannot dismiss it while a request is in flight.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the callback manager and LoginManager are used below.
        FacebookSdk.sdkInitialize(TaxiYesApplication.getContext());
        fbCalbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(fbCalbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        final AccessToken accessToken = loginResult.getAccessToken();

                        // The profile may be null right after login; the name and photo are then
                        // taken only from the Graph response below.
                        Profile profile = Profile.getCurrentProfile();

                        if(profile != null){
                            strFullName = profile.getName();
                            Log.i("FBLogin", "FB user ID: " + profile.getId());
                            Log.i("FBLogin", "FB user name received");
                            // The photo URL is built from the Facebook user id and is overwritten
                            // from the Graph response when that succeeds.
                            strFBPhoto = "https://graph.facebook.com/" + profile.getId() + "/picture?type=large";
                        }

                        if (loginResult.getRecentlyGrantedPermissions().contains("email")) {
                        }
                        else if (loginResult.getRecentlyGrantedPermissions().contains("public_profile")) {
                        }

                        // onSuccess returns before this request completes, so registration happens
                        // only inside onCompleted.
                        final GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        Log.i("FBLogin", "FB user data received");

                                        // An error is only logged; if object is null, each
                                        // getString below throws and is caught by its own handler.
                                        if (response.getError() != null)
                                            Log.i("FBLogin", "Failed to get user data from Facebook");

                                        String userId = "";

                                        try{
                                            // userId stays empty if the id cannot be read; it is
                                            // used only for the fallback email.
                                            userId = object.getString("id");
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }

                                        try {
                                            strEmail = object.getString("email");
                                        } catch (Exception e) {
                                            strEmail = "dummy" + userId + "@dummytaxiyes.com";
                                            e.printStackTrace();
                                        }

                                        // createUser runs only when both name and id are read; if
                                        // either is missing, registration stops here with just a
                                        // log line.
                                        try{
                                            strFullName = object.getString("name");
                                            isFbRegistration = true;
                                            strFBPhoto = "https://graph.facebook.com/" + object.getString("id") + "/picture?type=large";
                                            Log.i("FBLogin", "FB user details read");
                                            createUser();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                            Log.i("FBLogin", "Error getting FB user details");
                                        }
                                    }
                                });

                        //send request
                        Bundle parameters = new Bundle();
                        // Only the name and email fields are requested.
                        parameters.putString("fields", "name,email");
                        request.setParameters(parameters);
                        request.executeAsync();

                        Log.i("FBLogin", "Logged in");
                    }

                    @Override
                    public void onCancel() {
                        Log.i("FBLogin", "Logged out");
                    }

                    @Override
                    public void onError(FacebookException e) {

                        // On an authorization error with a session still present, the session is
                        // cleared and login is started again.
                        if (e instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                loginFB();
                            }
                        }
                        Log.i("FBLogin", e.getLocalizedMessage().toString());
                    }
                });

    }

    private void loginFB() {

        // Set before login starts, so the reply to createUser routes to the profile screen.
        login_type = LOGIN_TYPE_FB_LOGIN;

        // The login result comes back through onActivityResult, which forwards it to
        // fbCalbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_registration, container, false);

        ImageButton back_button = (ImageButton) view.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // Pops this fragment's back stack entry immediately rather than on the next frame.
                fm.popBackStackImmediate();
            }
        });

        final EditText full_name_edit_text = (EditText)view.findViewById(R.id.full_name_text);
        final EditText email_edit_text = (EditText)view.findViewById(R.id.email_edit_text);

        final Button register = (Button) view.findViewById(R.id.register_button);
        final Button register_with_fb = (Button) view.findViewById(R.id.register_with_fb);

        Button terms_conditions_button = (Button)view.findViewById(R.id.terms_conditions_btn);
        terms_conditions_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment webview_fragment = WebViewFragment.newInstance("https://cab-service.example/apis/terms");

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
                // Uses a plain commit, which runs from a click while the fragment is active.
                ft.replace(R.id.terms_conditions_container, webview_fragment, "WebViewFragment").addToBackStack("WebViewFragment").commit();

            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the Facebook state so values from an earlier Facebook attempt are not
                // sent with a typed registration.
                login_type = LOGIN_TYPE_MANUAL;
                isFbRegistration = false;
                strFBPhoto = "";
                strEmail = email_edit_text.getText().toString();
                strFullName = full_name_edit_text.getText().toString();

                // Blank fields are checked before the email format, so an empty form shows the
                // fill-in message rather than the invalid-email one.
                if(strEmail.isEmpty() || strFullName.isEmpty()){
                    showAlertDialog(getResources().getString(R.string.fill_blanks));
                }
                else if(!isValidEmail(strEmail)){
                    showAlertDialog(getResources().getString(R.string.invalid_email));
                }
                else
                {
                    createUser();
                }
            }
        });

        register_with_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFB();
            }
        });

        SwitchCompat switchButton = (SwitchCompat) view.findViewById(R.id.accept_terms_switch);
        // Both register buttons follow the switch on every change: enabled while it is on,
        // disabled when it is off.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    register.setEnabled(true);
                    register_with_fb.setEnabled(true);
                } else {
                    register.setEnabled(false);
                    register_with_fb.setEnabled(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login callback registered in onCreate would never
        // receive the result.
        fbCalbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isValidEmail(String email) {
        boolean valid = false;
        try {
            valid = email
                    .matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,10}$");
        } catch (PatternSyntaxException e) {
            valid = false;
        } finally {
            return valid;
        }


    }

    /**
     * Expects strEmail, strFullName, strFBPhoto, isFbRegistration and login_type to be set by the
     * caller; if the network is down, it only shows an offline alert.
     */
    public void createUser()
    {
        if(NetworkStateUtility.isNetworkAvailable(getActivity()))
        {
            showProgress();

            // Mobile fields are always sent empty, and photo is empty for a typed registration.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("email", strEmail)
                    .add("fullname", strFullName)
                    .add("mobile", "")
                    .add("mobilecode", "")
                    .add("mobilecountry", "")
                    .add("fbregistration", Boolean.toString(isFbRegistration))
                    .add("device", strDevice)
                    .add("appversion", TaxiYesApplication.getAppVersion())
                    .add("lang", TaxiYesApplication.getInstance().appLocale)
                    .add("photo", strFBPhoto)
                    .build();

            // Posted to the URL that Utils.getHostUrl returns for an empty argument.
            Request request = new Request.Builder()
                    .url(Utils.getHostUrl(""))
                    .post(requestBody)
                    .build();

            // enqueue runs the call asynchronously; the callbacks below finish the flow, so
            // createUser returns before any reply arrives.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    // The progress dialog is hidden before the error message is shown.
                    hideProgress();
                    showAlertDialog("Request failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException, JsonSyntaxException {
                    // Hidden before the status is checked, so the dialog closes on every response,
                    // successful or not.
                    hideProgress();
                    if (response.isSuccessful()) {

                        // The body can be read only once; it is then parsed into
                        // ResponseStatusObject.
                        String responseBody = response.body().string();
                        Log.i("Create User", "passenger answered");

                        ResponseStatusObject createUserObject = gson.fromJson(responseBody, ResponseStatusObject.class);

                        // Only the exact status "OK" counts as success; any other value shows an
                        // alert with the returned status.
                        if(createUserObject.Status.equals("OK"))
                        {
                            // Server data is copied into the Passenger singleton and saved before
                            // navigation, so the data persists even if the fragment has detached.
                            Passenger passenger = Passenger.getInstance();
                            passenger.Email = createUserObject.Data.Email;
                            passenger.FullName = createUserObject.Data.FullName;
                            passenger.Location = createUserObject.Data.Location;
                            passenger.ID = createUserObject.Data.ID;
                            passenger.Mobile = createUserObject.Data.Mobile;
                            passenger.Photo = createUserObject.Data.Photo;
                            passenger.save();

                            if(login_type.equals(LOGIN_TYPE_MANUAL)){
                                // The reply can arrive after the fragment has detached; navigation
                                // is then skipped.
                                if (getFragmentManager() == null) {return;}
                                PINVerificationFragment pinVerificationFragment = new PINVerificationFragment();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                ft.replace(R.id.registration_fragment_container, pinVerificationFragment, "PINVerificationFragment").addToBackStack("PINVerificationFragment").commitAllowingStateLoss();
                            }
                            else if (login_type.equals(LOGIN_TYPE_FB_LOGIN)){
                                // If the server returns a null or empty photo, the Facebook photo
                                // URL is stored and the passenger is saved a second time.
                                if(createUserObject.Data.Photo == null || (createUserObject.Data.Photo != null && createUserObject.Data.Photo.isEmpty()))
                                {
                                    passenger.Photo = strFBPhoto;
                                    passenger.save();
                                }

                                if (getFragmentManager() == null) {return;}
                                Fragment profile_fragment = ProfileFragment.newInstance("registration_activity");

                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                ft.replace(R.id.registration_fragment_container, profile_fragment, "ProfileFragment").addToBackStack("ProfileFragment").commitAllowingStateLoss();
                            }

                        }else{
                            showAlertDialog("Request failed. Status returned: "+ createUserObject.Status );
                        }

                    } else {
                        // On a non-success code, the body is closed unread so the connection is
                        // released.
                        response.body().close();
                        showAlertDialog("Request failed: " + response.message() + " (" + response.code() + ")");
                    }
                }
            });
        }
        else{
            AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
        }
    }

    /**
     * Uses this fragment's manager and silently drops the message if the fragment is no longer
     * attached.
     */
    private void showAlertDialog(String message) {
        if (getFragmentManager() == null) {return;}

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }
}
