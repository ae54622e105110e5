/*
 * Collects an email and password and passes them to the caller's Handler instead of logging in
 * itself. It stores the trimmed email in preferences and uses it to prefill the field next time.
 * Two recovery links are offered. The forgotten-password link asks the server to send a reset
 * email when the field looks like an email address, and otherwise opens a mail chooser addressed
 * to a fixed support recipient. The forgotten-username link looks up accounts by the device's line
 * number and lists them, or falls back to the support mail. Each server call shows a
 * LoadingDialog, which the response callback dismisses before handling the result.
 */
package com.dorroria.couplete.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog {
		
	private Context ctx;
	/**
	 * Opened once in the constructor and used both to prefill the email field and to remember the
	 * last username.
	 */
	private SharedPreferences pref;
	private EditText emailEdit;
	private EditText pwEdit;
	private TextView forgotId;
	private TextView forgotPw;
	private View loginBtn;
		
	public LoginDialog(Context ctx, final Handler handler) {
		super(ctx, R.style.SogmaumTheme_Dialog);
		this.ctx = ctx;
		this.pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_login);
		
		this.emailEdit = (EditText) this.findViewById(R.id.popup_login_email);
		this.pwEdit = (EditText) this.findViewById(R.id.popup_login_pw);
		this.loginBtn = this.findViewById(R.id.popup_login_button);
		this.forgotId = (TextView) this.findViewById(R.id.popup_login_forgot_id);
		this.forgotPw = (TextView) this.findViewById(R.id.popup_login_forgot_pw);
		
		String prevUsername = this.pref.getString("login_username", null);
		if( prevUsername != null ) {
			this.emailEdit.setText(prevUsername);
			// Places the cursor after the prefilled text. For a 12-character username the
			// selection index is 12.
			this.emailEdit.setSelection(emailEdit.length());
		}		
		
		this.loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEdit.getText().toString();
				String pw = pwEdit.getText().toString();
				// The emptiness check runs on the untrimmed text. Trimming happens only after it
				// passes.
				if( email.isEmpty() || pw.isEmpty() ) {
					Toast.makeText(ctx, ctx.getText(R.string.login_error_input_id_pw), Toast.LENGTH_LONG).show();
				}
				else {
					// Only the email is trimmed. The password is sent exactly as typed, including
					// any spaces.
					email = email.trim();
					pref.edit().putString("login_username", email).commit();
				    // The receiver reads the credentials from the Bundle keys "email" and
				    // "password". The dialog closes straight after sending, so the login result
				    // has to be handled by whoever owns the Handler.
				    Message msg = new Message();
				    Bundle bd = new Bundle();
				    bd.putString("email", email);
				    bd.putString("password", pw);
				    msg.setData(bd);
				    handler.sendMessage(msg);
				    dismiss();
				}
				
			}
		});
		
		this.forgotPw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed like the login email, so surrounding spaces do not affect the email
				// pattern check.
				final String email = emailEdit.getText().toString().trim();
				if( email.isEmpty() ) {
					Toast.makeText(ctx, ctx.getText(R.string.settings_cs_feedback_email), Toast.LENGTH_LONG).show();
				}
				else if( !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() ) {
					
					// Input that is not an email address is treated as a username and goes to the
					// support mail, with the line number attached when telephony is available and
					// returns one.
					TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
					String pn = null;
					if( telManager != null ) {
					   pn = telManager.getLine1Number();
					} 
					sendForgotPW(email, pn);
				}
				else {
					final LoadingDialog ld = new LoadingDialog(ctx);
					ld.show();
					// Lowercased language code of the current locale, such as "en", sent along
					// with the reset request.
					String lang = ctx.getResources().getConfiguration().locale.getLanguage().toLowerCase();
					
					ServerRequestHelper.sendPasswordResetEmail(email, lang, new ServerResponseHandler() {
						@Override
						public void handleResponse(Object response) {
							JSONObject res = (JSONObject) response;
							ld.dismiss();
							
							// A response that has an "error" key opens a share chooser with a
							// help-request text. It does not retry or fall back to the support
							// mail.
							if( res.has("error") ) {
								Intent it = new Intent(Intent.ACTION_SEND);		
					    	  	it.putExtra(Intent.EXTRA_TEXT, ctx.getText(R.string.settings_partner_help_request));
					    	  	it.setType("text/plain");		
					    	  	ctx.startActivity(Intent.createChooser(it, ctx.getText(R.string.settings_partner_help_request_choose)));  	
							}
							else {
					    	  	// Alert notice.
					    	  	AlertDialog.Builder alert = new AlertDialog.Builder(
								         new ContextThemeWrapper(ctx, R.style.SogmaumTheme_Dialog));
					    	  	alert.setTitle(ctx.getText(R.string.forgot_password)).setPositiveButton(
					    	  			ctx.getText(R.string.confirm), new DialogInterface.OnClickListener() {
					    	  		public void onClick(final DialogInterface dialog, int id) {
					    	  			dialog.dismiss();
					    	  	   }
					    	  	});
					    	  	
					    	  	// The confirmation alert repeats the trimmed email above the
					    	  	// sent-notice text.
					    	  	alert.setMessage(email+"\n"+ctx.getText(R.string.login_forgot_password_sent));
					    	  	alert.show();
							}
						}
					});
				}
			}
		});
		
		this.forgotId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  	TelephonyManager telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			  	String pn = null;
				if( telManager != null )
				   pn = telManager.getLine1Number();
				// Final copy of the number so that the anonymous callbacks below can capture it.
				final String phoneNum = pn;
				
				if( phoneNum != null ) {
					final LoadingDialog ld = new LoadingDialog(ctx);
					ld.show();
				  	ServerRequestHelper.forgotUsername(phoneNum, new ServerResponseHandler() {
				  		@Override
				  		public void handleResponse(Object response) {
				  			JSONObject res = (JSONObject) response;
				  			ld.dismiss();
				  			// When Utils.checkError returns true, the lookup result is dropped and
				  			// the support mail opens instead.
				  			if (Utils.checkError(ctx, res)) {	  				
				  				sendForgotMail(phoneNum);
				  			}
				  			else {
				  				// Builds one username per line. Two users "ab" and "cd" give
				  				// "ab\ncd\n" as the alert message.
				  				String found = "";
				  				try {
					  				JSONArray ja = res.getJSONArray("users");
					  				if( ja.length() > 0 ) {
					  					for(int i=0; i<ja.length(); i++) {
					  						JSONObject user = ja.getJSONObject(i);
					  						found += user.getString("username")+"\n";
					  					}
					  					
					  					// Alert notice.
						  	    	  	AlertDialog.Builder alert = new AlertDialog.Builder(
									         new ContextThemeWrapper(ctx, R.style.SogmaumTheme_Dialog));
						  	    	  	alert.setTitle(phoneNum+" "+ctx.getText(R.string.forgot_found)).setPositiveButton(
						  	    	  			ctx.getText(R.string.confirm), new DialogInterface.OnClickListener() {
						  	    	  		public void onClick(final DialogInterface dialog, int id) {
						  	    	  			dialog.dismiss();
						  	    	  	   }
						  	    	  	});
						  	    	  	
						  	    	  	alert.setMessage(found);
						  	    	  	alert.show();
					  				}
					  				else {
					  					// An empty user list is handled like a failed lookup and
					  					// opens the support mail.
					  					sendForgotMail(phoneNum);
					  				}
				  				} catch (JSONException e) {
				  					// A malformed response is only logged. No alert or mail
				  					// follows, and the loading dialog has already been dismissed.
				  					e.printStackTrace();
				  				}			  				
				  			}			  			
				  		}
				  	});
				}
				else {				
				  	// Without a line number the subject carries only the tag, so support gets no
				  	// lookup key.
				  	sendForgotMail(null);			  	
				}
			}
		});
	}
	
	/**
	 * Opens a mail chooser addressed to the support recipient with subject "[FORGOT_USERNAME] "
	 * followed by the number when one is known, for example "[FORGOT_USERNAME] 123".
	 */
	private void sendForgotMail(String phoneNum) {
	  	Intent it = new Intent(Intent.ACTION_SEND);
  	
	  	it.setType("plain/text");
	  	it.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
	  	
	  	if( phoneNum != null )
	  		it.putExtra(Intent.EXTRA_SUBJECT, "[FORGOT_USERNAME] "+phoneNum);
	  	else
	  		it.putExtra(Intent.EXTRA_SUBJECT, "[FORGOT_USERNAME] ");
	  	
	  	it.putExtra(Intent.EXTRA_TEXT, ctx.getText(R.string.login_forgot_text));	
	  	ctx.startActivity(Intent.createChooser(it, ctx.getText(R.string.login_forgot_choose)));
	}
	
	/**
	 * Same chooser as sendForgotMail, but the subject tags a password request with the username
	 * and, when known, the number joined by a colon. Username "abc" with number "123" gives
	 * "[FORGOT_PASSWORD] abc:123".
	 */
	private void sendForgotPW(String username, String phoneNum) {
	  	Intent it = new Intent(Intent.ACTION_SEND);
  	
	  	it.setType("plain/text");
	  	it.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
	  	
	  	if( phoneNum != null )
	  		it.putExtra(Intent.EXTRA_SUBJECT, "[FORGOT_PASSWORD] "+username+":"+phoneNum);
	  	else
	  		it.putExtra(Intent.EXTRA_SUBJECT, "[FORGOT_PASSWORD] "+username);
	  	
	  	it.putExtra(Intent.EXTRA_TEXT, ctx.getText(R.string.login_forgot_text));	
	  	ctx.startActivity(Intent.createChooser(it, ctx.getText(R.string.login_forgot_choose)));
	}
}
