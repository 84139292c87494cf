/*
 * Lets a passenger view and edit their profile (name, email, phone country and number, city and
 * photo) and saves it to the backend. onCreateView fills the form from the shared Passenger
 * singleton. It makes the country spinner rebuild the city spinner, and it wires the photo, rotate
 * and save buttons. A picked photo is decoded to a 400x400 square and written to app storage; on
 * save it is uploaded first, and the returned URL then goes into the profile update request. On
 * success the singleton is overwritten and saved, and the caller argument decides whether the
 * drawer is refreshed or the app moves on to MainActivity.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallerex.taxiyes.Models.Passenger;
import com.gallerex.taxiyes.Models.ResponseStatusObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Must be hosted by an activity implementing OnProfilePhotoChangedListener, and is created through
 * newInstance so that the caller argument is set.
 */
public class ProfileFragment extends Fragment {

	private View view;
	private CircleImageView profile_image_view;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; updateUser checks it for null
	 * because the network reply can arrive after the fragment is detached.
	 */
	OnProfilePhotoChangedListener mListener;
	private Context context;
	private EditText full_name_edit_text, email_edit_text, mobile_edit_text;
	private Spinner country_spinner, city_spinner;
	private TextView country_code_text;

	/**
	 * Snapshot of the form taken when save is tapped, since updateUser sends these values rather
	 * than reading the live text fields; caller holds the newInstance argument that picks what
	 * happens after a successful update.
	 */
	private String email, full_name, mobile, caller;
	private String device = "android";

	private Passenger passenger;
	private String passenger_ID;
	/**
	 * Entry 0 is treated by the country listener as no country chosen, so the spinner position
	 * equals the index into this list.
	 */
	private ArrayList<CountryModel> country_spinner_data = new ArrayList<CountryModel>();					// a list object to store country names, codes, flags
	/**
	 * city_list holds display names and city_list_iso the matching codes at the same index;
	 * resetCitySpinner replaces both together, and the city listener reads the code at the
	 * selected position.
	 */
	private ArrayList<String> city_list;
	private ArrayList<String> city_list_iso;
	private final OkHttpClient client = new OkHttpClient();
	private final Gson gson = new Gson();

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String CALLER = "caller";

	/**
	 * Request code passed by loadImageFromGallery and checked again in onActivityResult.
	 */
	private static int RESULT_LOAD_IMG = 1;

	/**
	 * Most recent PNG written by saveBitmapToFile; it is deleted before the next one is written,
	 * so only one copy stays in app storage.
	 */
	private File profile_photo_file;
	/**
	 * mobileCode is "+" plus the dialing code and mobileCountry the ISO code, both set or both
	 * cleared by the country listener. photo_url starts as the stored photo and is replaced by the
	 * upload reply. photo_name gets a time prefix on each save, and uploadPhoto reads the file of
	 * that name.
	 */
	private String mobileCode = "", mobileCountry = "", photo_url = "", photo_name = "taxiyes_profile_photo.png";
	/**
	 * City code from the city spinner; it stays empty while position 0 is chosen, which blocks
	 * saving.
	 */
	private String city = "";

	final int REQUIRED_SIZE = 400;	// resized version must be square shaped

	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

	private ArrayAdapter<String> cityAdapter;

	/**
	 * selectedImage becomes non-null once a gallery photo is decoded, and that alone makes save
	 * upload the photo before updating the profile.
	 */
	private Bitmap selectedImage = null, photo_from_url = null;

	public interface OnProfilePhotoChangedListener {
		public void onProfilePhotoChanged();
	}

	private ImageView cover_photo_view;

	/**
	 * Shown after a photo is picked and hidden again after a successful upload.
	 */
	private ImageButton btnRotateImage = null;

	public ProfileFragment() {
		// Required empty public constructor
	}

	/**
	 * One dialog instance is reused by both requests; uploadPhoto hides it in its callback before
	 * updateUser shows it again.
	 */
	private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

	/**
	 * Does nothing when the fragment has no activity or fragment manager, since the network
	 * callbacks can call this after the screen is gone.
	 */
	private void showProgress() {
		if (getActivity() != null && getFragmentManager() != null) {
			progressDialogFragment.setCancelable(false);
			progressDialogFragment.showAllowingStateLoss(getFragmentManager(), "progress_dialog");
		}
	}

	private void hideProgress() {
		if (getActivity() != null) {
			if (progressDialogFragment != null)
				progressDialogFragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Fails at once with a ClassCastException naming the activity when the host does not implement
	 * OnProfilePhotoChangedListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnProfilePhotoChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnProfilePhotoChangedListener");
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
	 * @param caller who is calling this fragment
	 * @return A new instance of this fragment.
	 */
	public static ProfileFragment newInstance(String caller) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(CALLER, caller);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * caller stays null when the fragment was created without newInstance arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			caller = getArguments().getString(CALLER);
		}
	}

	/**
	 * Order matters here: the country list must be loaded before its adapter is set, and the city
	 * adapter must exist before resetCitySpinner runs for a stored mobile number. The listeners
	 * are attached only after the stored values have been applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_profile, container, false);
		context = getActivity();

		full_name_edit_text = (EditText) view.findViewById(R.id.full_name_edit_text);
		email_edit_text =  (EditText) view.findViewById(R.id.email_edit_text);
		mobile_edit_text = (EditText) view.findViewById(R.id.mobile_edit_text);
		country_code_text = (TextView) view.findViewById(R.id.country_code);
		profile_image_view = (CircleImageView) view.findViewById(R.id.profile_photo);
		cover_photo_view = (ImageView) view.findViewById(R.id.cover_photo);

		loadSpinnerData();														// populate spinner data object

		country_spinner = (Spinner) view.findViewById(R.id.country_spinner);
		CountrySpinnerAdapter custom_adapter = new CountrySpinnerAdapter();
		country_spinner.setAdapter(custom_adapter);

		city_spinner = (Spinner) view.findViewById(R.id.city_spinner);
		cityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lang_spinner_item_settings, new ArrayList<String>());
		cityAdapter.setDropDownViewResource(R.layout.language_spinner_dropdown_item);
		city_spinner.setAdapter(cityAdapter);

		// The form starts from the process-wide passenger singleton, whose fields are overwritten
		// only after a successful update.
		passenger = Passenger.getInstance();

		passenger_ID = passenger.ID;

		if (passenger.Photo != null) {
			photo_url = passenger.Photo;
		}
		if (!passenger.FullName.isEmpty()) {
			full_name_edit_text.setText(passenger.FullName);
		}
		if (!passenger.Email.isEmpty()) {
			// fb connected users carry a generated email on the @dummytaxiyes.com domain
			if (passenger.Email.contains("@dummytaxiyes.com")) {
				// Such an address is not put in the field, so the user must type a real email
				// before save gets past the empty-field check.
				showAlertDialog(getResources().getString(R.string.fb_info_fail));
			} else {
				email_edit_text.setText(passenger.Email);
			}

		}
		// Looks for the country entry whose ISO code matches the stored one, selects it, and fills
		// the city list with the stored city preselected; with no match the spinner stays at
		// position 0.
		if (passenger.Mobile != null && !passenger.Mobile.Number.isEmpty()) {
			mobile_edit_text.setText(passenger.Mobile.Number);
			for (CountryModel tempObj : country_spinner_data) {
				if (tempObj.getISOCode().equals(passenger.Mobile.CountryAbbr)) {
					country_spinner.setSelection(country_spinner_data.indexOf(tempObj));

					// also set cities for country code
					resetCitySpinner(passenger.Mobile.CountryAbbr, passenger.Location.City);
					break;
				}
			}
		}
		// Both views load the same remote photo, the cover one blurred with radius 10; when
		// offline nothing is loaded and the layout defaults stay.
		if (passenger.Photo != null && !passenger.Photo.isEmpty()) {
			if (NetworkStateUtility.isNetworkAvailable(getActivity())) {
				Picasso.with(TaxiYesApplication.getContext())
						.load(passenger.Photo)
						.transform(new BlurTransformation(TaxiYesApplication.getContext(), 10))
						.into(cover_photo_view);

				Picasso.with(TaxiYesApplication.getContext())
						.load(passenger.Photo)
						.into(profile_image_view);
			}
		}

		// Position 0 clears the code and the country, which later makes save show the fill-blanks
		// alert; another position with code "44" gives mobileCode "+44" and that entry's ISO code
		// as mobileCountry. The city spinner is then rebuilt, and the stored city is preselected
		// only if it is in the new list; the city field itself changes only through the city
		// listener.
		country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {
					mobileCode = "";
					mobileCountry = "";
					country_code_text.setText(mobileCode);
                } else {
					mobileCode = "+" + country_spinner_data.get(position).getCode();
					mobileCountry = country_spinner_data.get(position).getISOCode();
					country_code_text.setText(mobileCode);
				}

				// reset cities everytime country change
				// do not set city value here, it is reset every time
				resetCitySpinner(mobileCountry, passenger.Location.City);
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 counts as no city; other positions take the code at the same index in
				// city_list_iso, so both city arrays must line up.
				if (position == 0) {
					city = "";
				} else {
					city = city_list_iso.get(position);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		ImageButton edit_profile_picture = (ImageButton) view.findViewById(R.id.edit_profile_picture);

		edit_profile_picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadImageFromGallery();
			}
		});

		btnRotateImage = (ImageButton) view.findViewById(R.id.rotate_btn);
		btnRotateImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works only on a photo picked in this session; a photo loaded from the stored URL
				// is not held as a bitmap here and cannot be rotated.
				if(selectedImage != null){
					selectedImage = Utils.rotateBitmap(selectedImage);
					saveBitmapToFile(selectedImage);					// keep the file to upload in sync with the rotated image
					profile_image_view.setImageBitmap(selectedImage);
					// The blur is applied to a copy, so selectedImage is not itself passed to the
					// transformation; it stays in the profile view and is kept for upload.
					BlurTransformation blTr = new BlurTransformation(TaxiYesApplication.getContext(), 10);
					cover_photo_view.setImageBitmap(blTr.transform(selectedImage.copy(selectedImage.getConfig(), true)));
				}
			}
		});
		Button save = (Button) view.findViewById(R.id.save_button);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Values are copied into fields here because updateUser may run later, after the
				// upload reply, and builds its request from them.
				email = email_edit_text.getText().toString();
				full_name = full_name_edit_text.getText().toString();
				mobile = mobile_edit_text.getText().toString();

				// All five values must be non-empty. A non-empty mobileCountry also means
				// mobileCode holds "+" and a dialing code, since the country listener sets both
				// together.
				if (!email.isEmpty() && !full_name.isEmpty() && !mobile.isEmpty() && !mobileCountry.isEmpty() && !city.isEmpty()) {

					// Email is checked first, then the full number; for example "+44" +
					// "7123456789" gives "+447123456789", 12 digits, which passes.
					if (!isValidEmail(email)) {
						showAlertDialog(getResources().getString(R.string.invalid_email));
					} else if (!isValidPhoneNumber(mobileCode + mobile)) {
						showAlertDialog(getResources().getString(R.string.invalid_mobile));
					} else {
						try {
							// The token request is sent without waiting for its reply and runs
							// alongside the upload or update.
							if (caller.equals("registration_activity")) {
								sendRegistrationIdToBackend();							// send this device's registration id to backend
							}
							// if cover photo has been picked from device library
							if (selectedImage != null) {
								// updateUser is then called from the upload callback, so the
								// profile is sent with the new photo URL.
								uploadPhoto();											// upload photo to server before updating user profile
							} else {
								// cover photo has been set from http url
								if (photo_from_url != null) {
									saveBitmapToFile(photo_from_url);					// save cover photo to a file for future use
								}
								// Without a new photo, the update sends photo_url as loaded from
								// the passenger, keeping the existing photo.
								updateUser();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				} else {
					showAlertDialog(getResources().getString(R.string.fill_blanks));
				}

			}
		});

		return view;
	}

	/**
	 * A dedicated reusable function to show alert dialogs
	 * @param message a message to be displayed in alert dialog
     */
	private void showAlertDialog(String message) {

		// The alert is added to the child fragment manager so it belongs to this fragment;
		// commitAllowingStateLoss lets calls from late network callbacks go through even after
		// state has been saved.
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(AlertDialogFragment.newInstance(message), null);
		ft.commitAllowingStateLoss();

	}

	/**
	 * Rebuilds the city spinner for an ISO country code and can preselect a city code. Only GBR,
	 * AZE and UZB have city arrays; any other code, including the empty one, leaves both lists
	 * empty.
	 */
	private void resetCitySpinner(String country, String city_code) {

		String[] city_select_arr = new String[0];
		String[] city_iso_arr = new String[0];

		cityAdapter.clear();							// remove all earlier items so we can add new ones for this country

		switch (country) {

			case "":
			default:
				break;
			case "GBR":
				city_select_arr = getResources().getStringArray(R.array.city_select_gbr);
				city_iso_arr = getResources().getStringArray(R.array.city_iso_select_gbr);
				break;
			case "AZE":
				city_select_arr = getResources().getStringArray(R.array.city_select_aze);
				city_iso_arr = getResources().getStringArray(R.array.city_iso_select_aze);
				break;
			case "UZB":
				city_select_arr = getResources().getStringArray(R.array.city_select_uzb);
				city_iso_arr = getResources().getStringArray(R.array.city_iso_select_uzb);
				break;

		}

		city_list = new ArrayList<String>(Arrays.asList(city_select_arr));
		city_list_iso = new ArrayList<String>(Arrays.asList(city_iso_arr));				// to be used for city_code

		// A new adapter over city_list is set each time, so the spinner drops back to position 0
		// before any preselection.
		cityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lang_spinner_item_settings, city_list);
		city_spinner.setAdapter(cityAdapter);

		Log.i("POSI", city_code + " " + city_list_iso.indexOf(city_code));

		// A city is selected only for an index above 0, because a missing code gives -1 and index
		// 0 is the no-city entry. For example, a code at index 2 of city_list_iso selects the name
		// at index 2 of city_list.
		if (!city_code.isEmpty()) {
			if (city_list_iso.indexOf(city_code) > 0) {
				city_spinner.setSelection(city_list_iso.indexOf(city_code));
			}
		}

	}


	/**
	 * Send device Google Cloud Messaging registration key to backend when a user signsup
	 *
	 * @throws IOException
	 */

	private void sendRegistrationIdToBackend() throws IOException {

		// Sends the stored push token for this passenger as a form PUT. An empty token is sent
		// when none was stored under PROPERTY_REG_ID, and a failed call is only logged.
		if (NetworkStateUtility.isNetworkAvailable(getActivity())) {

			String taxiyes_cuid = getActivity().getSharedPreferences("gcm_details", Activity.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");

			RequestBody requestBody = new FormEncodingBuilder()
					.add("id", passenger_ID)
					.add("type", "android")
					.add("token", taxiyes_cuid)
					.add("group", "passengers")
					.build();
			Request request = new Request.Builder()
					.url(Utils.getHostUrl("app/tokens"))
					.put(requestBody)
					.build();

			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// OkHttp runs this callback off the main thread; a non-success code shows an
					// alert and then throws, which ends the callback.
					if (!response.isSuccessful()) {

						showAlertDialog("Request failed: " + response.message() + " ("
								+ response.code() + ")");

						throw new IOException("Unexpected code " + response);
					}
					String responseBody = response.body().string();
					Log.i("SendGCMRegId", responseBody);
				}
			});

		} else {
			AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
		}

	}

	/**
	 * Register user photo on taxiyes server
	 *
	 * @throws IOException
	 */

	private void uploadPhoto() throws IOException {

		// protecting agains context null
		final Activity act = getActivity();
		// The method does nothing when the fragment is detached, since the progress dialog and the
		// alerts need an activity.
		if (act == null || !isAdded()) {return;}

		if (NetworkStateUtility.isNetworkAvailable(getActivity())) {

			showProgress();

			// Sends the file last written by saveBitmapToFile, found through the current
			// photo_name, as a multipart field named file.
			RequestBody requestBody = new MultipartBuilder()
					.type(MultipartBuilder.FORM)
					.addFormDataPart("file", "profile_photo.png",
							RequestBody.create(MEDIA_TYPE_PNG, new File(context.getFilesDir(), photo_name)))
					.build();

			Request request = new Request.Builder()
					.url(Utils.getHost() + "apisInter/upload/photo")
					.post(requestBody)
					.build();

			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
					hideProgress();
				}

				@Override
				public void onResponse(Response response) throws IOException, JsonSyntaxException {
					hideProgress();

					// protecting agains context null
					Activity act = getActivity();
					// The reply can arrive after the user has left the screen; in that case
					// nothing more runs, including the profile update.
					if (act == null || !isAdded()) {return;}


					if (response.code() == 200) {

						String responseBody = response.body().string();

						Log.i("Upload Photo", responseBody);

						ResponseStatusObject photoUploadObject = gson.fromJson(responseBody, ResponseStatusObject.class);

						// Only an OK status continues: the returned URL replaces photo_url, and
						// updateUser is chained from here while still on the network thread.
						if (photoUploadObject.Status.equals("OK")) {

							photo_url = photoUploadObject.Photo;

							updateUser();

							// The view change goes through runOnUiThread because this callback is
							// not on the main thread; the rotate button is hidden because the
							// upload is done.
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnRotateImage.setVisibility(View.GONE);
								} });
						} else {
							showAlertDialog("Request failed. Status returned: " + photoUploadObject.Status);
						}
					} else {
						showAlertDialog("Request failed: " + response.message() + " ("
								+ response.code() + ")");

						throw new IOException("Unexpected code " + response);
					}
					
				}
			});

		} else {
			AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
		}
	}

	/**
	 * Update passenger information
	 *
	 * @throws IOException
	 */

	private void updateUser() throws IOException {

		// Sends the snapshot taken on save as a PUT to the passenger's own URL, along with device,
		// app version and language. The photo field holds either the uploaded URL or the one
		// loaded with the passenger.
		if (NetworkStateUtility.isNetworkAvailable(getActivity())) {

			showProgress();

			String version = TaxiYesApplication.getAppVersion();

			RequestBody requestBody = new FormEncodingBuilder()
					.add("email", email)
					.add("fullname", full_name)
					.add("mobile", mobile)
					.add("mobilecode", mobileCode)
					.add("mobilecountry", mobileCountry)
					.add("city", city)
					.add("photo", photo_url)
					.add("device", device)
					.add("appversion", version)
					.add("lang", Utils.getAppLocale())
					.build();

			Request request = new Request.Builder()
					.url(Utils.getHostUrl(passenger_ID))
					.put(requestBody)
					.build();

			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
					hideProgress();
				}

				@Override
				public void onResponse(final Response response) throws IOException, JsonSyntaxException {
					hideProgress();
					if (response.code() == 200) {
						String responseBody = response.body().string();

						Log.i("Update User", "passenger answered");

						ResponseStatusObject responseStatusObject = gson.fromJson(responseBody, ResponseStatusObject.class);

						// On OK the singleton is overwritten from the reply, except Photo, which
						// takes the photo_url this fragment sent; any other status does nothing
						// more.
						if (responseStatusObject.Status.equals("OK")) {

							passenger.Email = responseStatusObject.Data.Email;
							passenger.FullName = responseStatusObject.Data.FullName;
							passenger.Location = responseStatusObject.Data.Location;
							passenger.ID = responseStatusObject.Data.ID;
							passenger.Mobile = responseStatusObject.Data.Mobile;
							passenger.Photo = photo_url;
							passenger.save();
							TaxiYesApplication.getInstance().saveState();						// save Passenger object in order to save app state next

							// caller decides the next step. From the drawer the profile screen
							// stays open and the drawer's name label and photo are refreshed. From
							// registration the user goes to MainActivity and this activity is
							// closed.
							if (caller.equals("navigation_drawer_activity")) {

								showAlertDialog(getResources().getString(R.string.profile_updated));
								// The host is cast to MainActivity here to reach its name label.
								final MainActivity act = (MainActivity) getActivity();
								if (act == null || !isAdded()) {return;}

								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										act.full_name_text.setText(passenger.FullName);
										if (mListener != null) {
											mListener.onProfilePhotoChanged();			// notify host activity to change profile photo
										}
									}
								});

							} else if (caller.equals("registration_activity")) {

								Intent intent = new Intent(context, MainActivity.class);
								startActivity(intent);
								getActivity().finish();

							}
						}
					} else if (response.code() == 404) {

						// A 404 means the server has no passenger with this ID.
						showAlertDialog(getResources().getString(R.string.passenger_not_found));

					} else {
						showAlertDialog("Request failed: " + response.message() + " ("
								+ response.code() + ")");

						throw new IOException("Unexpected code " + response);
					}
				}
			});
		} else {
			AlertDialogUtility.showAlertDialog(getActivity(), getResources().getString(R.string.internet_connection_offline));
		}
	}

	/**
	 * Checks the email against a lowercase email pattern
	 *
	 * @param email
	 * @return
	 */

	private boolean isValidEmail(String email) {
		boolean isValid = false;

		try {
			isValid = email.matches("^[a-z0-9._%+-]+@[a-z0-9-.]+\\.[a-z]{2,}$");
		} catch (PatternSyntaxException e) { }

		return isValid;
	}

	/**
	 * Accepts a '+' followed by 9 to 16 digits as phone number
	 *
	 * @param phone_number
	 * @return
     */

	private boolean isValidPhoneNumber(String phone_number) {
		// For example, "+447123456789" passes with 12 digits, while "+4471234" fails with 7, and
		// any space or dash fails.
		boolean isValid = false;

		try {
			Log.i("ToBeTested", "phone number");
			isValid = phone_number.matches("^\\+[0-9]{9,16}$");
		} catch (PatternSyntaxException e) { }

		return isValid;
	}

	/**
	 * Custom Adapter for country select spinner
	 *
	 */

	public class CountrySpinnerAdapter extends ArrayAdapter {

		/**
		 * Backed directly by country_spinner_data, so loadSpinnerData must already have filled the
		 * list when the adapter is created.
		 */
		public CountrySpinnerAdapter() {
			super(getActivity(), R.layout.country_spinner_item, country_spinner_data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call. The flag is found by drawable name: ISO code
			// "GBR" gives flag "gbr", which is looked up as drawable/gbr in this package.
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = layoutInflater.inflate(R.layout.country_spinner_item, parent, false);
			ImageView imageView = (ImageView) row.findViewById(R.id.flag);
			TextView textView = (TextView) row.findViewById(R.id.country_name);
			imageView.setImageResource(context.getResources().getIdentifier("drawable/" + country_spinner_data.get(position).getFlag(), null, context.getPackageName()));
			textView.setText(country_spinner_data.get(position).getName());
			return row;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			// Same binding as getView, but using the drop-down row layout.
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = layoutInflater.inflate(R.layout.country_spinner_dropdown_item, parent, false);
			ImageView imageView = (ImageView) row.findViewById(R.id.flag);
			TextView textView = (TextView) row.findViewById(R.id.country_name);
			imageView.setImageResource(context.getResources().getIdentifier("drawable/" + country_spinner_data.get(position).getFlag(), null, context.getPackageName()));
			textView.setText(country_spinner_data.get(position).getName());
			return row;
		}

	}


	/**
	 * Loads data from string arrays stored inside resource file to create countries spinner
	 *
	 */

	private void loadSpinnerData() {

		// The three arrays are read in parallel by index, so each must have at least as many
		// entries as the names array and list countries in the same order. The flag name is the
		// trimmed ISO code in lower case.
		Resources res = getResources();
		String[] country_names = res.getStringArray(R.array.country_names_array);
		String[] country_iso_codes = res.getStringArray(R.array.country_iso_codes_array);
		String[] country_codes = res.getStringArray(R.array.country_codes_array);

		for (int i = 0; i < country_names.length; i++) {

			String tempFlag = country_iso_codes[i].trim().toLowerCase();
			CountryModel tempModel = new CountryModel(country_names[i].trim(), country_iso_codes[i].trim(), country_codes[i].trim(), tempFlag);
			country_spinner_data.add(tempModel);
		}
	}

	/**
	 * This creates a custom data structure of type CountryModel which can be used to store data
	 *  against a particular country such as name, code, iso_code, flag.
	 *
	 */

	private class CountryModel {

		/**
		 * Holds one country: name for display, ISO code for matching and sending, dialing code for
		 * mobileCode, and the flag drawable name.
		 */
		private String name, iso_code, code, flag;

		public CountryModel(String c_name, String c_iso_code, String c_code, String c_flag) {
			name = c_name;
			iso_code = c_iso_code;
			code = c_code;
			flag = c_flag;
		}

		public String getName() {
			return name;
		}

		public String getISOCode() {
			return iso_code;
		}

		public String getCode() {
			return code;
		}

		public String getFlag() {
			return flag;
		}

	}

	/**
	 * Opens a chooser for any image content; the pick comes back to onActivityResult tagged with
	 * RESULT_LOAD_IMG.
	 */
	private void loadImageFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A valid pick is decoded, saved to a file and shown from that file in both views; an
		// exception is only logged, and the steps after it are skipped.
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && data != null) {

				Uri selectedImageURI = data.getData();
				selectedImage = decodeUri(selectedImageURI);
				saveBitmapToFile(selectedImage);

				Picasso.with(TaxiYesApplication.getContext())
						.load(profile_photo_file)
						.into(profile_image_view);
				Picasso.with(TaxiYesApplication.getContext())
						.load(profile_photo_file)
						.transform(new BlurTransformation(TaxiYesApplication.getContext(), 10))
						.into(cover_photo_view);
				btnRotateImage.setVisibility(View.VISIBLE);

			} else {

				// NO IMAGE PICKED (GO BACK BUTTON PRESSED)
				Log.i("PhotoFragment", "No image picket");
			}

		} catch (Exception e) {

			Log.e("PhotoFragment", "Something went wrong");
		}

	}

	/**
	 * Reads the image twice: first only its bounds, to choose a power-of-two sample size, then the
	 * sampled pixels. The result is cropped to a centered square and scaled to REQUIRED_SIZE on
	 * each side. For example, 4000x3000 gives sample size 4, a 1000x750 decode, a 750x750 crop
	 * starting at x=125, and then 400x400.
	 */
	private Bitmap decodeUri(Uri image) throws IOException {

		// reduce the bitmap resolution
		InputStream imageStream = context.getContentResolver().openInputStream(image);		// first create stream from uri, then send this to decoder
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(imageStream, null, options);				// this can be garbage collected, just needed option object
		imageStream.close();

		Log.i("width1", "" + options.outWidth);
		Log.i("height1", "" + options.outHeight);

		options.inSampleSize = calculateInSampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);

		// re-create it again since the original stream has been finished, and we do not know how to reset it
		imageStream = context.getContentResolver().openInputStream(image);
		options.inJustDecodeBounds = false;
		Bitmap srcBmp = BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();
		Bitmap dstBmp;

		int width = srcBmp.getWidth();
		int height = srcBmp.getHeight();

		Log.i("width2", "" + width);
		Log.i("height2", "" + height);

		// The crop side is the shorter edge, and the offset centres it on the longer edge; a
		// square source gives offset 0 and the whole image.
		if (width >= height) {

			dstBmp = Bitmap.createBitmap(
					srcBmp,
					srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
					0,
					srcBmp.getHeight(),
					srcBmp.getHeight()
			);

		} else {

			dstBmp = Bitmap.createBitmap(
					srcBmp,
					0,
					srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
					srcBmp.getWidth(),
					srcBmp.getWidth()
			);

		}

		Bitmap result_bitmap = Bitmap.createScaledBitmap(dstBmp, REQUIRED_SIZE, REQUIRED_SIZE, true);
		if (srcBmp != result_bitmap) srcBmp.recycle();		// unchanged sizes hand back the same bitmap
		if (dstBmp != result_bitmap) dstBmp.recycle();
		return result_bitmap;
	}

	/**
	 * Calculate whether bitmap requires resizing then set sample size accordingly i.e.
	 * if resizing needed, use inSampleSize = 2 which halves the bitmap dimensions.
	 *
	 * @param options is a Bitmap object of original scale
	 * @param reqWidth required width
	 * @param reqHeight required height
     * @return calculated inSampleSize
     */

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The size stays 1 when the image already fits. Otherwise it doubles while both halves
		// divided by it still exceed the target. For 4000x3000 against 400, halves 1500 and 2000
		// stay above 400 at 1 and 2, but at 4 the height gives 375, so 4 is returned. An 800x600
		// image gives 1, because half its height, 300, is already below 400.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested reqHeight and reqWidth.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		Log.i("inSampleSize", "" + inSampleSize);

		return inSampleSize;
	}

	/**
	 * Writes the bitmap as PNG into app storage and points profile_photo_file and photo_name at it
	 * for uploadPhoto to send. Write errors are only logged.
	 */
	private void saveBitmapToFile(Bitmap bitmap)  {

		// Unique file names per photo, the previous one is replaced
		if (profile_photo_file != null) profile_photo_file.delete();
		// Keeps the text after the first dash and prefixes the current time. The first call turns
		// "taxiyes_profile_photo.png" (no dash, so index 0) into, for example,
		// "5000-taxiyes_profile_photo.png"; later calls replace only the number.
		photo_name = new Date().getTime() + "-" + photo_name.substring(photo_name.indexOf('-') + 1);
		profile_photo_file = new File(context.getFilesDir(), photo_name);
		FileOutputStream out = null;

		try {

			out = new FileOutputStream(profile_photo_file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out); 				// write the bitmap to the file as PNG

			out.flush();

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			// Closing runs in finally, so the stream is released even when compressing fails.
			try {

				if (out != null) {
					out.close();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}

		}

	}
}
