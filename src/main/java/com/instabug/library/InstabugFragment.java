/*
 * Fragment that forwards its create, resume and pause lifecycle steps to an
 * InstabugFragmentDelegate. The delegate is created in onCreate, so it exists before onResume and
 * onPause use it.
 */
package com.instabug.library;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InstabugFragment extends Fragment {

    private InstabugFragmentDelegate mDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, so it exists before any later lifecycle callback.
        mDelegate = new InstabugFragmentDelegate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The delegate runs before the framework's own resume handling.
        mDelegate.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The delegate runs before the framework's own pause handling.
        mDelegate.onPause();
        super.onPause();
    }
}
