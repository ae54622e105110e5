package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorroria.couplete.R;

/**
 * Number preference stored as an int (e.g. settings_menses_period) and picked in a NumberPicker
 * between android:min and android:max; the change listener gets the new value as an Integer. The
 * value is shown in the preference_value view.
 */
public class NumberPickerPreference extends DialogPreference implements PreferenceValueInterface {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private TextView textView;
	private NumberPicker numberPicker;
	private int minValue;
	private int maxValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        minValue = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        maxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.preference_item);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.preference_value);
        updateValue();
    }

    @Override
	public void updateValue() {
		// Reads the persisted int on every call, so the shown value follows one stored elsewhere
		// (AppCache writes the server's period under the same key).
		if(textView != null) {
			textView.setText( String.valueOf(getPersistedInt(0)) );
			textView.setTextColor( getContext().getResources().getColor(isEnabled() ? R.color.theme : R.color.gray_text) );
		}
	}

    @Override
	protected View onCreateDialogView() {
    	numberPicker = new NumberPicker(getContext());
    	numberPicker.setMinValue(minValue);
    	numberPicker.setMaxValue(maxValue);
    	numberPicker.setWrapSelectorWheel(false);
    	// A stored value outside the range (0 before the server has sent one) opens at the nearest end.
    	numberPicker.setValue(getPersistedInt(minValue));
	    return numberPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// Clearing focus takes in a number still being typed.
			numberPicker.clearFocus();
			int value = numberPicker.getValue();
			if(callChangeListener(value)) {
				persistInt(value);
				updateValue();
			}
		}
	}

}
