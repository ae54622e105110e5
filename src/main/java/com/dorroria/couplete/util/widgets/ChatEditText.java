/*
 * Edit text that reports a Back key press to a registered listener before the input method handles
 * it, so the owner can react while the soft keyboard is still showing.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ChatEditText extends EditText {

	private IOnBackButtonListener listener;
	
	public ChatEditText(Context context) {
		super(context);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnBackPressedListener(IOnBackButtonListener l) {
		this.listener = l;
	}


	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				listener.OnEditTextBackButton();
				break;
			}
		}
		// Returning false leaves the Back event unconsumed, so normal handling such as closing the
		// keyboard still runs; the listener's boolean result is ignored.
		return false;
	}
	
	public interface IOnBackButtonListener
	{
		boolean OnEditTextBackButton();
	}
	
}
