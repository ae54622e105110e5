/*
 * Shows one existing love letter passed in the "LoveLetter" intent extra. onCreate themes the
 * paper, fills the date and icon from the letter object, then requests the body text from the
 * server, which fills the field when the response arrives. The back arrow and back key both return
 * to BaseActivity's letter list with refresh and rating flags set.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.LinedEditText;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveletterViewActivity extends ActionBarActivity {
	private Context ctx;
	private Toolbar toolbar;

	private LinearLayout paperLayout;
	private LinedEditText body;
	private TextView date;
	private ImageView icon;

	private TextView title;
	private LoveLetter letter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		setContentView(R.layout.loveletter_view);
		ctx = this;

		// Restore access token and S3 client if missing
		if(ServerRequestHelper.accessToken == null || BaseApplication.awsS3client == null) {
			ServerRequestHelper.accessToken = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getString("token", null);
			Utils.AWS_initS3Client();
		}

		// Get letter
		letter = (LoveLetter) getIntent().getSerializableExtra("LoveLetter");

		// Get components
		paperLayout = (LinearLayout) findViewById(R.id.loveletter_view_paper);
		body = (LinedEditText) findViewById(R.id.loveletter_view_body);
		date = (TextView) findViewById(R.id.loveletter_view_date);
		icon = (ImageView) findViewById(R.id.loveletter_view_icon);

		// Set paper background according to letter owner
		String gender = pref.getString("gender", "male");
		// Own letters use the paper of the stored gender and a partner's letters use the opposite
		// one. Example: a female user viewing a letter that is not hers gets the male paper and
		// line color.
		if(letter.isMine) {
			if (gender.equals("male")) {
				paperLayout.setBackgroundResource(R.drawable.bg_paper_default_m);
				body.setLineColor(0xFF77DED4);
			} else {
				paperLayout.setBackgroundResource(R.drawable.bg_paper_default_f);
				body.setLineColor(0xFFFFD0D0);
			}
		}
		else {
			if (gender.equals("male")) {
				paperLayout.setBackgroundResource(R.drawable.bg_paper_default_f);
				body.setLineColor(0xFFFFD0D0);
			} else {
				paperLayout.setBackgroundResource(R.drawable.bg_paper_default_m);
				body.setLineColor(0xFF77DED4);
			}
		}

		// Set date & icon
		if(letter.date != null) {
			date.setText(letter.date.toString(Utils.getSemiLongDateTimeFormatter()));
		}
		if(letter.icon != null) {
			try {
				// Any failure looking up or loading the icon is logged and the icon stays empty,
				// so the letter still shows.
				StateIcon si = StateIconCache.getInstance().getLoveletterStateIconById(letter.icon);
				ImageLoader.getInstance().displayImage(si.iconUrl, icon);
			} catch(Exception e) {
				Crashlytics.logException(e);
			}
		}

		// Get body
		getLetterBody();

		// AD
		AppConstants.AD_ON = pref.getBoolean("ad_on", true);
		if (AppConstants.AD_ON) {
			final AdRequest adRequest = new AdRequest.Builder().build();
			final AdView adViewBanner = (AdView) findViewById(R.id.adView);
			adViewBanner.loadAd(adRequest);

			adViewBanner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adViewBanner.startAnimation(AnimationUtils.loadAnimation(LoveletterViewActivity.this,
									R.anim.slide_in_bottom));
					adViewBanner.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

	}

	// Not using ab
	private void initActionBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	private void getLetterBody() {

		// The body is fetched by letter id; on an error response or a JSON failure the field is
		// left unchanged.
		ServerRequestHelper.getLoveLetterBody(letter.id, new ServerResponseHandler() {

			@Override
			public void handleResponse(Object response) {
				JSONObject res = (JSONObject) response;
				if (!Utils.checkError(ctx, res)) {
					try {
						String bodyStr = res.getString("body");
						if(bodyStr!=null)
							body.setText(bodyStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home arrow is handled, but true is returned for every item.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Unlike the compose screen's exit, leaving here always asks BaseActivity to refresh
		// letters and allows the rating prompt.
		Intent it = new Intent(this, BaseActivity.class);

		AppCache.getInstance().setLastUnlockTime(DateTime.now());
		it.putExtra("redirect", BaseActivity.FRAGMENT_LOVELETTER);
		it.putExtra("loveletter_refresh", true);
		it.putExtra("please_rating", true);
		startActivity(it);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the timed event and the analytics sessions opened in onStart.
		FlurryAgent.endTimedEvent("LOVELETTER_VIEW");
		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("LOVELETTER_VIEW", true);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

}
