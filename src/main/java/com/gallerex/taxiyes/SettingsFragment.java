/*
 * Shows the settings screen: a list of four on/off switches and a language spinner. onCreate pairs
 * the name and description string arrays into rows and seeds the four switch flags from the
 * "settings" preferences. CustomAdapter binds each row's switch to a flag by position. A toggle
 * writes the flag and its preference in one step, then reports the change to the host activity
 * through OnSwitchChangedListener. Turning a switch off also shows an alert dialog. Picking a
 * different language calls setLocale, which changes the resource locale, saves it in
 * "passenger_details" and restarts MainActivity.
 */
package com.gallerex.taxiyes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Both arrays are paired by index. The loop in onCreate runs over the name array's length, so
     * the description array must be at least as long.
     */
    private String[] setting_name_list;
    private String[] setting_desc_list;
    private ArrayList<SettingItem> settings_list = new ArrayList<>();
    /**
     * These four flags hold the live switch state. onCreate seeds them, the switch handlers update
     * them, and getView reads them, so a row that is rebuilt shows the latest value.
     */
    private boolean isGPSConnectionAlertOn;
    private boolean isNotificationSoundOn;
    private boolean isNotificationVibrationOn;
    private boolean isInternetConnectionAlertOn;

    private Spinner spinner;
    SharedPreferences pref_passenger_details;
    SharedPreferences pref_settings;
    private String currentLocale;


    private String mParam1;
    private String mParam2;
    private CustomAdapter customAdapter;
    /**
     * Set in onAttach and cleared in onDetach. The switch handlers call it with no null check, so
     * they rely on the fragment being attached.
     */
    private OnSwitchChangedListener mListener;

    public interface OnSwitchChangedListener {
        void onInternetConnectionAlertTurnedOn();
        void onInternetConnectionAlertTurnedOff();
        void onGPSConnectionAlertTurnedOn();
        void onGPSConnectionAlertTurnedOff();
        void onNotificationSoundTurnedOn();
        void onNotificationSoundTurnedOff();
        void onNotificationVibrationTurnedOn();
        void onNotificationVibrationTurnedOff();
    }
    public SettingsFragment() {
        // Required empty public constructor
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host activity does not implement the interface, the ClassCastException is
            // rethrown with a message that names the activity.
            mListener = (OnSwitchChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSwitchChangedListener");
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
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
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
        setting_name_list = getResources().getStringArray(R.array.setting_name_items);
        setting_desc_list = getResources().getStringArray(R.array.setting_description_items);
        // Each name/description pair becomes one SettingItem. The list order gives the row
        // positions 0–3 that getView maps to the four flags.
        for (int i = 0; i < setting_name_list.length; i++) {
            settings_list.add(new SettingItem(setting_name_list[i], setting_desc_list[i]));
        }
        // TaxiYesApplication reads and writes the same file and keys. Every default is true, so a
        // key that was never saved counts as on.
        pref_settings=getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        isNotificationSoundOn = pref_settings.getBoolean("notification_sound", true);
        isNotificationVibrationOn = pref_settings.getBoolean("notification_vibration", true);
        isInternetConnectionAlertOn = pref_settings.getBoolean("internet_connection_alert", true);
        isGPSConnectionAlertOn = pref_settings.getBoolean("GPS_connection_alert", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView list_view = (ListView) view.findViewById(R.id.settings_listview);
        customAdapter = new CustomAdapter();
        list_view.setAdapter(customAdapter);

        spinner = (Spinner) view.findViewById(R.id.lang_spinner_settings);


        // The order of this list fixes the spinner positions 0–3. It must match the setSelection
        // mapping below and the label checks in onItemSelected.
        List<String> list = new ArrayList<String>();
        list.add("English");
        list.add("Русский");
        list.add("O’zbekcha");
        list.add("Узбекча");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lang_spinner_item_settings, list);
        dataAdapter.setDropDownViewResource(R.layout.language_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        pref_passenger_details = getActivity().getSharedPreferences("passenger_details", Context.MODE_PRIVATE);
        // The value is "en" when nothing is saved. A code outside the four known ones leaves the
        // spinner's selection unchanged.
        currentLocale=pref_passenger_details.getString("language", "en");
        if(currentLocale.equals("en")) spinner.setSelection(0);
        else if(currentLocale.equals("ru")) spinner.setSelection(1);
        else if(currentLocale.equals("so")) spinner.setSelection(2);
        else if(currentLocale.equals("uz")) spinner.setSelection(3);

        // The listener is attached after the initial setSelection. The currentLocale checks inside
        // it stop a selection of the language already in use from calling setLocale and restarting
        // the activity.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();
                System.out.println(selectedItem);
                // For example, with currentLocale "ru", picking "English" calls setLocale("en").
                // Picking "Русский" again does nothing.
                if(selectedItem.equals("English")) if(!currentLocale.equals("en")) setLocale("en");
                if(selectedItem.equals("Русский")) if(!currentLocale.equals("ru")) setLocale("ru");
                if(selectedItem.equals("Узбекча")) if(!currentLocale.equals("uz")) setLocale("uz");
                if(selectedItem.equals("O’zbekcha")) if(!currentLocale.equals("so")) setLocale("so");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When the location fragment has a search active or an order accepted, the spinner is
        // disabled. A language change, which finishes and restarts the activity, then cannot
        // happen while either flag is set.
        MainActivity act=(MainActivity)getActivity();
        if(act!=null && act.myLocationFragment!=null && (act.myLocationFragment.isSearchActive || act.myLocationFragment.isOrderAccepted)) spinner.setEnabled(false);

        return view;
    }

    /**
     * Updates the shared Resources configuration to the new locale and records the code in
     * currentLocale and the application's appLocale. It then saves it under "language" and
     * replaces the host with a fresh MainActivity, so every screen is rebuilt with the new
     * strings. Calling overridePendingTransition(0, 0) around finish() and the NO_ANIMATION flag
     * keep the restart from animating.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        currentLocale=lang;
        TaxiYesApplication.getInstance().appLocale = lang;
        SharedPreferences.Editor editor_passenger = pref_passenger_details.edit();
        editor_passenger.putString("language", currentLocale);
        // commit() writes synchronously, so the value is stored before the activity is finished
        // and restarted.
        editor_passenger.commit();
        Intent refresh = new Intent(getActivity(), MainActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(refresh);
    }

    /**
     * Adds an AlertDialogFragment with no container or tag through the child fragment manager.
     * commitAllowingStateLoss lets it go ahead even after the fragment's state has been saved.
     */
    private void showAlertDialog(String msg){
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Create and show the dialog.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(AlertDialogFragment.newInstance(msg), null);
        ft.commitAllowingStateLoss();
    }

    private class CustomAdapter extends ArrayAdapter {

        private CustomAdapter() {
            // Backed directly by settings_list, so the row count is the number of name entries
            // loaded in onCreate.
            super(getActivity(), R.layout.settings_listview_item, settings_list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored. Each row therefore
            // gets its own freshly attached switch listener.
            View row = layoutInflater.inflate(R.layout.settings_listview_item, parent, false);

            TextView setting_name_view = (TextView) row.findViewById(R.id.setting_name);
            TextView setting_desc_view = (TextView) row.findViewById(R.id.setting_description);
            setting_name_view.setText(settings_list.get(position).name);
            setting_desc_view.setText(settings_list.get(position).description);

            SwitchCompat switch_button = (SwitchCompat) row.findViewById(R.id.setting_switch);
            // The mapping is 0 sound, 1 vibration, 2 internet alert, 3 GPS alert. A position above
            // 3 leaves the switch in its layout default.
            switch (position) {
                case 0:
                    // setChecked runs before the listener is attached, so binding a row does not
                    // fire the handler or rewrite preferences.
                    switch_button.setChecked(isNotificationSoundOn);
                    break;
                case 1:
                    switch_button.setChecked(isNotificationVibrationOn);
                    break;
                case 2:
                    switch_button.setChecked(isInternetConnectionAlertOn);
                    break;
                case 3:
                    switch_button.setChecked(isGPSConnectionAlertOn);
                    break;
            }
            switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each case assigns the field inside putBoolean, which updates memory and the
                    // preference in one expression before notifying the listener.
                    SharedPreferences.Editor editor = pref_settings.edit();
                    if(isChecked) {
                        switch (position) {
                            case 0:
                                editor.putBoolean("notification_sound", isNotificationSoundOn = true);
                                mListener.onNotificationSoundTurnedOn();
                                break;
                            case 1:
                                mListener.onNotificationVibrationTurnedOn();
                                editor.putBoolean("notification_vibration", isNotificationVibrationOn = true);
                                break;
                            case 2:
                                editor.putBoolean("internet_connection_alert", isInternetConnectionAlertOn = true);
                                mListener.onInternetConnectionAlertTurnedOn();
                                break;
                            case 3:
                                editor.putBoolean("GPS_connection_alert", isGPSConnectionAlertOn = true);
                                mListener.onGPSConnectionAlertTurnedOn();
                                break;
                        }
                    } else{
                        // The alert appears for every switch turned off, before the preference is
                        // saved.
                        showAlertDialog(getResources().getString(R.string.settings_off_alert));
                        switch (position) {
                            case 0:
                                editor.putBoolean("notification_sound", isNotificationSoundOn = false);
                                mListener.onNotificationSoundTurnedOff();
                                break;
                            case 1:
                                editor.putBoolean("notification_vibration", isNotificationVibrationOn = false);
                                mListener.onNotificationVibrationTurnedOff();
                                break;
                            case 2:
                                editor.putBoolean("internet_connection_alert", isInternetConnectionAlertOn = false);
                                mListener.onInternetConnectionAlertTurnedOff();
                                break;
                            case 3:
                                editor.putBoolean("GPS_connection_alert", isGPSConnectionAlertOn = false);
                                mListener.onGPSConnectionAlertTurnedOff();
                                break;
                        }
                    }
                    // One synchronous commit per toggle. For a position above 3, the commit has
                    // nothing to write.
                    editor.commit();

                }
            });

            return row;
        }
    }

    /**
     * A plain holder for the name and description shown in each settings row.
     */
    private class SettingItem {
        public String name;
        public String description;

        public SettingItem() {
        }

        public SettingItem(String name, String desc) {
            this.name = name;
            this.description = desc;
        }
    }
}
