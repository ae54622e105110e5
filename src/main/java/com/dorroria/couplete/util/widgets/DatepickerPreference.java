/*
 * Dialog preference that lets the user pick a calendar date and stores it as a Joda DateTime
 * string. The persisted string is parsed into dateTime whenever the row is bound, and updateValue
 * shows it formatted, or shows a grey hint when unset. Opening the dialog seeds timeInDatePicker
 * from dateTime or from now. Picker changes and the button click keep it current, and only a
 * positive close copies it into dateTime, persists it and notifies the change listener.
 */
package com.dorroria.couplete.util.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dorroria.couplete.R;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;

public class DatepickerPreference extends DialogPreference implements DatePicker.OnDateChangedListener, PreferenceValueInterface {
	private TextView textView;
	private DatePicker datePicker;
	private DateTime dateTime;
	private DateTime timeInDatePicker;
	private String hint;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DatepickerPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_item);
    }

    public DatepickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        setLayoutResource(R.layout.preference_item);
    }

    public DatepickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
        setLayoutResource(R.layout.preference_item);
    }

    protected void initAttributes(AttributeSet attrs) {
    	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomPreference);
    	hint = a.getString(R.styleable.CustomPreference_hint);
    	a.recycle();
    }
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.preference_value);
        // Re-reads the persisted string on every bind so the shown value follows what is stored;
        // with nothing stored, dateTime keeps its current value.
        onSetInitialValue(true, null);
        updateValue();
    }

    @Override
	public void updateValue() {
		if(textView != null) {
			String value = dateTime != null ? dateTime.toString(Utils.getSemiLongDateTimeFormatter()) : null;
			if(value == null || value.isEmpty()) {
				// With no date and no hint, the text view keeps whatever it showed before.
				if(hint != null) {
					textView.setText(hint);
					textView.setTextColor( getContext().getResources().getColor(R.color.gray_text) );
				}
			} else {
				textView.setText( value );
				textView.setTextColor( getContext().getResources().getColor(isEnabled() ? R.color.theme : R.color.gray_text) );
			}
		}
	}
	
    @Override
	protected View onCreateDialogView() {
    	datePicker = new DatePicker(getContext());
    	timeInDatePicker = dateTime != null ? dateTime : DateTime.now();
    	datePicker.setCalendarViewShown(false);
		// DatePicker months are zero-based while Joda's are one-based, so March (3) is passed as
		// 2; onDateChanged adds the 1 back.
		datePicker.init(timeInDatePicker.getYear(), timeInDatePicker.getMonthOfYear() - 1, timeInDatePicker.getDayOfMonth(), this);
	    return datePicker;
	}

	@Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if(restorePersistedValue)
		{
			String datetime = this.getPersistedString(null);
			if(datetime != null) {
				dateTime = new DateTime(datetime);
			}
		}
    }

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		try {
			// Time of day is fixed at midnight; if construction throws, the previous
			// timeInDatePicker is kept.
			timeInDatePicker = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
		} catch (Exception ex) {}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult)
		{
			dateTime = timeInDatePicker;
			// Saved in DateTime's default ISO 8601 toString form, which the DateTime constructor
			// in onSetInitialValue parses back.
			this.persistString(dateTime.toString());
			updateValue();
			if(getOnPreferenceChangeListener() != null) {
				getOnPreferenceChangeListener().onPreferenceChange(this, dateTime.toString());
			}
		}
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	super.onClick(dialog, which);
    	// Clearing focus first lets the picker take in any value still being typed before its
    	// year, month and day are read back into timeInDatePicker.
    	datePicker.clearFocus();
    	onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
    }

}
