/*
 * Hosts the settings screen and attaches behaviour to its entries once the preference fragment is
 * attached. onCreate builds a PreferencesFragment from the launching intent and registers this
 * activity as its attach listener. onFragmentAttached then finds each preference by key and
 * installs click or change listeners. Depending on the entry, these open dialogs, launch a screen,
 * start or stop the lock screen service, send a value to the server, or drop cached schedule and
 * anniversary data and fire notification callbacks so dependent views reload. Leaving through back
 * or the home arrow stores the current time as the last unlock time in AppCache.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.dialogs.LockDialog;
import com.dorroria.couplete.dialogs.TeamDialog;
import com.dorroria.couplete.fragments.PreferencesFragment;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.services.LockScreenService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.ScheduleCache;

import org.joda.time.DateTime;

/**
 * Implements the fragment's attach callback so listeners are bound through the fragment's own
 * preference manager, after the fragment has attached.
 */
public class SettingsActivity extends FragmentActivity implements PreferencesFragment.OnFragmentAttachedListener {

    public static final String EXTRA_KEY_RESOURCE = "resourceId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on a fresh start; on recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy over android.R.id.content.
        if (savedInstanceState == null) {
            Intent it = getIntent();
            if(it != null) {
                // isProfile defaults to true when the extra is absent, and the whole extras bundle
                // is also passed as fragment arguments.
                PreferencesFragment fragment = new PreferencesFragment(it.getBooleanExtra("isProfile", true));
                fragment.setArguments(it.getExtras());
                // The listener is set before the transaction is committed, so it is already in
                // place when the fragment calls back on attach.
                fragment.setOnFragmentAttachedListener(this);
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar home arrow is routed through onBackPressed, so it also updates the
            // last unlock time.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
        }

        // The superclass result is returned for every item, including home, which was already
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Records the moment of leaving settings as the last unlock time in the shared AppCache
        // singleton, before the activity finishes.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onBackPressed();
    }

    @Override
    public void onFragmentAttached(final PreferencesFragment fragment) {
        // findPreference returns null when the fragment's hierarchy lacks a key, so each listener
        // below is bound only behind a null check.
        Preference preferenceTeam = fragment.getPreferenceManager().findPreference("preference_team");
        Preference preferenceTrans = fragment.getPreferenceManager().findPreference("preference_translator");
        // These references are final because the anonymous listeners capture them; the password
        // listener uses its own reference to uncheck the box.
        final Preference preferencePassword = fragment.getPreferenceManager().findPreference("setting_lock_password_on_off");
        final Preference preferenceMenses = fragment.getPreferenceManager().findPreference("settings_menses_period");
        final Preference preferenceChatBackground = fragment.getPreferenceManager().findPreference("settings_chat_background_type");
        final Preference preferenceLocker = fragment.getPreferenceManager().findPreference("settings_locker_onoff");
        final Preference preferenceHoliday = fragment.getPreferenceManager().findPreference("settings_calendar_show_holidays");
        final Preference preferenceAnniversary100day = fragment.getPreferenceManager().findPreference("settings_anniversary_show_100day");
        final Preference preferenceAnniversaryYearly = fragment.getPreferenceManager().findPreference("settings_anniversary_show_yearly");
        final Preference preferenceAnniversaryBirthday = fragment.getPreferenceManager().findPreference("settings_anniversary_show_birthday");

        if(preferenceTeam != null) {
            preferenceTeam.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TeamDialog teamDialog = new TeamDialog(SettingsActivity.this);
                    teamDialog.setCanceledOnTouchOutside(true);
                    teamDialog.show();
                    // Returning false reports the click as not consumed, leaving the preference's
                    // default click handling in effect.
                    return false;
                }
            });
        }

        if(preferenceTrans != null) {
            preferenceTrans.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
                    alert.setPositiveButton("Want to be a translator? :)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // ACTION_VIEW with an https URI is resolved by the system to an app
                            // that can open web pages.
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/forms/d/FORM_ID/viewform?c=0&w=1"));
                            startActivity(it);
                        }
                    });
                    alert.setTitle("Special Thanks");
                    // The credits text is built in code as one string with newline separators, not
                    // read from resources.
                    alert.setMessage("French: Alex Morel\n" +
                            "Spanish: SunnyRiver42\n" +
                            "Portuguese: Lucas Pereira\n" +
                            "Japanese: Hana Sato & BLUEFOX (ORGA)\n" +
                            "Chinese: CX202 (ORGB)\n" +
                            "Indonesian: Dewi Santoso\n" +
                            "Russian: Ivan Petrov, Olga Smirnova\n" +
                            "German: Jonas Weber");
                    alert.show();
                    return false;
                }
            });
        }

        if(preferencePassword != null) {
            preferencePassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // A checkbox preference delivers its new state boxed as a Boolean; true means
                    // the lock is being turned on.
                    boolean isChecked = (Boolean) value;

                    if (isChecked) {
                        // Turning the lock on opens a password submit dialog, but the new checked
                        // state is accepted right away by the true returned below, so a cancel has
                        // to undo it by hand.
                        LockDialog ld = new LockDialog(SettingsActivity.this, LockDialog.TYPE_LOCK_SUBMIT);
                        ld.setCancelable(true);
                        ld.setCanceledOnTouchOutside(true);
                        ld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancel path: the stored password is removed and the box
                                // unchecked, so the preference never shows on without a password
                                // behind it.
                                AppCache.getInstance().getSharedPreferences().edit().remove("setting_lock_password").apply();
                                ((CheckBoxPreference)preferencePassword).setChecked(false);
                            }
                        });
                        ld.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Runs on both submit and cancel: the soft keyboard left open by
                                // password entry is hidden using the focused view's window token.
                                // With no focused view there is nothing to hide.
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            }
                        });
                        ld.show();
                    } else {
                        // Turning the lock off deletes the stored password from shared preferences
                        // at once.
                        AppCache.getInstance().getSharedPreferences().edit().remove("setting_lock_password").apply();
                    }

                    // true lets the new checked state be saved.
                    return true;
                }
            });
        }

        if(preferenceMenses != null) {
            preferenceMenses.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    int period = (Integer) value;

                    // The new period goes to the server as a string field of the couple record.
                    // Only after the response handler runs are the calendar and schedule caches
                    // cleared and schedule listeners notified with null, so views reload with the
                    // updated period. The preference is accepted immediately, whatever the
                    // request's outcome.
                    ServerRequestHelper.putCouple("period", String.valueOf(period),
                            new ServerResponseHandler(){
                                @Override
                                public void handleResponse(Object response) {
                                    CalendarCache.getInstance().clear();
                                    ScheduleCache.getInstance().clear();
                                    NotificationHandler.callOnScheduleAdded(null);
                                }
                            });
                    return true;
                }
            });
        }

        if(preferenceChatBackground != null) {
            preferenceChatBackground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list value is a string index: "0" and "2" both clear the custom
                    // background path, "1" opens ChangeBackgroundActivity to pick an image, and
                    // any other value changes nothing but is still accepted.
                    switch ((String) newValue) {
                        case "0":   // default
                            AppCache.getInstance().setBackgroundImagePath(null);
                            break;
                        case "1": { // choose image
                            // The activity starts without waiting for a result, so the picked
                            // image is stored by ChangeBackgroundActivity, not here.
                            Intent intent = new Intent(SettingsActivity.this, ChangeBackgroundActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case "2": {
                            AppCache.getInstance().setBackgroundImagePath(null);
                            break;
                        }
                    }

                    return true;
                }
            });
        }

        if(preferenceLocker != null) {
            preferenceLocker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new switch state decides whether LockScreenService is started or
                    // stopped, using the application context for the intent.
                    final boolean useLocker = (Boolean)newValue;

                    if(useLocker) {
                        startService(new Intent(BaseApplication.getContext(), LockScreenService.class));
                    } else {
                        stopService(new Intent(BaseApplication.getContext(), LockScreenService.class));
                    }

                    return true;
                }
            });
        }

        if(preferenceHoliday != null) {
            preferenceHoliday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Toggling holidays clears only the schedule cache, not the calendar cache,
                    // then notifies schedule listeners with null so they rebuild.
                    ScheduleCache.getInstance().clear();
                    NotificationHandler.callOnScheduleAdded(null);
                    return true;
                }
            });
        }

        if(preferenceAnniversaryYearly != null) {
            preferenceAnniversaryYearly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Nulling the anniversary list discards the cached entries so they are rebuilt
                    // under the new setting, and listeners are told anniversaries changed.
                    ScheduleCache.getInstance().setAnniversaries(null);
                    NotificationHandler.callOnAnniversaryUpdated();

                    return true;
                }
            });
        }

        if(preferenceAnniversary100day != null) {
            preferenceAnniversary100day.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same reset as the yearly toggle: the cached anniversaries are dropped and
                    // listeners notified.
                    ScheduleCache.getInstance().setAnniversaries(null);
                    NotificationHandler.callOnAnniversaryUpdated();

                    return true;
                }
            });
        }

        if(preferenceAnniversaryBirthday != null) {
            preferenceAnniversaryBirthday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The birthday toggle performs the identical anniversary reset and
                    // notification.
                    ScheduleCache.getInstance().setAnniversaries(null);
                    NotificationHandler.callOnAnniversaryUpdated();

                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the activity start to Google Analytics, paired with the stop report in onStop so
        // the visit is measured between the two.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports the activity stop to Google Analytics after the superclass stop, closing the
        // span opened in onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
