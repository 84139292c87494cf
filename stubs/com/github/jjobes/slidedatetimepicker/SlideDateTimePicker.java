// A stand-in for jjobes' SlideDateTimePicker library, so that the app's code runs here; not the real library.
// A plain dialog with a DatePicker and a TimePicker (no sliding tabs), built in code.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    public static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    private boolean is24HourTime;

    public SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Unlike the library, which throws NullPointerException from show when no listener was set,
     * this stub shows the dialog with a null listener and skips the callbacks.
     */
    public void show() {
        Fragment previous = fragmentManager.findFragmentByTag(TAG);
        if (previous != null)
            fragmentManager.beginTransaction().remove(previous).commit();

        PickerDialogFragment dialog = new PickerDialogFragment();
        dialog.listener = listener;
        dialog.initialDate = initialDate;
        dialog.minDate = minDate;
        dialog.maxDate = maxDate;
        dialog.is24HourTime = is24HourTime;
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {

        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            picker.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /** The dialog; its settings are set in fields after creation (they are not kept across re-creation). */
    public static class PickerDialogFragment extends DialogFragment {

        SlideDateTimeListener listener;
        Date initialDate;
        Date minDate;
        Date maxDate;
        boolean is24HourTime;

        private DatePicker datePicker;
        private TimePicker timePicker;

        public PickerDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            if (initialDate != null)
                calendar.setTime(initialDate);

            datePicker = new DatePicker(getActivity());
            if (minDate != null)
                datePicker.setMinDate(minDate.getTime());
            if (maxDate != null)
                datePicker.setMaxDate(maxDate.getTime());
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(is24HourTime);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            return new AlertDialog.Builder(getActivity())
                    .setView(scrollView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.onDateTimeSet(getChosenDate());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.onDateTimeCancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (listener != null)
                listener.onDateTimeCancel();
        }

        private Date getChosenDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            return calendar.getTime();
        }
    }
}
