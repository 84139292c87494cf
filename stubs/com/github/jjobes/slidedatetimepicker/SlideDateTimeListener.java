// A stand-in for jjobes' SlideDateTimePicker library class of this name, so that the app's code runs here;
// not the real library.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    /** Called when the picker is closed without a choice. */
    public void onDateTimeCancel() {
    }
}
