/*
 * Shows a loading popup whose caption can be changed through setMessage while it is visible.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class LoadingDialog extends Dialog{
	private TextView text;
	public LoadingDialog(Context context) {
		super(context, R.style.Loading_Dialog);
		setContentView(R.layout.popup_loading);
		
		text = (TextView) findViewById(R.id.popup_loading_text);
	}
	
	/**
	 * Replaces the text of the layout's popup_loading_text view.
	 */
	public void setMessage(CharSequence msg) {
		text.setText(msg);
	}
}
