package com.dorroria.couplete.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker for the schedule screen. The callers open it on the full hour and take the picked
 * hour and minute as they come, so it adds nothing to the platform dialog.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
