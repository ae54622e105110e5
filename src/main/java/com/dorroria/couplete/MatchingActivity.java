/*
 * Runs the pairing screen, where a signed-in user sees their own couple code, can share it, or can
 * type a partner's code to link the two accounts. On creation it sends the user back to the splash
 * screen if no access token is held. Otherwise it sets up the views, asks the server for the
 * user's code and registers for a couple-started notification. Three routes lead to
 * finishMatching: a status check that finds the user already coupled, a confirmed match of an
 * entered code, and that notification. The user's own code is stored as the tag of the ticket view
 * by requestCoupleCode. Until it is stored, the share button does nothing and the submit handler
 * skips its self-match test.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ScaleXSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.GcmManager;
import com.dorroria.couplete.util.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity fields are shared by the anonymous listeners and server callbacks below, which run
 * later on events rather than in onCreate's order.
 */
public class MatchingActivity extends Activity {

    /**
     * Holds this activity so that inner listeners can build dialogs, toasts and intents, since
     * inside them `this` refers to the listener.
     */
    private Context ctx;
    /**
     * Opened in onCreate. onResume reads the saved "token" from it, and checkCoupleStatus and
     * finishMatching write the user's status fields into it.
     */
    private SharedPreferences pref;

    private View mScrollView;
    private View mContentFrame;

    private TextView mMatchingCodeTicket;
    private TextView mMatchingCodeOwner;
    private ProgressBar mMatchingCodeProgress;
    private Button mMatchingCodeSend;

    private EditText mCouplecodeInput;
    private ImageView mCouplecodeCheck;

    private FrameLayout mButtonExit;
    private FrameLayout mButtonSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matching);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        ctx = this;
        pref = getSharedPreferences("SOGMAUM", 0);

        // With no token the activity finishes inside onCreate. In that case no views, listeners or
        // server requests are set up.
        if (ServerRequestHelper.accessToken == null) {
            Intent it = new Intent(this, SplashActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            this.finish();
        } else {
            /*
            * Initialize AWS S3 Client
            * */
            Utils.AWS_initS3Client();

            /*
            * Ensure GCM registration id
            * */
            GcmManager mGcmManager = new GcmManager(getApplicationContext(), pref);
            mGcmManager.ensureRegistrationIdSync();

            /*
            * Add listener to notification receiver
            * */
            NotificationHandler.addOnNotificationListener(onNotificationListener);

            /*
            * Initiate view
            * */
            mScrollView = findViewById(R.id.scrollview);
            mContentFrame = findViewById(R.id.content_frame);
            mMatchingCodeTicket = (TextView) findViewById(R.id.matching_code_ticket);
            mMatchingCodeOwner = (TextView) findViewById(R.id.matching_code_owner);
            mMatchingCodeProgress = (ProgressBar) findViewById(R.id.matching_code_progress);
            mMatchingCodeSend = (Button) findViewById(R.id.matching_code_send);
            mCouplecodeInput = (EditText) findViewById(R.id.couplecode_input);
            mCouplecodeCheck = (ImageView) findViewById(R.id.couplecode_check);
            mButtonExit = (FrameLayout) findViewById(R.id.button_exit);
            mButtonSubmit = (FrameLayout) findViewById(R.id.button_submit);

            // Starts the asynchronous fetch of the user's own code. The ticket and owner texts,
            // the tag and the progress bar are filled in only when the response arrives.
            requestCoupleCode();

            /*
            * Make the content frame at least as tall as the scroll view
            * */
            mContentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // requestLayout triggers another layout pass and so another call to this
                    // listener. The equality check stops the repeat once the frame's height
                    // matches the scroll view's height.
                    if (mContentFrame.getHeight() != mScrollView.getHeight()) {
                        mContentFrame.setMinimumHeight(mScrollView.getHeight());
                        mContentFrame.requestLayout();
                    }
                }
            });

            /*
            * Initiate couple id views
            * */
            mMatchingCodeOwner.setText("");
            mMatchingCodeTicket.setText("");

            /*
            * Add onclick listener to exit
            * */
            mButtonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the same confirmation as onBackPressed, but with the plain yes/no
                    // labels.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                    dialog
                            .setMessage(getText(R.string.login_back))
                            .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming closes this screen and returns to the
                                    // walkthrough. The slide animation runs in the opposite
                                    // direction to the one used when matching finishes.
                                    finish();
                                    startActivity(new Intent(ctx, WalkThroughActivity.class));
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            })
                            .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });

            /*
            * Add onclick listener to send coupleCode
            * */
            mMatchingCodeSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The tag is null until requestCoupleCode stores the code, so taps before then
                    // are ignored.
                    String code = (String) mMatchingCodeTicket.getTag();
                    if (code != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Fills the code into the matching_code_msg format string and hands it to
                        // a system share chooser as plain text.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.matching_code_msg), code));
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getText(R.string.matching_send_picker)));
                    }
                }
            });

            /*
            * Add events to couplecode_input
            * */
            mCouplecodeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field triggers onTextChanged with empty text, which hides this
                    // clear icon again.
                    mCouplecodeInput.setText("");
                }
            });
            mCouplecodeCheck.setVisibility(View.GONE);
            // AllCaps upper-cases typed letters and LengthFilter keeps at most six characters. For
            // example, typing "ab12cd7" leaves "AB12CD" in the field.
            mCouplecodeInput.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(6)
            });
            // Ask the keyboard to start in English input mode
            mCouplecodeInput.setPrivateImeOptions("defaultInputmode=english;");
            mCouplecodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input counts as empty and gets the small 14sp size with the
                    // clear icon hidden. Any other content switches to 22sp and shows the icon.
                    if (s == null || s.toString().trim().isEmpty()) {
                        mCouplecodeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        mCouplecodeCheck.setVisibility(View.GONE);
                    } else {
                        mCouplecodeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        mCouplecodeCheck.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mButtonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshes the couple status first, independently of the code check below. If
                    // the server already reports "couple", finishMatching runs from that callback.
                    checkCoupleStatus();

                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCouplecodeInput.getWindowToken(), 0);

                    final String code = mCouplecodeInput.getText().toString();
                    String coupleCode = (String) mMatchingCodeTicket.getTag();
                    // Empty input only shows a prompt toast and sends no request.
                    if (code == null || code.isEmpty()) {
                        Toast.makeText(ctx, ctx.getText(R.string.matching_code_please), Toast.LENGTH_SHORT).show();
                    } else if (coupleCode != null && coupleCode.replaceAll(" ", "").toLowerCase(Locale.ENGLISH).equals(code.replaceAll(" ", "").toLowerCase(Locale.ENGLISH))) {
                        Toast.makeText(ctx, getText(R.string.matching_code_dumbhead), Toast.LENGTH_LONG).show();
                        mCouplecodeInput.setText("");
                    } else {
                        // Spaces are stripped before the lookup, and the same stripped code is
                        // reused for the match request after confirmation.
                        ServerRequestHelper.checkCoupleCode(code.replaceAll(" ", ""), new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object obj) {
                                JSONObject response = (JSONObject) obj;
                                // A null response, or a response arriving after the activity
                                // started finishing, both produce the network-error toast and no
                                // dialog.
                                if (response == null || isFinishing()) {
                                    Toast.makeText(ctx, R.string.error_network, Toast.LENGTH_LONG).show();
                                } else {
                                    try {
                                        // A response without "nickname" throws JSONException. The
                                        // catch block treats that as a code that does not exist
                                        // and clears the field.
                                        String nickname = response.getString("nickname");
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                                        dialog
                                                .setMessage(nickname + " " + getText(R.string.matching_code_confirm))
                                                .setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The actual match is requested only after the user
                                                        // confirms the partner's nickname in the dialog.
                                                        ServerRequestHelper.matchCoupleCode(code.replaceAll(" ", ""), new ServerResponseHandler() {
                                                            @Override
                                                            public void handleResponse(Object obj) {
                                                                JSONObject response = (JSONObject) obj;
                                                                // Utils.checkError returns true when the response is
                                                                // an error, so only a successful match proceeds to
                                                                // finishMatching.
                                                                if (!Utils.checkError(ctx, response)) {
                                                                    finishMatching();
                                                                }
                                                            }
                                                        });
                                                    }
                                                })
                                                .setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                    } catch (JSONException e) {
                                        mCouplecodeInput.setText("");
                                        Toast.makeText(ctx, R.string.matching_code_not_exist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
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
    public void onResume() {
        super.onResume();
        // If the static token is null when the activity resumes, it is restored from the saved
        // "token" preference before the status check needs it.
        if (ServerRequestHelper.accessToken == null) {
            ServerRequestHelper.accessToken = pref.getString("token", null);
        }

        // try to check couple status
        checkCoupleStatus();
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onCreate, so couple-started notifications stop
        // reaching this activity once it is destroyed.
        super.onDestroy();
        // Remove listener
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onBackPressed() {
        // Back press is replaced by a confirmation that, on yes, returns to the walkthrough. Uses
        // the same steps as the exit button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog
                .setMessage(getText(R.string.login_back))
                .setPositiveButton(getText(R.string.yes_real), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        startActivity(new Intent(ctx, WalkThroughActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                })
                .setNegativeButton(getText(R.string.no_real), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Fetches the user's info from the server and parses its "user" object into the cached User.
     * It then saves gender, phone, status, nickname and couple id to preferences and moves on to
     * finishMatching if the status is "couple". Error responses stop early after Utils.checkError
     * has handled them. A missing "user" key is only logged.
     */
    private void checkCoupleStatus() {
        ServerRequestHelper.getUserInfo(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object obj) {
                JSONObject r = (JSONObject) obj;
                if (!Utils.checkError(ctx, r)) {
                    try {
                        // parseUser fills the cached User object in place, so other readers of
                        // AppCache see the refreshed fields.
                        User user = AppCache.getInstance().getUser();
                        JSONObject response = r.getJSONObject("user");
                        ServerResponseParser.parseUser(user, response);
                        // Writes the preferences on a background thread using the blocking commit.
                        // The task's user field simply holds the User passed to execute.
                        new AsyncTask<User, Void, Void>() {
                            User user;
                            @Override
                            protected Void doInBackground(User... params) {
                                user = params[0];
                                SharedPreferences.Editor e = pref.edit();
                                e.putString("gender", user.gender);
                                e.putString("phone", user.phoneNum);
                                e.putString("status", user.status);
                                e.putString("nickname", user.nickname);
                                e.putString("couple_id", user.couple_id);
                                e.commit();
                                return null;
                            }
                        }.execute(user);
                        // Reads the status from the freshly parsed cached user, not from
                        // preferences, so it does not wait for the background write.
                        if (user.status.equals("couple")) {
                            finishMatching();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for this user's couple code, stores it as the ticket tag and shows it spaced
     * out next to the owner's nickname. An empty code opens a retry dialog. Error responses end
     * after Utils.checkError has handled them.
     */
    private void requestCoupleCode() {
        ServerRequestHelper.requestCoupleCode(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object obj) {
                JSONObject response = (JSONObject) obj;
                if (!Utils.checkError(ctx, response)) {
                    try {
                        String code = response.getString("code");
                        if (code != null && !code.isEmpty()) {
                            // Inserting a space after every character but the last, then removing
                            // all spaces, leaves the code minus any spaces it had. For example,
                            // "AB C" becomes "A B   C" and then "ABC".
                            code = code.replaceAll(".(?!$)", "$0 ").replace(" ", "");
                            // Stores the plain code as the tag. The share button and the
                            // self-match check both read this tag.
                            mMatchingCodeTicket.setTag(code);

                            mMatchingCodeProgress.setVisibility(View.GONE);

                            StringBuilder sb = new StringBuilder();
                            if (code != null && !code.equals("")) {
                                for (int i = 0; i < code.length(); i++) {
                                    sb.append(code.charAt(i));
                                    if (i + 1 < code.length())
                                        sb.append("\u00A0");
                                }
                                SpannableString finalText = new SpannableString(sb.toString());
                                // A one-character code has no separators, so it is shown as plain
                                // text without spans.
                                if (sb.toString().length() > 1) {
                                    for (int i = 1; i < sb.toString().length(); i += 2) {
                                        // Starting at index 1 and stepping by 2 hits exactly the
                                        // separators. Each one gets a ScaleXSpan with factor -0.1.
                                        finalText.setSpan(new ScaleXSpan(-0.1F), i, i + 1,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    mMatchingCodeTicket.setText(finalText, TextView.BufferType.SPANNABLE);
                                } else {
                                    mMatchingCodeTicket.setText(code);
                                }
                                // Fills the couple_code format with the cached user's nickname.
                                mMatchingCodeOwner.setText(String.format(getString(R.string.couple_code), AppCache.getInstance().getUser().nickname));
                            }
                        } else {
                            // Shown when the server returns an empty code. Its only button calls
                            // requestCoupleCode again, so each press sends a fresh request.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                            dialog
                                    .setMessage(getText(R.string.matching_code_sorry))
                                    .setPositiveButton(getText(R.string.login_email_again), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestCoupleCode();
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Registered with NotificationHandler in onCreate and removed in onDestroy. A couple-started
     * notification leads straight to the finish screen.
     */
    OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onCoupleStarted() {
            finishMatching();
        }
    };

    /**
     * Marks the status as "couple" in preferences with a non-blocking apply and asks AppCache to
     * refresh home info. When that callback fires, it opens the finish screen with CLEAR_TOP and
     * closes this one. The Boolean passed to the callback is not checked, so the finish screen
     * opens whatever value it carries.
     */
    private void finishMatching() {
        pref.edit().putString("status", "couple").apply();
        AppCache.getInstance().refreshHomeInfoAsync(new Callback<Boolean>() {
            @Override
            public void callback(Boolean object) {
                Intent it = new Intent(ctx, MatchingFinishActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                MatchingActivity.this.finish();
            }
        });
    }
}
