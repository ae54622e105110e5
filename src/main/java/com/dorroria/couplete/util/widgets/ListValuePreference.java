/*
 * List preference that writes the label of the chosen entry into the value slot of the shared
 * preference_item layout, coloured by whether the preference is enabled. onBindView captures the
 * text view, and both it and setValue refresh the label through updateValue.
 */
package com.dorroria.couplete.util.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class ListValuePreference extends ListPreference implements PreferenceValueInterface {
	
	private TextView textView;

	public ListValuePreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_item);
	}
	
	public ListValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_item);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ListValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayoutResource(R.layout.preference_item);
	}
	
    @Override
    protected  void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.preference_value);
        updateValue();
    }
    
    @Override
    public void setValue(String value) {
    	super.setValue(value);
    	updateValue();
    }

    @Override
	public void updateValue() {
		if(textView != null) {
			// getEntry maps the stored value to its display label; when no entry matches, the slot
			// is emptied rather than left showing the old label.
			textView.setText( getEntry() );
			textView.setTextColor(
				getContext().getResources().getColor(isEnabled() ? R.color.theme : R.color.gray_text)
			);
		}
	}

}
