/*
 * Looks up the usernames registered to a phone number. Submit sends the typed number to the
 * server. The reply either gives a not-found toast or an alert listing each matching username,
 * after which this dialog closes. The dialog stays open on empty input, an error reply, no matches
 * or unreadable JSON.
 */
package com.dorroria.couplete.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotDialog extends Dialog {
	SharedPreferences pref;
	Context ctx;
	EditText phoneEdit;
	Button submitButton;

	public ForgotDialog(Context context) {
		super(context, R.style.SogmaumTheme_Dialog);
		ctx = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_forgot);

		phoneEdit = (EditText) findViewById(R.id.popup_forgot_edittext);
		submitButton = (Button) findViewById(R.id.popup_forgot_submit);

		submitButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phone = phoneEdit.getText().toString();

				// An empty field is refused before any request, with the forgot_title text as the
				// prompt.
				if (phone == null || phone.isEmpty()) {
					Toast.makeText(ctx, ctx.getText(R.string.forgot_title), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				ServerRequestHelper.forgotUsername(phone, new ServerResponseHandler() {
					@Override
					public void handleResponse(Object response) {
						JSONObject res = (JSONObject) response;

						// Utils.checkError returning true means the reply held an error, which is
						// reported here as no username found.
						if (Utils.checkError(ctx, res)) {
							Toast.makeText(ctx, ctx.getText(R.string.forgot_no_username),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONArray users = res.getJSONArray("users");
								if(users.length()==0){
									Toast.makeText(ctx, ctx.getText(R.string.forgot_no_username),
											Toast.LENGTH_SHORT).show();
								}else {
									// Usernames are joined one per line with a trailing newline;
									// for example, users a and b give "a\nb\n".
									String found=null;
									for(int i =0;i<users.length();i++){
										if(i==0)found = users.getJSONObject(i).getString("username")+"\n";
										else found += users.getJSONObject(i).getString("username")+"\n";
									}
									
									AlertDialog.Builder alert = new AlertDialog.Builder(
											new ContextThemeWrapper(ctx, R.style.SogmaumTheme_Dialog));
									alert.setTitle(phone + " " + ctx.getText(R.string.forgot_found)).setPositiveButton(ctx.getText(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									alert.setMessage(found);
									alert.show();
									// The alert is built on ctx, not on this dialog, so it stays
									// up after this dialog closes.
									dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
	}
}
