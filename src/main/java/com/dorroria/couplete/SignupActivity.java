/*
 * Runs a two-stage account setup screen: the first stage checks email and password as they are
 * typed, signs up, then logs in with the same credentials, and the second stage collects nickname,
 * gender and an optional birthday and posts them. The isSignedUp and isBirthday flags, read from
 * saved state or the launching intent, let switchLayout choose the stage or jump straight to
 * MatchingActivity. Validation results live in the tags of the check icons ("confirm", "clear" or
 * null), and the picked gender and birthday live in the tags of their text views, where the submit
 * paths read them back. While the activity is started, a notification listener redraws the profile
 * icon.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerErrorResponse;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
    /**
     * View references are filled in by onCreate, wireSignup and wireProfile, so they are null
     * until onCreate has passed those calls.
     */
    private FrameLayout mButtonExit, mButtonSubmit;
    private ImageButton mChangePhotoButton;
    private View mScrollView, mContentView, mSignupLayout, mProfileLayout;
    private EditText mEmailInput, mPasswordInput, mPasswordConfirmInput, mNicknameInput;
    private TextView mEmailAlert, mPasswordAlert, mPasswordConfirmAlert, mGenderInput, mBirthdayInput;
    private ImageView mEmailCheck, mPasswordCheck, mPasswordConfirmCheck, mNicknameCheck, mProfileIcon;

    /**
     * Selects the stage: false shows the signup form and makes submit call doSignup, true shows
     * the profile form and makes submit call sendProfile. It is the only flag written to the
     * saved-instance bundle.
     */
    private boolean isSignedUp = false;
    /**
     * When true, switchLayout leaves for MatchingActivity instead of showing either form. It is
     * only read in onCreate, defaulting to false.
     */
    private boolean isBirthday = false;
    private TextView mTos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the in-screen layout flag, so the window content is not laid out over the full
        // screen area.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.activity_signup);

        mScrollView = findViewById(R.id.scrollview);
        mContentView = findViewById(R.id.content_frame);
        mSignupLayout = findViewById(R.id.signup_layout);
        mProfileLayout = findViewById(R.id.profile_layout);
        mButtonExit = (FrameLayout) findViewById(R.id.button_exit);
        mButtonSubmit = (FrameLayout) findViewById(R.id.button_submit);
        mTos = (TextView) findViewById(R.id.signup_tos);

        // wireSignup must run before wireProfile, because wireProfile sets IME options on the two
        // password fields that wireSignup assigns; the reverse order would dereference null
        // fields.
        wireSignup();
        wireProfile();

        // Keep the content at least as tall as the scroll view
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Whenever the heights differ, the content's minimum height is reset to the scroll
                // view's height, so a short form still fills the viewport. For example, scroll
                // view 800 px and content 500 px gives a minimum of 800 and a new layout pass.
                if (mContentView.getHeight() != mScrollView.getHeight()) {
                    mContentView.setMinimumHeight(mScrollView.getHeight());
                    mContentView.requestLayout();
                }
            }
        });

        mButtonExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Exit does the same as onBackPressed: it finishes this screen, opens the
                // walkthrough, and uses a left-slide animation so it looks like going back.
                finish();
                startActivity(new Intent(SignupActivity.this, WalkThroughActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One button serves both stages; isSignedUp decides whether it creates the account
                // or submits the profile.
                if (!isSignedUp) {
                    doSignup();
                } else {
                    sendProfile(true);
                }
            }
        });

        // The saved bundle wins over the intent extras, so a recreated activity keeps the stage it
        // had reached rather than the one it was launched with.
        if (savedInstanceState != null) {
            isSignedUp = savedInstanceState.getBoolean("isSignedUp", false);
            isBirthday = savedInstanceState.getBoolean("isBirthday", false);
        } else {
            isSignedUp = getIntent().getBooleanExtra("isSignedUp", false);
            isBirthday = getIntent().getBooleanExtra("isBirthday", false);
        }

        mTos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                try {
                    // The terms page is chosen by the device language: only "ko" gets the first
                    // address. The catch also covers startActivity failing when no app can handle
                    // the view intent.
                    if (Locale.getDefault().getLanguage().equals("ko")) {
                        it.setData(Uri.parse("http://terms.example"));
                    } else {
                        it.setData(Uri.parse("http://terms.example/terms_en.html"));
                    }
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The stage is applied before the S3 client init. If isBirthday makes switchLayout finish
        // the activity, the init callback below still runs on the finishing activity.
        switchLayout();
        // After the S3 client init reports back, and on the UI thread, this draws the profile icon
        // and prefills nickname and birthday from the cached user. The Boolean result is ignored.
        Utils.AWS_initS3Client(new Callback<Boolean>() {
            @Override
            public void callback(Boolean object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProfile();
                        String nickname = AppCache.getInstance().getUser().nickname;
                        DateTime birthday = AppCache.getInstance().getUser().birthday;
                        if(nickname != null) {
                            mNicknameInput.setText(nickname);
                        }
                        if(birthday != null) {
                            mBirthdayInput.setText(birthday.toString(Utils.getSemiLongDateTimeFormatter()));
                            mBirthdayInput.setTextColor(getResources().getColor(R.color.story_text));
                            // The birthday tag, not the text, is what sendProfile sends, so
                            // prefilling must set both.
                            mBirthdayInput.setTag(birthday);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the profile-stage views and wires the photo button, the nickname clear icon, and
     * the gender and birthday pickers.
     */
    private void wireProfile() {
        mProfileIcon = (ImageView) findViewById(R.id.profile_icon);
        mChangePhotoButton = (ImageButton) findViewById(R.id.change_photo_button_user);
        mNicknameInput = (EditText) findViewById(R.id.nickname_input);
        mNicknameCheck = (ImageView) findViewById(R.id.nickname_check);
        mGenderInput = (TextView) findViewById(R.id.gender_input);
        mBirthdayInput = (TextView) findViewById(R.id.birthday_input);

        // These private IME options ask the keyboard to start in English input mode for both
        // password fields.
        mPasswordInput.setPrivateImeOptions("defaultInputmode=english;");
        mPasswordConfirmInput.setPrivateImeOptions("defaultInputmode=english;");

        // Gray placeholder text marks "nothing chosen yet"; the story_text color is switched in
        // once a real value is set.
        mBirthdayInput.setText(R.string.profile_birthday);
        mBirthdayInput.setTextColor(getResources().getColor(R.color.gray_text));

        // No result is awaited from the photo screen; the icon here is only redrawn by
        // refreshProfile.
        mChangePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, ChangeProfilePhotoActivity.class);
                startActivity(intent);
            }
        });

        // Unlike the signup check icons, the nickname icon clears the field on any tap, whatever
        // its tag.
        mNicknameCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNicknameInput.setText("");
            }
        });

        mNicknameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, which matches the trim check in
                // sendProfile.
                if (s != null && s.toString().trim().length() != 0) {
                    mNicknameCheck.setVisibility(View.VISIBLE);
                    mNicknameCheck.setImageResource(R.drawable.ic_input_confirmed);
                } else {
                    mNicknameCheck.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Handles both gender and birthday taps. Gender lives in the view tag as a String and
        // cycles null→"male"→"female"→"male", with the icon updated to match each time.
        final View.OnClickListener profileOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.equals(mGenderInput)) {
                    String gender = (String) mGenderInput.getTag();
                    if (gender == null || "female".equals(gender)) {
                        gender = "male";
                        mGenderInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_gender_male, 0);
                    } else {
                        gender = "female";
                        mGenderInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_input_gender_female, 0);
                    }
                    mGenderInput.setTextColor(getResources().getColor(R.color.story_text));
                    mGenderInput.setTag(gender);
                } else if (v.equals(mBirthdayInput)) {
                    // The picker opens on today. DatePickerDialog months are zero-based, so "MM"
                    // is reduced by one; for example, "03" becomes 2.
                    DateTime now =  DateTime.now();
                    DatePickerDialog dpd = new DatePickerDialog(SignupActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // onDateSet gives a zero-based month, hence the +1; for example, March
                            // arrives as 2 and is stored as 3. Starting from new DateTime() keeps
                            // the current time of day, which sendProfile drops by formatting only
                            // the date.
                            DateTime birthday = new DateTime().withYear(year).withMonthOfYear(monthOfYear +1).withDayOfMonth(dayOfMonth);
                            mBirthdayInput.setText(birthday.toString(Utils.getSemiLongDateTimeFormatter()));
                            mBirthdayInput.setTextColor(getResources().getColor(R.color.story_text));
                            mBirthdayInput.setTag(birthday);
                        }
                    }, Integer.valueOf(now.toString("yyyy")), Integer.valueOf(now.toString("MM")) - 1, Integer.valueOf(now.toString("dd")));
                    // Shows the spinner-style picker only, without the calendar view.
                    dpd.getDatePicker().setCalendarViewShown(false);
                    dpd.show();
                }
            }
        };

        // Routes focus gains into the same click logic, so a field that only takes focus on its
        // first tap still toggles gender or opens the date picker.
        View.OnFocusChangeListener profileOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    profileOnClickListener.onClick(v);
                }
            }
        };

        mGenderInput.setOnFocusChangeListener(profileOnFocusChangeListener);
        mBirthdayInput.setOnFocusChangeListener(profileOnFocusChangeListener);

        mGenderInput.setOnClickListener(profileOnClickListener);
        mBirthdayInput.setOnClickListener(profileOnClickListener);
    }

    /**
     * Looks up the signup-stage views, hides the indicators, and installs live validators and
     * clear-on-tap handlers for email, password and confirmation.
     */
    private void wireSignup() {
        mEmailInput = (EditText) findViewById(R.id.email_input);
        mEmailCheck = (ImageView) findViewById(R.id.email_check);
        mEmailAlert = (TextView) findViewById(R.id.email_alert);
        mPasswordInput = (EditText) findViewById(R.id.password_input);
        mPasswordCheck = (ImageView) findViewById(R.id.password_check);
        mPasswordAlert = (TextView) findViewById(R.id.password_alert);
        mPasswordConfirmInput = (EditText) findViewById(R.id.password_confirm_input);
        mPasswordConfirmCheck = (ImageView) findViewById(R.id.password_confirm_check);
        mPasswordConfirmAlert = (TextView) findViewById(R.id.password_confirm_alert);

        // Check icons start hidden, and alerts start invisible but keep their layout space. Alpha
        // 0 and INVISIBLE both reserve the space, so showing an alert later does not shift the
        // form.
        mEmailCheck.setVisibility(View.GONE);
        mPasswordCheck.setVisibility(View.GONE);
        mPasswordConfirmCheck.setVisibility(View.GONE);
        // SDK levels above 11 fade alerts with View.animate; older levels switch visibility
        // instead. The same split is repeated in every watcher below.
        if (Build.VERSION.SDK_INT > 11) {
            mEmailAlert.setAlpha(0f);
            mPasswordAlert.setAlpha(0f);
            mPasswordConfirmAlert.setAlpha(0f);
        } else {
            mEmailAlert.setVisibility(View.INVISIBLE);
            mPasswordAlert.setVisibility(View.INVISIBLE);
            mPasswordConfirmAlert.setVisibility(View.INVISIBLE);
        }

        // Empty email hides the alert and icon and clears the tag. A text matching
        // Patterns.EMAIL_ADDRESS shows a confirmed icon tagged "confirm". Anything else shows the
        // invalid-email alert and a clear icon tagged "clear".
        mEmailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    if (Build.VERSION.SDK_INT > 11) {
                        mEmailAlert.animate().alpha(0f).setDuration(200);
                    } else {
                        mEmailAlert.setVisibility(View.INVISIBLE);
                    }
                    mEmailCheck.setVisibility(View.GONE);
                    mEmailCheck.setTag(null);
                } else {
                    if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                        if (Build.VERSION.SDK_INT > 11) {
                            mEmailAlert.animate().alpha(0f).setDuration(200);
                        } else {
                            mEmailAlert.setVisibility(View.INVISIBLE);
                        }
                        mEmailCheck.setImageResource(R.drawable.ic_input_confirmed);
                        mEmailCheck.setVisibility(View.VISIBLE);
                        mEmailCheck.setTag("confirm");
                    } else {
                        // The text is set every time because the same alert view also shows the
                        // server's user-exists message from doSignup.
                        mEmailAlert.setText(R.string.signup_error_invalid_email);
                        if (Build.VERSION.SDK_INT > 11) {
                            mEmailAlert.animate().alpha(1f).setDuration(200);
                        } else {
                            mEmailAlert.setVisibility(View.VISIBLE);
                        }
                        mEmailCheck.setImageResource(R.drawable.btn_input_clear);
                        mEmailCheck.setVisibility(View.VISIBLE);
                        mEmailCheck.setTag("clear");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A password is valid at 6 to 32 characters inclusive; for example, 5 or 33 characters get
        // the clear icon. When the length is valid and the confirmation field is non-empty, the
        // confirmation indicator is re-evaluated, so editing the password after confirming updates
        // both icons.
        mPasswordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    if (Build.VERSION.SDK_INT > 11) {
                        mPasswordAlert.animate().alpha(0f).setDuration(200);
                    } else {
                        mPasswordAlert.setVisibility(View.INVISIBLE);
                    }
                    mPasswordCheck.setVisibility(View.GONE);
                    mPasswordCheck.setTag(null);

                } else {
                    if (s.length() >= 6 && s.length() <= 32) {
                        if (Build.VERSION.SDK_INT > 11) {
                            mPasswordAlert.animate().alpha(0f).setDuration(200);
                        } else {
                            mPasswordAlert.setVisibility(View.INVISIBLE);
                        }
                        mPasswordCheck.setImageResource(R.drawable.ic_input_confirmed);
                        mPasswordCheck.setVisibility(View.VISIBLE);
                        mPasswordCheck.setTag("confirm");
                        // This re-check runs only inside the valid-length branch; an out-of-range
                        // password leaves the confirmation indicator as it was.
                        if (!mPasswordConfirmInput.getText().toString().isEmpty()) {
                            if (s.toString().equals(mPasswordConfirmInput.getText().toString())) {
                                if (Build.VERSION.SDK_INT > 11) {
                                    mPasswordConfirmAlert.animate().alpha(0f).setDuration(200);
                                } else {
                                    mPasswordConfirmAlert.setVisibility(View.INVISIBLE);
                                }
                                mPasswordConfirmCheck.setImageResource(R.drawable.ic_input_confirmed);
                                mPasswordConfirmCheck.setVisibility(View.VISIBLE);
                                mPasswordConfirmCheck.setTag("confirm");
                            } else {
                                if (Build.VERSION.SDK_INT > 11) {
                                    mPasswordConfirmAlert.animate().alpha(1f).setDuration(200);
                                } else {
                                    mPasswordConfirmAlert.setVisibility(View.VISIBLE);
                                }
                                mPasswordConfirmCheck.setImageResource(R.drawable.btn_input_clear);
                                mPasswordConfirmCheck.setVisibility(View.VISIBLE);
                                mPasswordConfirmCheck.setTag("clear");
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 11) {
                            mPasswordAlert.animate().alpha(1f).setDuration(200);
                        } else {
                            mPasswordAlert.setVisibility(View.VISIBLE);
                        }
                        mPasswordCheck.setImageResource(R.drawable.btn_input_clear);
                        mPasswordCheck.setVisibility(View.VISIBLE);
                        mPasswordCheck.setTag("clear");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Empty confirmation hides its indicators. Fewer than 6 characters, or any difference from
        // the password field, shows the alert and a clear icon. Otherwise it shows a confirmed
        // icon.
        mPasswordConfirmInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    if (Build.VERSION.SDK_INT > 11) {
                        mPasswordConfirmAlert.animate().alpha(0f).setDuration(200);
                    } else {
                        mPasswordConfirmAlert.setVisibility(View.INVISIBLE);
                    }
                    mPasswordConfirmCheck.setVisibility(View.GONE);
                    mPasswordConfirmCheck.setTag(null);
                } else {
                    if (s.length() < 6 || !s.toString().equals(mPasswordInput.getText().toString())) {
                        if (Build.VERSION.SDK_INT > 11) {
                            mPasswordConfirmAlert.animate().alpha(1f).setDuration(200);
                        } else {
                            mPasswordConfirmAlert.setVisibility(View.VISIBLE);
                        }
                        mPasswordConfirmCheck.setImageResource(R.drawable.btn_input_clear);
                        mPasswordConfirmCheck.setVisibility(View.VISIBLE);
                        mPasswordConfirmCheck.setTag("clear");
                    } else {
                        if (Build.VERSION.SDK_INT > 11) {
                            mPasswordConfirmAlert.animate().alpha(0f).setDuration(200);
                        } else {
                            mPasswordConfirmAlert.setVisibility(View.INVISIBLE);
                        }
                        mPasswordConfirmCheck.setImageResource(R.drawable.ic_input_confirmed);
                        mPasswordConfirmCheck.setVisibility(View.VISIBLE);
                        mPasswordConfirmCheck.setTag("confirm");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping a check icon clears its field only when tagged "clear"; a "confirm" icon ignores
        // taps. setText("") also fires the watcher, which hides the icon.
        mEmailCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("clear".equals(v.getTag())) {
                    mEmailInput.setText("");
                    mEmailCheck.setTag(null);
                }
            }
        });

        mPasswordCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("clear".equals(v.getTag())) {
                    mPasswordInput.setText("");
                    mPasswordCheck.setTag(null);
                }
            }
        });

        mPasswordConfirmCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("clear".equals(v.getTag())) {
                    mPasswordConfirmInput.setText("");
                    mPasswordConfirmCheck.setTag(null);
                }
            }
        });
    }

    /**
     * isBirthday takes priority over isSignedUp. With neither set, the signup form and terms link
     * are shown.
     */
    private void switchLayout() {
        if (isBirthday) {
            // goto matching activity
            Intent it = new Intent(SignupActivity.this, MatchingActivity.class);
            // CLEAR_TOP, followed by finish, removes this screen so back does not return to it
            // from matching.
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } else if (isSignedUp) {
            mTos.setVisibility(View.GONE);
            mSignupLayout.setVisibility(View.GONE);
            mProfileLayout.setVisibility(View.VISIBLE);
        } else {
            mTos.setVisibility(View.VISIBLE);
            mSignupLayout.setVisibility(View.VISIBLE);
            mProfileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is removed in onStop and added in onStart, so profile-update notifications only
     * reach this screen while it is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    /**
     * Back does not return to the previous screen; it always restarts the walkthrough, as the exit
     * button does.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(SignupActivity.this, WalkThroughActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Recycles the view tree and requests garbage collection before the superclass teardown.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    /**
     * Runs after onStart and re-reads isSignedUp, but switchLayout is not called again here;
     * onCreate has already applied the same saved value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            isSignedUp = savedInstanceState.getBoolean("isSignedUp", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only isSignedUp is written, so on recreation isBirthday in onCreate falls back to its
        // default of false.
        if (outState != null) {
            outState.putBoolean("isSignedUp", isSignedUp);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The checks run in a fixed order: all three fields non-empty, password length 6 to 32, the
     * two passwords equal, then email format. Only the first failure is toasted. When all pass, a
     * dialog shows the email for confirmation; declining only repeats the email prompt.
     */
    private void doSignup() {
        String username = mEmailInput.getText().toString();
        final String nickname = mNicknameInput.getText().toString();
        final String pass1Str = mPasswordInput.getText().toString();
        String pass2Str = mPasswordConfirmInput.getText().toString();

        if (!username.isEmpty() && !pass1Str.isEmpty() && !pass2Str.isEmpty()) {
            if (pass1Str.length() < 6 || pass1Str.length() > 32) {
                Toast.makeText(this, getText(R.string.login_signup_error_password_length), Toast.LENGTH_LONG).show();
            } else if (!pass1Str.equals(pass2Str)) {
                Toast.makeText(this, getText(R.string.login_signup_error_password), Toast.LENGTH_LONG).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                Toast.makeText(this, getText(R.string.email_please), Toast.LENGTH_LONG).show();
            } else {
                final String $username = username;
                final String $password = pass1Str;
                final LoadingDialog pd = new LoadingDialog(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(username + "\n" + getText(R.string.email_alert)).setPositiveButton(
                        getText(R.string.email_true), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pd.setMessage(getText(R.string.login_signup_loading));
                        pd.setCancelable(false);
                        pd.show();
                        // The phone number is optional: dashes and spaces are stripped, so "12-34
                        // 56" becomes "123456". If the lookup throws, for example without the
                        // needed permission, it stays null.
                        String phoneNum = null;
                        try{
                            TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            phoneNum = telManager.getLine1Number();
                            if(phoneNum != null) {
                                phoneNum = phoneNum.replaceAll("-", "").replaceAll(" ", "");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Gender is sent as the fixed value "female" here; the real choice is sent
                        // later by sendProfile. The nickname comes from the profile field, which
                        // is hidden at this stage.
                        ServerRequestHelper.signup(
                                $username, $password,
                                "female",
                                nickname,
                                phoneNum,
                                new ServerResponseHandler() {

                                    @Override
                                    public void handleResponse(Object res) {
                                        JSONObject response = (JSONObject) res;
                                        // Utils.checkError returns true when the response carries
                                        // an error. Only the "UserAlreadyExistsError" type gets
                                        // inline feedback on the email field. Other types, and any
                                        // parse exception, only dismiss the loading dialog.
                                        if (Utils.checkError(SignupActivity.this, response)) {
                                            pd.dismiss();
                                            try {
                                                ServerErrorResponse error = ServerResponseParser.parseErrorResponse(response
                                                        .getJSONObject("error"));
                                                if (error.type.equals("UserAlreadyExistsError")) {
                                                    mEmailAlert.setText(R.string.error_user_exists);
                                                    if (Build.VERSION.SDK_INT > 11) {
                                                        mEmailAlert.animate().alpha(1f).setDuration(200);
                                                    } else {
                                                        mEmailAlert.setVisibility(View.VISIBLE);
                                                    }
                                                    mEmailCheck.setImageResource(R.drawable.btn_input_clear);
                                                    mEmailCheck.setVisibility(View.VISIBLE);
                                                    mEmailCheck.setTag("clear");
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            pd.dismiss();
                                            // The flag is set before logging in, so the next
                                            // submit takes the profile path and a saved state
                                            // records that signup is done.
                                            isSignedUp = true;

                                            doLogin($username, $password);
                                        }
                                    }

                                });

                    }
                }).setNegativeButton(getText(R.string.email_false), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(SignupActivity.this, getText(R.string.email_please), Toast.LENGTH_LONG).show();
                    }
                }).show();
            }
        } else {
            Toast.makeText(this, getText(R.string.login_signup_error_input), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs in with the new credentials. On success it fills the cached user, stores the token,
     * mail-validation value and username, then re-inits S3 and switches to the profile stage on
     * the UI thread. On a server error or missing JSON key, it only dismisses the loading dialog.
     */
    private void doLogin(final String id, final String password) {
        final LoadingDialog pd = new LoadingDialog(this);
        pd.setMessage(getText(R.string.login_loading));
        pd.setCancelable(false);
        pd.show();
        
        // Clears the cached nickname and birthday before the request, so no values from an earlier
        // session remain in the cached user.
        AppCache.getInstance().getUser().birthday = null;
        AppCache.getInstance().getUser().nickname = null;
        ServerRequestHelper.login(id, password, new ServerResponseHandler() {

            @Override
            public void handleResponse(final Object res) {
                final JSONObject response = (JSONObject) res;
                if (Utils.checkError(SignupActivity.this, response)) {
                    pd.dismiss();
                } else {
                    try {
                        SharedPreferences.Editor e = AppCache.getInstance().getSharedPreferences().edit();
                        User user = AppCache.getInstance().getUser();
                        ServerResponseParser.parseUser(user, response.getJSONObject("user"));
                        e.putString("token", response.getString("access_token"));
                        e.putString("email_validation", response.getString("mail_validation"));
                        e.putString("username", id);
                        // Removing "password" means only the token and username are kept in
                        // preferences after login.
                        e.remove("password");
                        // apply() writes asynchronously, so these values are not guaranteed to be
                        // on disk when the callback returns.
                        e.apply();

                        // Sets the static token used by ServerRequestHelper.
                        ServerRequestHelper.accessToken = response.getString("access_token");

                        Utils.AWS_initS3Client(new Callback<Boolean>() {
                            @Override
                            public void callback(Boolean object) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        // At this point isSignedUp is true, so switchLayout shows
                                        // the profile form unless isBirthday is set.
                                        switchLayout();
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pd.dismiss();
                    }
                }
            }
        });
    }


    /**
     * Registered in onStart and removed in onStop. It hops to the UI thread because refreshProfile
     * touches mProfileIcon.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {

        @Override
        public void onProfileUpdated() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshProfile();
                }
            });
        }

    };
    /**
     * Loads the cached user's icon URL into mProfileIcon with the circular pink display option.
     */
    private void refreshProfile() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(AppCache.getInstance().getUser().getProfileIconUrl(), mProfileIcon, LayoutUtil.OPTION_CIRCLE_PINK);
    }

    /**
     * Requires a non-blank nickname and a chosen gender (non-null tag); the birthday is optional.
     * With showLoading false, the dialog is created but never shown, and its dismiss calls still
     * run.
     */
    private void sendProfile(boolean showLoading) {
        final String nickname = mNicknameInput.getText().toString();
        final String gender = (String) mGenderInput.getTag();
        final DateTime birthday = (DateTime) mBirthdayInput.getTag();

        if (nickname == null || nickname.trim().isEmpty() || gender == null) {
            Toast.makeText(SignupActivity.this, R.string.login_signup_error_input, Toast.LENGTH_SHORT).show();
        } else {
            final LoadingDialog pd = new LoadingDialog(SignupActivity.this);
            if(showLoading) {
                pd.setMessage(getText(R.string.login_user_info));
                pd.setCancelable(false);
                pd.show();
            }

            Map<String, String> userInfos = new HashMap<String, String>();
            userInfos.put("gender", gender);
            userInfos.put("nickname", nickname);
            if(birthday != null) {
                // The birthday is sent as date only, for example 1990-03-07, dropping the time of
                // day kept in the tag.
                userInfos.put("birthday", birthday.toString("yyyy-MM-dd"));
            }
            ServerRequestHelper.setUserInfo(userInfos, new ServerResponseHandler() {

                @Override
                public void handleResponse(final Object res) {
                    final JSONObject response = (JSONObject) res;
                    if (!Utils.checkError(SignupActivity.this, response)) {
                        try {
                            User user = AppCache.getInstance().getUser();
                            ServerResponseParser.parseUser(user, response.getJSONObject("user"));
                            // A returned status of "couple" goes to the main screen; any other
                            // status goes to matching and finishes this screen. On a server error
                            // or JSON failure, the user stays here with the dialog dismissed.
                            if(user.status.equals("couple")){
                                BaseApplication.startMainActivity(SignupActivity.this);
                            } else {
                                pd.dismiss();
                                Intent it = new Intent(SignupActivity.this, MatchingActivity.class);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pd.dismiss();
                        }
                    } else {
                        pd.dismiss();
                    }
                }

            });
        }
    }
}
