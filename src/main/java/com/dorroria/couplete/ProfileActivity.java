/*
 * Shows the signed-in user's profile and the partner's profile on one screen, and lets the user
 * edit the fields behind them. onCreate reads both User objects from AppCache and binds the header
 * views. Tapping either profile image moves focus to that side through wireUserProfile, which
 * redraws both headers, dims the unfocused side and puts that side's PreferencesFragment into
 * content_frame. When the fragment attaches, onFragmentAttached puts listeners on its preferences.
 * These listeners check the input and send nickname, phone or birthday to the server through
 * ServerRequestHelper; the local User and views change only if Utils.checkError reports no error.
 * isFocusOnUser is the shared state that lets onResume redraw the same side.
 */
package com.dorroria.couplete;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.fragments.PreferencesFragment;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.EditTextValuePreference;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements PreferencesFragment.OnFragmentAttachedListener {

    /**
     * Request code used for both photo-change launches; onActivityResult does not branch on it and
     * only forwards to super.
     */
    final private static int CHANGE_PROFILE_PHOTO = 1268;
    /**
     * Read once in onCreate and dereferenced without null checks afterwards (wireUserProfile, the
     * help listener), so both must be present in AppCache when the screen opens.
     */
    private User user, partner;
    /**
     * Which side is active: true for the user, false for the partner. The image taps set it before
     * calling wireUserProfile, and onResume reads it back.
     */
    private boolean isFocusOnUser = true;

    private ImageView userProfileImageView;
    private ImageButton userProfileChangeButton;
    private TextView userNicknameView;
    private TextView userBirthdayView;

    private ImageView partnerProfileImageView;
    private ImageButton partnerProfileChangeButton;
    private TextView partnerNicknameView;
    private TextView partnerBirthdayView;

    /**
     * Built lazily the first time each side gets focus and reused on later switches, except on API
     * 15 and lower where they are cleared after every use.
     */
    private PreferencesFragment userPreferencesFragment;
    private PreferencesFragment partnerPreferencesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // If the toolbar lookup or the action bar fails, the exception goes to Crashlytics and the
        // screen carries on without the up arrow.
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The context is handed to AppCache before the singleton is fetched.
        AppCache.setContext(this);
        AppCache appCache = AppCache.getInstance();

        user = appCache.getUser();
        partner = appCache.getPartner();

        userProfileImageView = (ImageView) findViewById(R.id.profile_icon);
        userProfileChangeButton = (ImageButton) findViewById(R.id.change_photo_button_user);
        userNicknameView = (TextView) findViewById(R.id.profile_nickname);
        userBirthdayView = (TextView) findViewById(R.id.profile_birthday_user);

        partnerProfileImageView = (ImageView) findViewById(R.id.profile_icon_partner);
        partnerProfileChangeButton = (ImageButton) findViewById(R.id.change_photo_button_partner);
        partnerNicknameView = (TextView) findViewById(R.id.profile_nickname_partner);
        partnerBirthdayView = (TextView) findViewById(R.id.profile_birthday_partner);

        // Tapping a photo only switches focus; it opens no editor.
        userProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFocusOnUser = true;
                wireUserProfile(true);
            }
        });
        partnerProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFocusOnUser = false;
                wireUserProfile(false);
            }
        });

        // Both change buttons open ChangeProfilePhotoActivity, and the "user" extra tells it which
        // profile is meant: true for the user's own, false for the partner's.
        userProfileChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChangeProfilePhotoActivity.class);
                intent.putExtra("user", true);
                startActivityForResult(intent, CHANGE_PROFILE_PHOTO);
            }
        });

        partnerProfileChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChangeProfilePhotoActivity.class);
                intent.putExtra("user", false);
                startActivityForResult(intent, CHANGE_PROFILE_PHOTO);
            }
        });

        // First draw. onResume runs right after onCreate and calls wireUserProfile again, so on
        // first launch the fragment replace happens twice with the same fragment.
        wireUserProfile(isFocusOnUser);
    }

    /**
     * Each call rebuilds both headers from the current user and partner objects, including image
     * URLs. It then applies the focus styling and commits the focused side's fragment. A null
     * birthday shows as an empty string instead of a formatted date.
     */
    private void wireUserProfile(final boolean focusUser) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        // Update profiles
        imageLoader.displayImage(user.getProfileIconUrl(), userProfileImageView, LayoutUtil.OPTION_CIRCLE_PINK);
        imageLoader.displayImage(partner.getProfileIconUrl(), partnerProfileImageView, LayoutUtil.OPTION_CIRCLE_PINK);

        userNicknameView.setText(user.nickname);
        userBirthdayView.setText(user.birthday != null ? user.birthday.toString(Utils.getSemiLongDateTimeFormatter()) : "");
        partnerNicknameView.setText(partner.nickname);
        partnerBirthdayView.setText(partner.birthday != null ? partner.birthday.toString(Utils.getSemiLongDateTimeFormatter()) : "");

        // The focused side gets full opacity and an enabled change button. The other side drops to
        // 0.35 alpha and its button is disabled, so only the focused profile can start a photo
        // change. The action bar title follows the focus.
        if (focusUser) {
            userProfileImageView.setAlpha(1.0f);
            userProfileChangeButton.setAlpha(1.0f);
            userProfileChangeButton.setEnabled(true);
            userBirthdayView.setAlpha(1.0f);
            userNicknameView.setAlpha(1.0f);
            partnerProfileImageView.setAlpha(0.35f);
            partnerProfileChangeButton.setAlpha(0.35f);
            partnerProfileChangeButton.setEnabled(false);
            partnerBirthdayView.setAlpha(0.35f);
            partnerNicknameView.setAlpha(0.35f);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.profile_my_profile);
            }
        } else {
            userProfileImageView.setAlpha(0.35f);
            userProfileChangeButton.setAlpha(0.35f);
            userProfileChangeButton.setEnabled(false);
            userBirthdayView.setAlpha(0.35f);
            userNicknameView.setAlpha(0.35f);
            partnerProfileImageView.setAlpha(1.0f);
            partnerProfileChangeButton.setAlpha(1.0f);
            partnerProfileChangeButton.setEnabled(true);
            partnerBirthdayView.setAlpha(1.0f);
            partnerNicknameView.setAlpha(1.0f);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.profile_partner_profile);
            }
        }
        userProfileChangeButton.requestLayout();
        partnerProfileChangeButton.requestLayout();


        // Update preferences
        partnerProfileChangeButton.setVisibility(View.GONE); // TODO 임시로

        // The fragment's XML is passed as the "resourceId" argument: settings_profile for the
        // user, settings_profile_partner for the partner. The arguments are set only at creation,
        // before the fragment is ever committed.
        PreferencesFragment selfFragment;
        if (focusUser) {
            if (userPreferencesFragment == null) {
                userPreferencesFragment = new PreferencesFragment(false);
                Bundle userArgs = new Bundle();
                userArgs.putInt("resourceId", R.xml.settings_profile);
                userPreferencesFragment.setArguments(userArgs);
            }
            selfFragment = userPreferencesFragment;
        } else {
            if (partnerPreferencesFragment == null) {
                partnerPreferencesFragment = new PreferencesFragment(false);
                Bundle partnerArgs = new Bundle();
                partnerArgs.putInt("resourceId", R.xml.settings_profile_partner);
                partnerPreferencesFragment.setArguments(partnerArgs);
            }
            selfFragment = partnerPreferencesFragment;
        }

        // Only the fields are cleared; selfFragment still holds the instance for this transaction,
        // and the next switch builds a fresh one.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // On API 15 and lower, fragments are recreated on every switch
            userPreferencesFragment = null;
            partnerPreferencesFragment = null;
        }

        // replace removes whichever fragment content_frame currently holds, so only one side's
        // preferences are ever shown.
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.content_frame, selfFragment);
        tran.commit();

        // commit() only schedules the transaction on the main thread, so the fragment attaches
        // after this method returns and the listener is already in place when onFragmentAttached
        // fires.
        selfFragment.setOnFragmentAttachedListener(this);
    }

    @Override
    protected void onDestroy() {
        // The view tree is recycled through RecycleUtils before super.onDestroy, and a collection
        // is then requested.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws with the stored focus, so on return from another screen the headers are rebuilt
        // from the current User fields and URLs.
        wireUserProfile(isFocusOnUser);
        Utils.LOG(getClass().getSimpleName(), "onResume");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is handled like Back, so it also records the unlock time; the method then still
            // returns super's result.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Saves the current time as the last unlock time in AppCache before the activity finishes.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the nickname to the server. On success it stores the nickname in user, updates the
     * header and calls NotificationHandler.callOnProfileUpdated. When checkError reports an error,
     * user and the header are left unchanged.
     */
    private void postNickname(final String nickname) {
        ServerRequestHelper.setUserInfo("nickname", nickname, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                if (!Utils.checkError(ProfileActivity.this, res)) {
                    user.nickname = nickname;
                    userNicknameView.setText(user.nickname);
                    NotificationHandler.callOnProfileUpdated();
                }
            }
        });
    }

    /**
     * There is no header view for the phone number, so success updates only user.phoneNum and
     * notifies.
     */
    private void postPhoneNumber(final String phoneNo) {
        ServerRequestHelper.setUserInfo("phone_number", phoneNo, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                if (!Utils.checkError(ProfileActivity.this, res)) {
                    user.phoneNum = phoneNo;

                    NotificationHandler.callOnProfileUpdated();
                }
            }
        });
    }

    private void postBirthday(final DateTime birthday) {
        // The birthday goes to the server as yyyy-MM-dd, e.g. 1990-03-07. Success also calls
        // callOnAnniversaryUpdated besides the profile update.
        ServerRequestHelper.setUserInfo("birthday", birthday.toString("yyyy-MM-dd"), new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                if (!Utils.checkError(ProfileActivity.this, res)) {
                    user.birthday = birthday;
                    userBirthdayView.setText(user.birthday != null ? user.birthday.toString(Utils.getSemiLongDateTimeFormatter()) : "");

                    NotificationHandler.callOnProfileUpdated();
                    NotificationHandler.callOnAnniversaryUpdated();
                }
            }
        });
    }

    /**
     * Accepts, in order: an optional prefix (2–4 digits, optionally in parentheses, or a run of
     * "+"/1–9 characters followed by 1–2 digits), an optional dash or space, an optional 2–3 digit
     * group, another optional separator, and then either 7–8 digits or two 3–4 digit groups split
     * by a dash or space. Example: "010-1234-5678" matches as prefix "010", "-", empty middle
     * group, then "1234-5678".
     */
    private static boolean validatePhoneNumber(String phoneNo) {
        return phoneNo.matches("^(([(]?(\\d{2,4})[)]?)|(\\d{2,4})|([+1-9]+\\d{1,2}))?[-\\s]?(\\d{2,3})?[-\\s]?((\\d{7,8})|(\\d{3,4}[-\\s]\\d{3,4}))$");
    }

    /**
     * The two XML resources define different keys, so every lookup may return null, and only the
     * preferences found get listeners. The partner screen is detected through "help_partner" and
     * "username_partner".
     */
    @Override
    public void onFragmentAttached(PreferencesFragment fragment) {
        Preference nicknamePreference = fragment.getPreferenceManager().findPreference("nickname"),
                phoneNumberPreference = fragment.getPreferenceManager().findPreference("phone"),
                birthdayPreference = fragment.getPreferenceManager().findPreference("birthday"),
                usernamePreference = fragment.getPreferenceManager().findPreference("username"); // for user only

        // In case of partner's
        Preference helpButton = fragment.getPreferenceManager().findPreference("help_partner");
        // Wired only when the partner has a username. A "facebook_" username shares a fixed text.
        // Any other username first asks the server for a help URL and shares that asynchronously.
        // Returning true marks the click as handled in both cases.
        if(helpButton != null && partner.username != null) {
            helpButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(partner.username.startsWith("facebook_")) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.settings_partner_help_facebook));
                        shareIntent.setType("text/plain");

                        startActivity(Intent.createChooser(shareIntent, getText(R.string.settings_partner_help_choose)));
                    } else {
                        ServerRequestHelper.getPartnerHelpUrl(partner.username, new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                JSONObject res = (JSONObject) response;

                                try {
                                    if (Utils.checkError(ProfileActivity.this, res)) {
                                        return;
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // Every "%s" in the template becomes the server's "result"
                                    // value and every "@" becomes partner.username. A missing
                                    // "result" key throws inside the try, so no share sheet
                                    // appears.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.settings_partner_help_email).toString().replace("%s", res.getString("result")).replace("@", partner.username));
                                    shareIntent.setType("text/plain");

                                    startActivity(Intent.createChooser(shareIntent, getText(R.string.settings_partner_help_choose)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                    return true;
                }
            });
        }

        // In case of username (facebook login)
        if(usernamePreference == null) {
            // The user XML uses "username", the partner XML "username_partner"; this fallback lets
            // the block at the end handle either one.
            usernamePreference = fragment.getPreferenceManager().findPreference("username_partner"); // for partner

        }


        if (nicknamePreference != null) {
            nicknamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Newlines are turned into spaces before the length check. 1–16 characters are
                    // posted; an empty or 17-character value shows a toast, and returning false
                    // keeps the old value in the preference.
                    String newNickname = newValue.toString().replace("\n", " ");
                    if (newNickname.length() > 16 || newNickname.isEmpty()) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.settings_nickname_input), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    postNickname(newNickname);

                    return true;
                }
            });
        }

        if (phoneNumberPreference != null) {
            phoneNumberPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An invalid number shows a toast and returns false, so the preference is not
                    // updated and nothing is sent.
                    if (!validatePhoneNumber(newValue.toString())) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.matching_phone_input), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    postPhoneNumber(newValue.toString());

                    return true;
                }
            });
        }

        if (birthdayPreference != null) {
            birthdayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The raw value goes into Joda's DateTime constructor, which throws
                    // IllegalArgumentException for types it cannot convert. The listener itself
                    // does no range check.
                    DateTime dateTime = new DateTime(newValue);
                    postBirthday(dateTime);
                    return true;
                }
            });
        }

        if( usernamePreference != null) {
            // The username preference is assumed to be an EditTextValuePreference. For a
            // "facebook_" account a hint is forced in place of the stored value.
            String username = ((EditTextValuePreference) usernamePreference).getText();

            if (username != null && username.startsWith("facebook_")) {
                ((EditTextValuePreference) usernamePreference).setHint(getString(R.string.settings_account_login_as_facebook));
                ((EditTextValuePreference) usernamePreference).setShowHintForce(true);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking starts here and stops in onStop, matching the visible
        // lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
