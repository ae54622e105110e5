/*
 * Shows a four-box PIN dialog that either registers a new lock password in shared preferences or
 * checks an entered PIN against the stored one. Each digit box moves focus to the next once it
 * holds text and clears itself when it gains focus, so typing one character per box walks through
 * all four. In unlock mode the check runs on its own whenever the fourth box changes, and again
 * from the button. In submit mode only the button stores the joined digits. Both modes read and
 * write the same preference key, so a PIN saved in submit mode is what unlock mode compares
 * against.
 */
package com.dorroria.couplete.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.R;

/**
 * The mode is fixed at construction, and all listeners are wired in the constructor, so the dialog
 * is ready once it is built.
 */
public class LockDialog extends Dialog {

	public static final int TYPE_LOCK_SUBMIT = 0;
	
	public static final int TYPE_LOCK_UNLOCK = 1;
	
	private Context ctx;
	private Dialog dialog;
	/**
	 * Mode flag read by the listeners. The constructor treats any value other than
	 * TYPE_LOCK_SUBMIT as unlock, but the fourth-box auto-check runs only for exactly
	 * TYPE_LOCK_UNLOCK.
	 */
	private int type;
	
	private TextView title;
	private EditText digit1;
	private EditText digit2;
	private EditText digit3;
	private EditText digit4;
	private Button submit;
	
	public LockDialog(Context ctx, int type) {
		super(ctx, R.style.SogmaumTheme_Dialog);
		this.ctx = ctx;
		this.dialog = this;
		
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_lock);
		
		this.type = type;
		
		this.title = (TextView) this.findViewById(R.id.settings_lock_title);
		this.digit1 = (EditText) this.findViewById(R.id.settings_lock_digit_1);
		this.digit2 = (EditText) this.findViewById(R.id.settings_lock_digit_2);
		this.digit3 = (EditText) this.findViewById(R.id.settings_lock_digit_3);
		this.digit4 = (EditText) this.findViewById(R.id.settings_lock_digit_4);
		this.submit = (Button) this.findViewById(R.id.settings_lock_submit);
		
		// Registering can be cancelled with the back key. Unlocking cannot, so the dialog stays up
		// until a matching PIN is entered or no PIN is stored.
		if( type == TYPE_LOCK_SUBMIT ) {
			setCancelable(true);
			this.title.setText(ctx.getText(R.string.settings_lock_new_password));
			this.submit.setText(ctx.getText(R.string.register));
		}
		else {
			setCancelable(false);
			this.title.setText(ctx.getText(R.string.settings_lock_please_enter_password));
			this.submit.setText(ctx.getText(R.string.settings_lock_unlock));
		}
		
		this.digit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Advancing only on non-empty text keeps the clears done by the focus listeners
				// and the failure path from moving focus forward.
				if( !s.toString().isEmpty() )
					digit2.requestFocus();
			}
		});
		this.digit1.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Clearing on focus makes a retyped or tapped box replace its digit instead of
				// appending a second one.
				if( hasFocus ) {
					digit1.setText("");
				}
			}
		});
		this.digit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if( !s.toString().isEmpty() )
					digit3.requestFocus();
			}
		});
		this.digit2.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					digit2.setText("");
				}
			}
		});
		this.digit3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if( !s.toString().isEmpty() )
					digit4.requestFocus();
			}
		});
		this.digit3.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					digit3.setText("");
				}
			}
		});
		this.digit4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String dg1 = digit1.getText().toString();
				String dg2 = digit2.getText().toString();
				String dg3 = digit3.getText().toString();
				String dg4 = digit4.getText().toString();
				// Returns early while any box is empty. This covers the moment digit4 is cleared
				// on focus and the resets done after a wrong PIN.
				if( dg1.isEmpty() || dg2.isEmpty() || dg3.isEmpty() || dg4.isEmpty() ) {
					return;
				}
				
				// Only for unlocking.
				if( type == TYPE_LOCK_UNLOCK ) {
					// Same preferences file and key that the submit button writes in register
					// mode.
					SharedPreferences pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);					
					String savedPass = pref.getString("setting_lock_password", null);
					
					// With no stored PIN there is nothing to check, so the dialog closes without
					// verifying the digits.
					if( savedPass == null ) {
						dismiss();
					}
					else {
						// The four boxes are joined in order, so typing 1, 2, 3 and 4 compares
						// "1234" against the stored string.
						if( savedPass.equals(dg1+dg2+dg3+dg4) ) {							
							InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(digit1.getWindowToken(), 0);
							dismiss();
						}
						else {
							// Each clear fires that box's watcher, but empty text neither advances
							// focus nor passes the check at 142. Focusing digit1 then clears it
							// again through its focus listener.
							digit1.setText("");
							digit2.setText("");
							digit3.setText("");
							digit4.setText("");
							digit1.requestFocus();
							Toast.makeText(ctx, ctx.getText(R.string.settings_lock_fail_message), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		this.digit4.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ) {
					digit4.setText("");
				}
			}
		});
		
		this.submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dg1 = digit1.getText().toString();
				String dg2 = digit2.getText().toString();
				String dg3 = digit3.getText().toString();
				String dg4 = digit4.getText().toString();
				// Unlike the automatic check, the button warns the user when a box is empty
				// instead of silently returning.
				if( dg1.isEmpty() || dg2.isEmpty() || dg3.isEmpty() || dg4.isEmpty() ) {
					Toast.makeText(ctx, ctx.getText(R.string.settings_lock_please_enter_password), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only for registering.
				if( type == TYPE_LOCK_SUBMIT ) {
					SharedPreferences pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);					
					// commit() writes synchronously, so the PIN is stored before the dialog is
					// dismissed below.
					pref.edit().putString("setting_lock_password", dg1+dg2+dg3+dg4).commit();
					
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(digit1.getWindowToken(), 0);
					// The confirmation toast shows the new PIN itself, built from the same four
					// digits that were just stored.
					Toast.makeText(ctx, ctx.getText(R.string.settings_lock_password_and)+" "+
							        dg1+dg2+dg3+dg4+" "+ctx.getText(R.string.settings_lock_password_set), Toast.LENGTH_LONG).show();
					dismiss();
				}
				else {
					SharedPreferences pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);					
					// Repeats the automatic unlock check so that pressing the button gives the
					// same result as filling the fourth box.
					String savedPass = pref.getString("setting_lock_password", null);
					
					if( savedPass == null ) {
						dismiss();
					}
					else {
						if( savedPass.equals(dg1+dg2+dg3+dg4) ) {
							InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(digit1.getWindowToken(), 0);
							dismiss();
						}
						else {
							digit1.setText("");
							digit2.setText("");
							digit3.setText("");
							digit4.setText("");
							digit1.requestFocus();
							Toast.makeText(ctx, ctx.getText(R.string.settings_lock_fail_message), Toast.LENGTH_LONG).show();
						}
					}
				}				
			}
		});
		
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open as the dialog is built, so digits can be typed without
		// first tapping a box. Each successful path hides it again before dismissing.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

}
