/*
 * Text entry preference that shows its current text, or a grey hint, in the value slot of the
 * shared preference_item layout. The hint comes from the CustomPreference styleable or from
 * setHint. setText and onBindView both refresh the display through updateValue, and
 * setShowHintForce makes the hint win even over stored text.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class EditTextValuePreference extends EditTextPreference implements PreferenceValueInterface {

	private TextView textView;
	private String hint;
	private boolean forceShowHint = false;

    public EditTextValuePreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_item);
    }

    public EditTextValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        setLayoutResource(R.layout.preference_item);
    }

    public EditTextValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
        setLayoutResource(R.layout.preference_item);
    }

    protected void initAttributes(AttributeSet attrs) {
    	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomPreference);
    	hint = a.getString(R.styleable.CustomPreference_hint);
    	// Only the constructors that take attributes reach this, so the context-only constructor
    	// leaves the dialog's edit text multi-line.
    	getEditText().setSingleLine(true);
    	a.recycle();
    }
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        textView = (TextView) view.findViewById(R.id.preference_value);
        updateValue();
    }
    
    @Override
    public void setText(String text) {
    	super.setText(text);
    	updateValue();
    }
    
    public void setHint(String hint) {
    	// Takes effect on the next updateValue, which setText or a rebind triggers.
    	this.hint = hint;
    }

    @Override
	public void updateValue() {
		if(textView != null) {
			String text = getText();
			// Example: with forceShowHint false and text "Ann", the theme-coloured text shows;
			// with empty text and a null hint, nothing is changed.
			if(forceShowHint || text == null || text.isEmpty()) {
				if(hint != null) {
					textView.setText(hint);
					textView.setTextColor( getContext().getResources().getColor(R.color.gray_text) );
				}
			} else {
				textView.setText( getText() );
				textView.setTextColor( getContext().getResources().getColor(isEnabled() ? R.color.theme : R.color.gray_text) );
			}
		}
	}
    
    public void setShowHintForce(boolean b) {
    	forceShowHint = b;
    }

}
