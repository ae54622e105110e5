/*
 * Screen where a signed-in user confirms their email address. Without an access token it sends the
 * user back to SplashActivity and finishes. Otherwise the check button validates the stored token
 * with the server and reads user_auth.mail_validation. "valid" saves a flag and moves on to
 * MatchingActivity; any other value offers to try again or skip ahead anyway. The retry link
 * resends the mail in the device language, and both back routes confirm before returning to
 * WalkThroughActivity.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthActivity extends Activity {
	private SharedPreferences pref;

	private ImageButton backBtn;
	private TextView textView;
	private Button checkBtn;
	private TextView retryText;
	
	private Context ctx;
	
	private String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_auth);
		
		ctx = this;

		pref = getSharedPreferences("SOGMAUM", 0);

		// With no token the else branch is skipped, so no views are looked up or wired before the
		// activity finishes.
		if (ServerRequestHelper.accessToken == null) {
			Intent it = new Intent(EmailAuthActivity.this, SplashActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			this.finish();
		}
		else {
			backBtn = (ImageButton) findViewById(R.id.email_auth_back);
			textView = (TextView) findViewById(R.id.email_auth_text);
			checkBtn = (Button) findViewById(R.id.email_auth_button_check);
			retryText = (TextView) findViewById(R.id.email_auth_retry);

			// The stored username is shown as the address the mail went to.
			textView.setText(pref.getString("username", null) + " " + getText(R.string.login_email_auth));

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same confirmation as onBackPressed. Confirming finishes this screen and
					// slides back to the walkthrough.
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setMessage(getText(R.string.login_back))
					.setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EmailAuthActivity.this.finish();
							startActivity(new Intent(ctx, WalkThroughActivity.class));
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						}
					})
					.setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					})
					.show();
				}
			});

			checkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shown until the server answers. It is dismissed before the response is
					// inspected, so every outcome, including a JSON error, clears it.
					final LoadingDialog pd = new LoadingDialog(ctx);
					pd.setMessage(getText(R.string.login_email_auth_loading));
					pd.show();
					// Sends the stored token, and the response's user_auth object carries the mail
					// validation state.
					ServerRequestHelper.validateToken(pref.getString("token", null), new ServerResponseHandler() {
						@Override
						public void handleResponse(Object object) {
							JSONObject obj = (JSONObject) object;
							
							// Exceptions from dismiss are ignored, so a dialog that can no longer
							// be dismissed does not stop the response handling.
							if (pd.isShowing()) {
								try{
									pd.dismiss();
								} catch (Exception e) {}
							}

							// The payload is read only when checkError returns false.
							if (!Utils.checkError(ctx, obj)) {
								try {
									JSONObject jsonObject = obj.getJSONObject("user_auth");
									String mail_validation = jsonObject.getString("mail_validation");
									// An empty value and any value other than "valid" both lead to
									// the same retry-or-skip dialog.
									if (mail_validation == null || mail_validation.isEmpty()) {
										showSkipAlert();
									} else {
										if (mail_validation.equals("valid")) { // Verification Success
											// Recorded before leaving so later screens can read
											// the validated state from preferences.
											pref.edit().putString("email_validation", "valid").apply();
											Intent it = new Intent(ctx, MatchingActivity.class);
											// CLEAR_TOP removes any activities above an existing
											// MatchingActivity in the task.
											it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(it);
											overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
											EmailAuthActivity.this.finish();
										}
										else {
											showSkipAlert();
										}
									}
								} catch (JSONException e) {
									// If a key is missing, only the stack trace is printed; no
									// dialog appears and the user stays here.
									e.printStackTrace();
								}
							}
						}
					});	
				}
			});
			

			retryText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Read at click time, so the address shown and the address mailed are the
					// same.
					final String email = pref.getString("username", null);
					final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setMessage(email + " " + getText(R.string.email_retry))
					.setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Passes the two-letter language code of the default locale, such as
							// "en".
							ServerRequestHelper.sendAuthMail(email, Locale.getDefault().getLanguage(), new ServerResponseHandler() {
								@Override
								public void handleResponse(Object object) {
									// The confirmation toast appears for any response, without
									// inspecting its content.
									Toast.makeText(ctx, email + " " + getText(R.string.login_email_auth_resent), Toast.LENGTH_SHORT).show();
								}
							});
						}
					})
					.setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					})
					.show();
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back action with a confirmation. Leaving returns to the
		// walkthrough, not to the previous activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(getText(R.string.login_back))
		.setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EmailAuthActivity.this.finish();
				startActivity(new Intent(ctx, WalkThroughActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		})
		.setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		})
		.show();
	}

	private void showSkipAlert() {
		// "Again" only closes the dialog so the user can check once more. "Later" goes on to
		// MatchingActivity without storing a validation flag.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(getText(R.string.login_email_fail))
		.setPositiveButton(getText(R.string.login_email_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		})
		.setNegativeButton(getText(R.string.login_email_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent it = new Intent(ctx, MatchingActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				EmailAuthActivity.this.finish();
			}
		})
		.show();
	}
}
