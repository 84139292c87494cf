/*
 * Shows a message dialog by adding an AlertDialogFragment through the activity's support fragment
 * manager, committing even after state is saved.
 */
package com.gallerex.taxiyes;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class AlertDialogUtility {
    public static void showAlertDialog(Context context, String message) {
        // The context must be a FragmentActivity, or this cast throws.
        FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.add(AlertDialogFragment.newInstance(message), null);
        ft.commitAllowingStateLoss();
    }
}
