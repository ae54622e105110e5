/*
 * Lets the user write a love letter on themed paper, pick a feeling icon and send it to the
 * server. Confirming from the menu runs validation, a reminder dialog and LoveLetterTypeDialog,
 * which reports the chosen type back through the shared handler, and handleMessage then calls
 * sendLetter. The fields si and iconSet are shared by the icon picker, the handler and sendLetter.
 * The draft lives in preferences under "loveletter_auto_save": it is written every 100 text
 * changes and on a confirmed back exit, offered for restore on open, and removed after a
 * successful send or a declined restore.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.dialogs.LoveLetterTypeDialog;
import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.LinedEditText;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveletterAddActivity extends AppCompatActivity {
	private Context ctx;

	private LinearLayout paperLayout;
	private TextView date;
	private ImageView icon;
	private LinedEditText body;
	private SharedPreferences pref;

	/**
	 * Becomes true once an icon is chosen from the popup or arrives through the handler; the
	 * confirm action refuses to go on while it is false, so sendLetter can read si.
	 */
	private boolean iconSet = false;
	private StateIcon si;
	/**
	 * Receives results posted by LoveLetterTypeDialog; it is created in onCreate and handed to
	 * that dialog on confirm.
	 */
	private Handler handler;

	/**
	 * keyCount counts onTextChanged calls and keyCountBefore holds its value at the last
	 * auto-save, so their difference is the number of changes since that save.
	 */
	private int keyCountBefore = 0;
	private int keyCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loveletter_add);

		initActionBar(getString(R.string.loveletter_write));
		ctx = this;

		// Restore access token and S3 client if missing
		if(ServerRequestHelper.accessToken == null || BaseApplication.awsS3client == null) {
			ServerRequestHelper.accessToken = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getString("token", null);
			Utils.AWS_initS3Client();
		}
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				if(bundle != null) {
					String iconId = bundle.getString("icon_id");
					if(iconId != null) {
						si = StateIconCache.getInstance().getStateIcon(iconId);
						ImageLoader.getInstance().displayImage(si.iconUrl, icon);
						iconSet = true;
					}
					else {
						// Handler from LoveLetterTypeDialog
						int letterType = bundle.getInt("loveletter_type");
						if(letterType != 0) {
							// Valid letter type: send loveletter to api server
							sendLetter(bundle);
						}
					}
				}
			}
		};

		// Get components
		paperLayout = (LinearLayout) findViewById(R.id.loveletter_add_paper);
		date = (TextView) findViewById(R.id.loveletter_add_date);
		icon = (ImageView) findViewById(R.id.loveletter_add_icon);
		body = (LinedEditText) findViewById(R.id.loveletter_add_body);

		// Get preferences for set theme
		pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		// With no stored gender the male paper and line color are used; any value other than
		// "male" takes the other theme.
		String gender = pref.getString("gender", "male");
		if(gender.equals("male")) {
			paperLayout.setBackgroundResource(R.drawable.bg_paper_default_m);
			body.setLineColor(0xFF77DED4);
		}
		else {
			paperLayout.setBackgroundResource(R.drawable.bg_paper_default_f);
			body.setLineColor(0xFFFFD0D0);
		}

		// The paper shows the time the screen was opened, not the send time.
		date.setText(new DateTime().
				toString(Utils.getSemiLongDateTimeFormatter()));

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The feeling popup hands back its choice in onPositive; null or anything that is
				// not a StateIcon is ignored and leaves iconSet unchanged.
				PopupDialog pd = new PopupDialog.Builder(ctx).setType(
						PopupDialog.POPUP_TYPE_FEELING_LETTER).setCallback(
						new SimpleDialogCallback() {
							@Override
							public void onPositive(Object object) {
								if(object != null) {
									if(object instanceof StateIcon) {
										si = (StateIcon) object;
										iconSet = true;
										ImageLoader.getInstance().displayImage(si.iconUrl,
												icon);
									}
								}
							}
						}).build();
				pd.show();

			}
		});

		// Auto-save every 100 text changes
		body.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Each onTextChanged call counts once whatever its size, so a paste counts as one
				// change. Example: saves fire when keyCount reaches 100, then 200, since
				// keyCountBefore moves up to keyCount at each save.
				keyCount ++;
				if(keyCount - keyCountBefore >= 100) {
					keyCountBefore = keyCount;
					// commit writes synchronously, so the draft is stored before the toast
					// appears.
					pref.edit().putString("loveletter_auto_save",
							body.getText().toString()).commit();
					Toast t = Toast.makeText(ctx, getText(R.string.loveletter_auto_save), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});

		// Check for auto-save text: if exists, show restore dialog
		if(pref.getString("loveletter_auto_save", null) != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.loveletter_restore))
					.setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								// Restored text is appended to whatever the field holds, and the
								// saved draft stays in preferences until a send succeeds or a
								// later restore is declined.
								body.append(pref.getString("loveletter_auto_save", ""));
						}
					}).setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							pref.edit().remove("loveletter_auto_save").commit();
							Toast t = Toast.makeText(ctx, getText(R.string.loveletter_auto_save_remove), Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					}).show();
		}

		// AD
		AppConstants.AD_ON = pref.getBoolean("ad_on", true);
		if (AppConstants.AD_ON) {
			final AdRequest adRequest = new AdRequest.Builder().build();
			final AdView adViewBanner = (AdView) findViewById(R.id.adView);
			adViewBanner.loadAd(adRequest);

			adViewBanner.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {

					// The banner is revealed with a slide-in only after an ad has actually loaded.
					adViewBanner.startAnimation(AnimationUtils.loadAnimation(
							LoveletterAddActivity.this, R.anim.slide_in_bottom));
					adViewBanner.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}

			});
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

	}

	private void initActionBar(String title) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(title);
		// Action bar setup failures are logged rather than stopping the screen.
		try {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.confirm, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including unhandled ones, so the event is always consumed here.
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_confirm:
			// Blank text after trimming is rejected before the icon check; only when both pass
			// does the reminder appear, and the type choice then arrives later in
			// handler.handleMessage.
			if(body.getText().toString().trim().isEmpty()) {
				Toast.makeText(ctx, getText(R.string.loveletter_input), Toast.LENGTH_SHORT).show();
			}
			else if(!iconSet) {
				Toast.makeText(ctx, getText(R.string.loveletter_icon), Toast.LENGTH_SHORT).show();
			}
			else {
				AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage(getString(R.string.loveletter_remind))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LoveLetterTypeDialog ltd = new LoveLetterTypeDialog(ctx, handler);
								ltd.show();
							}
						})
						.setNegativeButton(R.string.no, null)
						.create();
				dialog.show();
			}
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Only a truly empty field skips the dialog, so text of just spaces still prompts.
		// Choosing no keeps the user here; yes saves the draft and leaves.
		if(!body.getText().toString().isEmpty()) {
			// auto-save message
			Toast.makeText(ctx, getText(R.string.loveletter_auto_save), Toast.LENGTH_SHORT).show();

			AlertDialog dialog  = new AlertDialog.Builder(this).setMessage(getText(R.string.loveletter_remove))
					.setPositiveButton(getText(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									pref.edit().putString("loveletter_auto_save",
											body.getText().toString()).commit();

				                    AppCache.getInstance().setLastUnlockTime(DateTime.now());
									Intent it = new Intent(ctx, BaseActivity.class);
									it.putExtra("redirect", BaseActivity.FRAGMENT_LOVELETTER);
									startActivity(it);
									finish();
								}
							}).setNegativeButton(getText(R.string.no), null).create();
			dialog.show();
		}
		else {
			// Both exits record the unlock time and open BaseActivity with "redirect" set to FRAGMENT_LOVELETTER.
			AppCache.getInstance().setLastUnlockTime(DateTime.now());
			Intent it = new Intent(ctx, BaseActivity.class);
			it.putExtra("redirect", BaseActivity.FRAGMENT_LOVELETTER);
			startActivity(it);
			finish();
		}
	}

	private void sendLetter(final Bundle data) {
		// The balance is the locally stored heart count, 0 if never stored, compared against the
		// cost supplied by the type dialog.
		int heartCount = pref.getInt("heart_count", 0);
		final LoveLetter letter = new LoveLetter();
		letter.type = data.getInt("loveletter_type");
		letter.body = body.getText().toString();
		letter.icon = si.id;
		letter.cost = data.getInt("loveletter_cost");

		// With too few hearts nothing is sent; the user may open the heart shop or dismiss, and
		// the written text stays in place.
		if(heartCount < letter.cost) {
			// Insufficient hearts
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View v = View.inflate(ctx, R.layout.popup_heart_short, null);
			builder.setView(v);
			builder.setPositiveButton(getText(R.string.heart_now), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent it = new Intent(ctx, ShopHeartActivity.class);
							startActivity(it);
						}
					})
					.setNegativeButton(getText(R.string.heart_later),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
								}
							}).show();
		}
		else {
			// Only tap and time letters carry a condition; other types are sent without one.
			switch(letter.type) {
				case LoveLetter.TYPE_TAP:
					letter.conditionTap = data.getInt("loveletter_condition");
					break;
				case LoveLetter.TYPE_TIME:
					DateTime selectedDate = (DateTime) data.getSerializable("loveletter_condition");
					// Both dates are cut to midnight so only calendar days count. Example: today
					// at 23:00 and a selected date two days later at 01:00 give 2.
					int days = Days.daysBetween(new DateTime().toDateMidnight(),
							selectedDate.toDateMidnight()).getDays();
					letter.conditionDay = days;
					break;
			}

			final LoadingDialog pd = new LoadingDialog(this);
			pd.setMessage(getText(R.string.loveletter_sending));
			pd.show();

			ServerRequestHelper.sendLoveletter(letter, new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {
					// The loading dialog is dismissed before the error check, so on an error
					// response the user stays here with the text intact.
					pd.dismiss();
					JSONObject res = (JSONObject) response;
					if(!Utils.checkError(ctx, res)) {
						try {
							// The server's heart count replaces the local one; if the field is
							// missing the exception is printed and the rest of the success path
							// still runs.
							pref.edit().putInt("heart_count", res.getInt("heart_count")).commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On success: remove auto-save text
						pref.edit().remove("loveletter_auto_save").commit();
						// The last send date is kept as a yyyy-MM-dd string in preferences.
						pref.edit().putString("loveletter_last_date",
								new DateTime().toString("yyyy-MM-dd")).commit();
						Toast.makeText(ctx, getText(R.string.loveletter_done), Toast.LENGTH_LONG).show();

						// Call notification handler
						LoveLetter loveLetter = ServerResponseParser.parseLoveLetter(true, res);
						NotificationHandler.callOnLoveletterAdded(loveLetter);

						// BaseActivity is told to refresh the letter list and may prompt for a
						// rating.
						Intent it = new Intent(LoveletterAddActivity.this, BaseActivity.class);
						it.putExtra("loveletter_refresh", true);
						it.putExtra("please_rating", true);
						startActivity(it);
						finish();
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the timed event begun in onStart and closes the analytics sessions opened there.
		FlurryAgent.endTimedEvent("LOVELETTER_ADD");
		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("LOVELETTER_ADD", true);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

}
