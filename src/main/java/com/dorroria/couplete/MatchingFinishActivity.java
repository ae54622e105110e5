/*
 * Lets a newly paired user confirm or pick the date the couple started, while showing both
 * partners' profile icons and the partner's nickname. The date is held in startedAt, seeded from
 * the cached couple or, if that has none, the current time. Picking a date sends it to the server
 * at once, and the start button sends it again before opening the main screen. Each successful
 * send copies the date into the cached couple and saves the cache's preferences.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class MatchingFinishActivity extends Activity {

    private ImageView mProfileIcon;
    private ImageView mProfileIconPartner;
    private TextView mStartedDayInput;
    private TextView mMatchingFinishWith;
    private FrameLayout mMatchingFinishStart;

    /**
     * Always non-null after onCreate: the date shown in the input, sent by both server calls and
     * used to preset the picker.
     */
    private DateTime startedAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matching_finish);

        mProfileIcon = (ImageView) findViewById(R.id.profile_icon);
        mProfileIconPartner = (ImageView) findViewById(R.id.profile_icon_partner);
        mStartedDayInput = (TextView) findViewById(R.id.started_day_input);
        mMatchingFinishWith = (TextView) findViewById(R.id.matching_finish_with);
        mMatchingFinishStart = (FrameLayout) findViewById(R.id.matching_finish_start);

        startedAt = AppCache.getInstance().getCouple().started_at;
        if (startedAt == null) {
            startedAt = DateTime.now();
        }
        mStartedDayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the text view focusable by touch and focuses it before the picker opens.
                mStartedDayInput.setFocusableInTouchMode(true);
                mStartedDayInput.requestFocusFromTouch();

                openStartedAtDatePicker();
            }
        });

        mMatchingFinishStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends startedAt even if the user never picked a date, in which case it is the
                // cached value or the time the screen opened.
                ServerRequestHelper.putCoupleStatedAt(startedAt, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object obj) {
                        JSONObject response = (JSONObject) obj;
                        if (!Utils.checkError(MatchingFinishActivity.this, response)) {
                            // The cache is updated only after the server accepts the date, and is
                            // saved before moving on to the main screen.
                            AppCache.getInstance().getCouple().started_at = startedAt;
                            AppCache.getInstance().savePreferences();
                            BaseApplication.startMainActivity(MatchingFinishActivity.this);
                        }
                    }
                });
            }
        });


    /*
    * Show current user and his/her partner by profile icons
    * */
        final User user = AppCache.getInstance().getUser();
        final User partner = AppCache.getInstance().getPartner();
        try {
            // Substitutes the partner's nickname for "%s" directly. Any exception, such as a null
            // partner, is logged to Crashlytics instead of stopping the screen.
            mMatchingFinishWith.setText(getString(R.string.matching_finish_with).replace("%s", partner.nickname));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        mStartedDayInput.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));

        // The token check runs after the views are set up. With no token the screen goes back to
        // the splash screen and finishes without loading icons.
        if (ServerRequestHelper.accessToken == null) {
            Intent it = new Intent(this, SplashActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            this.finish();
        } else if (BaseApplication.awsS3client == null) {
            Utils.AWS_initS3Client(new Callback<Boolean>() {
                @Override
                public void callback(Boolean object) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(user.getProfileIconUrl(), mProfileIcon, LayoutUtil.OPTION_CIRCLE_PINK);
                    imageLoader.displayImage(partner.getProfileIconUrl(), mProfileIconPartner, LayoutUtil.OPTION_CIRCLE_PINK);
                }
            });
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(user.getProfileIconUrl(), mProfileIcon, LayoutUtil.OPTION_CIRCLE_PINK);
            imageLoader.displayImage(partner.getProfileIconUrl(), mProfileIconPartner, LayoutUtil.OPTION_CIRCLE_PINK);
        }


    }

    /**
     * Opens a date dialog preset to startedAt. A picked date updates the field and is sent to the
     * server straight away, and the cache is updated only when the server accepts it.
     */
    public void openStartedAtDatePicker() {
        // The preset arguments come from formatting startedAt as "yyyy", "MM" and "dd" and parsing
        // each back to an int. The month has one subtracted because the picker counts months from
        // zero.
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // only handle the date while the picker is shown
                if (view.isShown()) {
                    // Starts from the current date-time and sets year, month, then day. The
                    // picker's zero-based month gets one added, so index 0 becomes month 1. The
                    // time of day is kept from now.
                    startedAt = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                    mStartedDayInput.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));
                    ServerRequestHelper.putCoupleStatedAt(startedAt, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object obj) {
                            JSONObject response = (JSONObject) obj;
                            if (!Utils.checkError(MatchingFinishActivity.this, response)) {
                                AppCache.getInstance().getCouple().started_at = startedAt;
                                AppCache.getInstance().savePreferences();
                            }
                        }
                    });
                }
            }
        }, Integer.valueOf(startedAt.toString("yyyy")), Integer.valueOf(startedAt.toString("MM")) - 1, Integer.valueOf(startedAt.toString("dd")));
        // Hides the picker's calendar view before the dialog is shown.
        dpd.getDatePicker().setCalendarViewShown(false);
        dpd.show();
    }
}
