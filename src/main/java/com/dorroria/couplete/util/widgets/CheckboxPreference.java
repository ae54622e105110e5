/*
 * Check box preference drawn with the shared preference_item layout, whose check box gets a custom
 * button drawable and is kept in step with the stored checked state. onBindView captures the row's
 * check box, and both binding and setChecked push isChecked() into it through updateValue.
 */
package com.dorroria.couplete.util.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.dorroria.couplete.R;

public class CheckboxPreference extends CheckBoxPreference implements PreferenceValueInterface {

	private CheckBox checkBox;
	
	public CheckboxPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_item);
	}
	
    public CheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_item);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_item);
    }
    
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
    	checkBox.setButtonDrawable(R.drawable.selector_checkbox_wish);
    	updateValue();
    }
    
    @Override
    public void setChecked(boolean checked) {
    	super.setChecked(checked);
    	updateValue();
    }

	@Override
	public void updateValue() {
		// Before the row is first bound there is no check box yet, so setChecked only stores the
		// value and the next onBindView shows it.
		if(checkBox != null) {
			checkBox.setChecked(isChecked());
		}
	}

}
