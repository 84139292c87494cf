/*
 * Shows a message with yes and no buttons. Yes hands the stored caller tag to the hosting
 * activity, which must implement OnYesPressedListener (the cast fails otherwise), so one activity
 * can tell several such dialogs apart.
 */
package com.gallerex.taxiyes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragmentYesNo extends DialogFragment {

    private static final String MESSAGE = "message";
    private static final String CALLER = "caller";

    public interface OnYesPressedListener {
        void onYesPressed(String caller);
    }

    /**
     * Message and caller go into the arguments Bundle so that onCreateDialog can still read both
     * after the fragment is recreated.
     */
    public static AlertDialogFragmentYesNo newInstance(String message, String caller) {
        AlertDialogFragmentYesNo fragment = new AlertDialogFragmentYesNo();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(CALLER, caller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no button has a null listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnYesPressedListener) getActivity()).onYesPressed(getArguments().getString(CALLER));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
