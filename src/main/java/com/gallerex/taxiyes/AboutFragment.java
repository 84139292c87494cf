/*
 * Shows a list of about-page titles and opens the matching link in a WebViewFragment nested inside
 * this fragment when a row is tapped. Titles and links come from two parallel string-array
 * resources loaded in onCreate. The adapter and the click listener both index them by list
 * position, so entry i of one array must match entry i of the other.
 */
package com.gallerex.taxiyes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    private String[] strArrAboutItems;
    private String[] strArrAboutLinks;
    /**
     * Read once when the fragment object is constructed, so a later locale change does not affect
     * links opened by this instance.
     */
    private String lang = TaxiYesApplication.getInstance().appLocale ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strArrAboutItems = getResources().getStringArray(R.array.about_items);
        strArrAboutLinks = getResources().getStringArray(R.array.about_links);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ListView viewList = (ListView) view.findViewById(R.id.about_listview);

        viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // For position 2 with lang "en", this yields strArrAboutLinks[2] + "?lang=en".
                String url = strArrAboutLinks[position] + "?lang=" + lang;

                Fragment webview_fragment = WebViewFragment.newInstance(url);

                // The child fragment manager keeps the web view and its back stack entry inside
                // this fragment's own container.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
                // commitAllowingStateLoss lets the transaction run even after the activity has
                // saved its state, at the cost of it not being restored.
                ft.replace(R.id.about_fragment_container, webview_fragment, "WebViewFragment").addToBackStack("WebViewFragment").commitAllowingStateLoss();

            }
        });

        CustomAdapter customAdapter = new CustomAdapter();

        viewList.setAdapter(customAdapter);

        return view;
    }

    private class CustomAdapter extends ArrayAdapter {

        private CustomAdapter() {
            // Backs the adapter with the title array, so the list has one row per title.
            super(getActivity(), R.layout.about_list_item, strArrAboutItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated for each position and filled from the same title array the
            // adapter holds.
            View row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about_list_item, parent, false);
            TextView lblAboutItem = (TextView)row.findViewById(R.id.about_item);

            lblAboutItem.setText(strArrAboutItems[position]);

            return row;
        }
    }
}
