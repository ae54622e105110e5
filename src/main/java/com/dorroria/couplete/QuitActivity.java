/*
 * Walks a user through account withdrawal as a four-screen wizard driven by the stage field.
 * Screens 0 and 1 only move forward. Screen 2 calls ServerRequestHelper.quit and, when
 * Utils.checkError accepts the response, signs out of Facebook, wipes caches and local tables and
 * stops MqttService. Screen 3 shows a survey. processQuit swaps the whole content view for each
 * stage and rebinds the shared button fields for stages 0 to 2. The withdrawal id from the server
 * is kept across recreation and attached to the survey, which is sent before the app restarts.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.QuitSurvey;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class QuitActivity extends AppCompatActivity {

    /**
     * Current wizard screen, 0 to 3. It is saved in onSaveInstanceState and read back in onCreate,
     * so a recreated activity reopens the same screen instead of starting again at the first.
     */
    private int stage = 0;
    private TextView backButton, nextButton;
    /**
     * Counseling link view, bound from R.id.counseling while building stages 0 to 2.
     */
    private TextView counseling;
    /**
     * Server-issued id read from the "bye" object of the quit response, passed to QuitSurvey on
     * submit; it stays null if that response lacks it.
     */
    private String withdrawalId;
    /**
     * Activity reference used inside anonymous listeners for the loading dialog and
     * Utils.checkError.
     */
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // savedInstanceState is null on first launch, so stage stays 0 and withdrawalId stays
        // null.
        if (savedInstanceState != null) {
            stage = savedInstanceState.getInt("stage", 0);
            withdrawalId = savedInstanceState.getString("withdrawalId");
        }
        // Must run before the initToolbar call below, because processQuit calls setContentView and
        // the toolbar view exists only once a layout is set.
        processQuit();

        initToolbar();

        // Logged on every onCreate, so a recreated activity logs QUIT_ENTERED again.
        Utils.logEventGA("QUIT", "QUIT_ENTERED", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Key names must match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("stage", stage);
        outState.putString("withdrawalId", withdrawalId);
    }

    /**
     * Each call replaces the whole content view, re-runs initToolbar for the new layout's toolbar
     * and wires new listeners; to move forward a listener sets stage and calls this again. Back
     * buttons on every screen only finish the activity, so there is no step back inside the
     * wizard.
     */
    private void processQuit() {
        switch (stage) {
            case 0:
                setContentView(R.layout.quit_1);
                initToolbar();

                // Each layout has its own button ids (quit1_, quit2_, quit3_), but all three share
                // R.id.counseling.
                backButton = (TextView) findViewById(R.id.quit1_button_back);
                nextButton = (TextView) findViewById(R.id.quit1_button_next);
                counseling = (TextView) findViewById(R.id.counseling);

                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                nextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Setting stage before re-entering processQuit is what picks the next
                        // layout; calling it first would rebuild the same screen.
                        stage = 1;
                        processQuit();
                    }
                });
                break;
            case 1:
                setContentView(R.layout.quit_2);
                initToolbar();

                backButton = (TextView) findViewById(R.id.quit2_button_back);
                nextButton = (TextView) findViewById(R.id.quit2_button_next);
                counseling = (TextView) findViewById(R.id.counseling);

                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                nextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        stage = 2;
                        processQuit();
                    }
                });
                break;
            case 2:
                setContentView(R.layout.quit_3);
                initToolbar();

                backButton = (TextView) findViewById(R.id.quit3_button_back);
                nextButton = (TextView) findViewById(R.id.quit3_button_next);
                counseling = (TextView) findViewById(R.id.counseling);

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LoadingDialog pd = new LoadingDialog(ctx);
                        pd.setMessage(getText(R.string.quit_loading));
                        pd.show();

                        // Local cleanup runs only inside the branch where Utils.checkError returns
                        // false; when it returns true nothing else happens, the user stays on this
                        // screen with local data intact and can press next again.
                        ServerRequestHelper.quit(new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                JSONObject res = (JSONObject) response;
                                // Dismissed only while still showing; any exception from dismiss
                                // is swallowed so the response is still processed.
                                if (pd.isShowing()) {
                                    try {
                                        pd.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                                if (!Utils.checkError(ctx, res)) {

                                    try {
                                        // If the response lacks "bye" or "withdrawal" the
                                        // exception is ignored, withdrawalId keeps its previous
                                        // value and the cleanup below still runs.
                                        withdrawalId = res.getJSONObject("bye").getString("withdrawal");
                                    } catch (Exception e) {

                                    }

                                    // facebook logout
                                    Session fbSession = Session.getActiveSession();
                                    // Only an open session is closed;
                                    // closeAndClearTokenInformation also drops the stored token
                                    // instead of just ending the session.
                                    if (fbSession != null && fbSession.isOpened()) {
                                        fbSession.closeAndClearTokenInformation();
                                    }

                                    // Clears both the memory and the disk image cache.
                                    ImageLoader.getInstance().clearMemoryCache();
                                    ImageLoader.getInstance().clearDiskCache();

                                    StateIconCache.getInstance().clear();
                                    AppCache.getInstance().clear();
                                    ScheduleCache.getInstance().clear();
                                    CalendarCache.getInstance().clear();
                                    StateMessageDbAdapter.getInstance().clearTable();
                                    StoryDbAdapter.getInstance().clearTable();

                                    // service stop
                                    MqttService.stopService(getApplicationContext());

                                    // Reached only after a successful quit response and full
                                    // cleanup; from here onSaveInstanceState keeps stage 3, so
                                    // recreation reopens the survey instead of calling quit again.
                                    stage = 3;
                                    processQuit();
                                }
                            }
                        });

                    }
                });
                break;
            case 3:
                // Logged each time stage 3 is built, including after recreation.
                Utils.logEventGA("QUIT", "QUIT_FINISHED", null);
                setContentView(R.layout.quit_4);
                initToolbar();
                // The instance is not stored: its constructor binds the views and registers itself
                // as the buttons' click listener, and those buttons keep it alive.
                new QuitQuestionnaireView();
                break;
            default:
                break;
        }

        // The counseling link is wired only for a Korean default locale and hidden otherwise. A
        // click logs COUNSEL_CLICK, opens a web page through an ACTION_VIEW intent and finishes
        // this activity, leaving the wizard at its current stage.
        if ("ko".equals(Locale.getDefault().getLanguage())) {

            counseling.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.logEventGA("QUIT", "COUNSEL_CLICK", null);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://notice.example/goodbye_redirect.html"));
                    startActivity(browserIntent);
                    finish();
                }
            });
        } else {
            counseling.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up R.id.toolbar in the current layout, so it must be called after each setContentView.
     * Any exception while setting it up is sent to Crashlytics instead of crashing the screen.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
            toolbar.setTitle(getString(R.string.quit));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Binds the stage-3 survey layout and handles both of its buttons in a single onClick. It must
     * be created only after setContentView(R.layout.quit_4), or findViewById would not find its
     * views.
     */
    private class QuitQuestionnaireView implements View.OnClickListener {

        private TextView mTextUserId;
        private TextView mTextPartnerId;

        private CheckBox mCheckboxReasonBroken;    // Checkbox for reason that app is broken.
        private CheckBox mCheckboxReasonBuggy;     // Checkbox for reason that app is buggy.
        private CheckBox mCheckboxReasonUgly;      // Checkbox for reason that app's page ui is ugly.
        private CheckBox mCheckboxReasonLessFunction;      // Checkbox for reason that app has less function.
        private CheckBox mCheckboxReasonTooSlow;   // Checkbox for reason that app works too slow.
        private CheckBox mCheckboxReasonMove;      // Checkbox for reason that they move.
        private EditText mEditTextReasonMove;      // Reason editTextBox for reason that they move.
        private CheckBox mCheckboxReasonEtc;       // Checkbox for reason that they have other reason.
        private EditText mEditTextReasonEtc;       // Reason editTextBox for reason that they have other reason.
        private EditText mEditTextLastMessage;     // The last give-away message for them who quit.
        private FrameLayout mButtonExit;    // Exit button.
        private FrameLayout mButtonSubmit;  // Submit button.

        /**
         * Shows the user and partner usernames from AppCache when they are not null. The move and
         * other-reason text fields are enabled and disabled together with their checkboxes, and
         * onClick later uses that enabled state to decide whether to send their text.
         */
        private QuitQuestionnaireView() {
            injectViews();

            if (AppCache.getInstance().getUser().username != null)
                mTextUserId.setText(AppCache.getInstance().getUser().username);

            if (AppCache.getInstance().getPartner().username != null)
                mTextPartnerId.setText(AppCache.getInstance().getPartner().username);

            mCheckboxReasonEtc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mEditTextReasonEtc.setEnabled(isChecked);
                }
            });

            mCheckboxReasonMove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mEditTextReasonMove.setEnabled(isChecked);
                }
            });

            mButtonSubmit.setOnClickListener(this);
            mButtonExit.setOnClickListener(this);
        }

        private void injectViews() {
            mTextUserId = (TextView) findViewById(R.id.textUserId);
            mTextPartnerId = (TextView) findViewById(R.id.textPartnerId);
            mCheckboxReasonBroken = (CheckBox) findViewById(R.id.checkbox_reason_broken);
            mCheckboxReasonBuggy = (CheckBox) findViewById(R.id.checkbox_reason_buggy);
            mCheckboxReasonUgly = (CheckBox) findViewById(R.id.checkbox_reason_ugly);
            mCheckboxReasonLessFunction = (CheckBox) findViewById(R.id.checkbox_reason_less_function);
            mCheckboxReasonTooSlow = (CheckBox) findViewById(R.id.checkbox_reason_too_slow);
            mCheckboxReasonMove = (CheckBox) findViewById(R.id.checkbox_reason_move);
            mEditTextReasonMove = (EditText) findViewById(R.id.edittext_reason_move);
            mCheckboxReasonEtc = (CheckBox) findViewById(R.id.checkbox_reason_etc);
            mEditTextReasonEtc = (EditText) findViewById(R.id.edittext_reason_etc);
            mEditTextLastMessage = (EditText) findViewById(R.id.edittext_last_message);
            mButtonExit = (FrameLayout) findViewById(R.id.button_exit);
            mButtonSubmit = (FrameLayout) findViewById(R.id.button_submit);
        }

        @Override
        public void onClick(View v) {
            // Both buttons first clear every entry in the "SOGMAUM" preferences file with a
            // synchronous commit, whether or not the survey is sent.
            SharedPreferences pref = getSharedPreferences("SOGMAUM",
                    MODE_PRIVATE);
            pref.edit().clear().commit();

            // Submit builds a QuitSurvey keyed by the withdrawal id from stage 2. Text fields are
            // copied only while enabled, so a box that is disabled sends no text even if it holds
            // some; for example, checking move, typing a city, then unchecking it leaves the city
            // unsent.
            if (v.equals(mButtonSubmit)) {
                QuitSurvey quitSurvey = new QuitSurvey(withdrawalId);

                quitSurvey.setBroken(mCheckboxReasonBroken.isChecked());
                quitSurvey.setErrors(mCheckboxReasonBuggy.isChecked());
                quitSurvey.setDesign(mCheckboxReasonUgly.isChecked());
                quitSurvey.setFeature(mCheckboxReasonLessFunction.isChecked());
                quitSurvey.setSlow(mCheckboxReasonTooSlow.isChecked());
                quitSurvey.setMove(mCheckboxReasonMove.isChecked());
                quitSurvey.setEtc(mCheckboxReasonEtc.isChecked());
                if (mEditTextReasonEtc.isEnabled())
                    quitSurvey.setOtherReason(mEditTextReasonEtc.getText().toString());
                if (mEditTextReasonMove.isEnabled())
                    quitSurvey.setMoveTo(mEditTextReasonMove.getText().toString());
                if (mEditTextLastMessage.isEnabled())
                    quitSurvey.setFeedback(mEditTextLastMessage.getText().toString());

                // The thank-you toast is shown before the request completes.
                Toast.makeText(QuitActivity.this,
                        com.dorroria.couplete.R.string.quit_response,
                        Toast.LENGTH_SHORT).show();

                // Restart and finish wait for putQuitSurvey's response handler; the exit branch
                // below restarts at once without sending anything.
                ServerRequestHelper.putQuitSurvey(quitSurvey,
                        new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                BaseApplication.doRestart(QuitActivity.this);
                                finish();
                            }
                        });
            } else {
                BaseApplication.doRestart(QuitActivity.this);
                finish();
            }
        }
    }
}
