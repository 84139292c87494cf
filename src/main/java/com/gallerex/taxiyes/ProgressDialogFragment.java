/*
 * Shows an indeterminate spinner dialog with the please_wait text. Both showing and dismissing are
 * deferred through a Handler on the main looper before they touch the FragmentManager.
 */
package com.gallerex.taxiyes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

    // the screens show and hide it from OkHttp's threads: both run in order on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        return dialog;
    }

    public void showAllowingStateLoss(final FragmentManager manager, final String tag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the show when its state is already saved, since show() commits a
                // transaction and commit() throws after onSaveInstanceState.
                if (manager.isDestroyed() || manager.isStateSaved()) return;
                // Runs any queued show first, so isAdded() sees an earlier show and the dialog is
                // not added twice.
                manager.executePendingTransactions();
                if (!isAdded()) show(manager, tag);
            }
        });
    }

    @Override
    public void dismissAllowingStateLoss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // getFragmentManager() is null when the fragment is not attached, so there is
                // nothing to dismiss.
                if (getFragmentManager() != null) ProgressDialogFragment.super.dismissAllowingStateLoss();
            }
        });
    }
}
