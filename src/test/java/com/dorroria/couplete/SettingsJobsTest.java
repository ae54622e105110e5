package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.LockDialog;
import com.dorroria.couplete.dialogs.NoticeDialog;
import com.dorroria.couplete.dialogs.TeamDialog;
import com.dorroria.couplete.services.LockScreenService;
import com.dorroria.couplete.util.AppCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Jobs H1-H10: the More tab, profile and settings screens, locks, help pages, feedback, prompts. */
public class SettingsJobsTest extends AppTestBase {

    static {
        // The replacement S3's ETag header arrives as "Etag" (the JDK server normalises header
        // names), which this SDK reads case-sensitively: skip its client-side MD5 check of uploads.
        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
    }

    @After
    public void unlock() {
        BaseApplication.isLocked = false;
        AppCache.getInstance().setLastUnlockTime(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SOGMAUM", 0);
    }

    static JSONObject user(String token) throws Exception {
        return call("GET", "/api/v2/user", "access_token", token).getJSONObject("user");
    }

    /** The main screen, once it has stored the couple's home info (as it has long before a user reaches the settings). */
    static BaseActivity main(String token) throws Exception {
        BaseActivity main = openMain(token);
        waitFor(() -> prefs().getString("partner_nickname", null) != null);
        return main;
    }

    /** Opens tab 4 with the tab strip and taps the grid item at the given position; returns the started screen. */
    static Activity openMoreItem(BaseActivity main, int position) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(BaseActivity.FRAGMENT_SETTINGS).performClick();
        idle();
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        return follow(main);
    }

    /** Settings from the More grid (item 2 outside Korean, where FAQ is left out). */
    static Activity openSettings(String token) throws Exception {
        Activity settings = openMoreItem(main(token), 2);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** The preference fragment an activity shows. */
    static PreferenceFragment fragment(Activity a) {
        idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(
                a instanceof ProfileActivity ? R.id.content_frame : android.R.id.content);
    }

    /** Taps the preference with the given key in the fragment's list, as a user would. */
    static Preference tap(PreferenceFragment f, String key) {
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static void ok(DialogPreference p) {
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into an edit-text preference's dialog and presses OK. */
    static void enter(PreferenceFragment f, String key, String text) {
        EditTextPreference p = (EditTextPreference) tap(f, key);
        p.getEditText().setText(text);
        ok(p);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent nextStarted(Activity a, Class<?> type) {
        Intent it;
        while ((it = shadowOf(a).getNextStartedActivity()) != null) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(type.getName())) return it;
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    /** H1: tab 4 grid item 0 opens my profile; a new nickname goes to the server and onto the screen. */
    @Test
    public void editProfileNickname() throws Exception {
        final String[] c = couple();
        final Activity profile = openMoreItem(main(c[0]), 0);
        assertEquals(ProfileActivity.class, profile.getClass());
        enter(fragment(profile), "nickname", "Romy");
        waitFor(() -> "Romy".equals(user(c[0]).optString("nickname")));
        waitFor(() -> "Romy".equals(text(profile, R.id.profile_nickname)));
    }

    /** H1 rules: an empty or too long nickname and a malformed phone are refused; phone and birthday are sent as typed / yyyy-MM-dd. */
    @Test
    public void profileInputRules() throws Exception {
        final String[] c = couple();
        Activity profile = openMoreItem(main(c[0]), 0);
        PreferenceFragment f = fragment(profile);
        enter(f, "nickname", "");
        assertEquals(profile.getString(R.string.settings_nickname_input), ShadowToast.getTextOfLatestToast());
        enter(f, "nickname", "ThisNameIsFarTooLong");
        enter(f, "phone", "12ab");
        assertEquals(profile.getString(R.string.matching_phone_input), ShadowToast.getTextOfLatestToast());
        assertEquals("Romeo", prefs().getString("nickname", null));
        enter(f, "phone", "010-1234-5678");
        waitFor(() -> "010-1234-5678".equals(user(c[0]).optString("phone_number")));
        DialogPreference birthday = (DialogPreference) tap(f, "birthday");
        android.widget.DatePicker picker = find(birthday.getDialog().getWindow().getDecorView(), android.widget.DatePicker.class);
        picker.updateDate(1990, 4, 21);
        ok(birthday);
        waitFor(() -> "1990-05-21".equals(user(c[0]).optString("birthday")));
        assertEquals("Romeo", user(c[0]).optString("nickname"));
    }

    /** Sets my profile picture from the profile's photo button: picks and crops an image; returns the stored key. */
    static String setProfilePhoto(final String token) throws Exception {
        Activity profile = openMoreItem(main(token), 0);
        profile.findViewById(R.id.change_photo_button_user).performClick();
        assertTrue(shadowOf(profile).peekNextStartedActivity().getBooleanExtra("user", false));
        final Activity photo = follow(profile);
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File src = new File(photo.getCacheDir(), "picked.jpg");
        jpeg(src);
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()));
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        waitFor(() -> !user(token).isNull("profile_pic"));
        waitFor(photo::isFinishing);
        return user(token).getString("profile_pic");
    }

    /** H2: the photo button picks and crops an image, uploads it to S3 under my folder and sets it as my profile picture. */
    @Test
    public void changeOwnProfilePhoto() throws Exception {
        final String[] c = couple();
        String key = setProfilePhoto(c[0]);
        assertTrue(key, key.startsWith(user(c[0]).getString("username") + "/profile_"));
        assertEquals(key, prefs().getString("profile_pic", null));
        java.net.HttpURLConnection s3 = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("couplete.server") + "/couplete/" + key).openConnection();
        assertEquals(200, s3.getResponseCode());
    }

    /** H2 rule: with a picture set, the list offers delete, which clears it on the server. */
    @Test
    public void deleteProfilePhoto() throws Exception {
        final String[] c = couple();
        call("PUT", "/api/v2/user", "access_token", c[0], "profile_pic", "old.jpg");
        Activity profile = openMoreItem(main(c[0]), 0);
        profile.findViewById(R.id.change_photo_button_user).performClick();
        final Activity photo = follow(profile);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(1);
        waitFor(photo::isFinishing);
        assertTrue(user(c[0]).isNull("profile_pic"));
    }

    /** H3: on the partner's side, the help entry fetches a reset link and shares it. */
    @Test
    public void sendPartnerPasswordHelp() throws Exception {
        String[] c = couple();
        // Photo keys hold the owner's username ("<username>/<file>"), from which the app learns the partner's.
        String herName = user(c[1]).getString("username");
        setProfilePhoto(c[1]);
        freshProcess(); // he opens the app on his own phone
        final Activity profile = openMoreItem(main(c[0]), 0);
        profile.findViewById(R.id.profile_icon_partner).performClick();
        assertEquals(herName, ((android.preference.EditTextPreference) fragment(profile).findPreference("username_partner")).getText());
        tap(fragment(profile), "help_partner");
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("/auth/v1/help/password/reset?code="));
    }

    /** H3 rule: a partner signed in with Facebook has no password; the fixed text is shared without asking the server. */
    @Test
    public void partnerHelpForFacebookAccount() throws Exception {
        String[] c = couple();
        call("PUT", "/api/v2/user", "access_token", c[1], "profile_pic", "facebook_1234/p.jpg");
        Activity profile = openMoreItem(main(c[0]), 0);
        profile.findViewById(R.id.profile_icon_partner).performClick();
        tap(fragment(profile), "help_partner");
        Intent send = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(profile.getText(R.string.settings_partner_help_facebook).toString(),
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /** H4: a woman's settings hold the cycle length; a new one is sent to the server. */
    @Test
    public void changeMensesPeriod() throws Exception {
        final String[] c = couple();
        Activity settings = openSettings(c[1]);
        DialogPreference period = (DialogPreference) tap(fragment(settings), "settings_menses_period");
        NumberPicker picker = find(period.getDialog().getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(31);
        ok(period);
        waitFor(() -> call("GET", "/api/v2/resource", "access_token", c[0], "fields", "couple.fields(period)")
                .getJSONObject("couple").optInt("period") == 31);
        assertEquals(31, prefs().getInt("settings_menses_period", 0));
    }

    /** H4 rules: a man's settings have no cycle length; local toggles and the chat background choice. */
    @Test
    public void settingsScreensAndToggles() throws Exception {
        String[] c = couple();
        Activity settings = openSettings(c[0]);
        PreferenceFragment f = fragment(settings);
        assertNull(f.findPreference("settings_menses_period"));
        assertNotNull(f.findPreference("settings_share_menses"));
        assertTrue(prefs().getBoolean("settings_share_cover", true));
        tap(f, "settings_share_cover");
        assertFalse(prefs().getBoolean("settings_share_cover", true));
        Preference background = tap(f, "settings_chat_background_type");
        AlertDialog choices = (AlertDialog) ((DialogPreference) background).getDialog();
        shadowOf(choices).clickOnItem(1);
        idle();
        assertNotNull(nextStarted(settings, ChangeBackgroundActivity.class));
        assertEquals("1", prefs().getString("settings_chat_background_type", null));
    }

    static LockDialog typePin(String pin) {
        LockDialog d = (LockDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.settings_lock_digit_1, R.id.settings_lock_digit_2, R.id.settings_lock_digit_3, R.id.settings_lock_digit_4};
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        return d;
    }

    /** H5: switching the PIN on asks for four digits and stores them; switching it off drops them. */
    @Test
    public void setAndClearPin() throws Exception {
        Activity settings = openSettings(couple()[0]);
        PreferenceFragment f = fragment(settings);
        CheckBoxPreference onOff = (CheckBoxPreference) tap(f, "setting_lock_password_on_off");
        LockDialog d = typePin("0703");
        d.findViewById(R.id.settings_lock_submit).performClick();
        idle();
        assertEquals("0703", prefs().getString("setting_lock_password", null));
        assertTrue(onOff.isChecked());
        assertFalse(d.isShowing());
        tap(f, "setting_lock_password_on_off");
        assertNull(prefs().getString("setting_lock_password", null));
        assertFalse(onOff.isChecked());
    }

    /** H5 rules: an incomplete PIN is refused; cancelling the dialog leaves the lock off. */
    @Test
    public void pinDialogRefusesAndCancels() throws Exception {
        Activity settings = openSettings(couple()[0]);
        CheckBoxPreference onOff = (CheckBoxPreference) tap(fragment(settings), "setting_lock_password_on_off");
        LockDialog d = (LockDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.settings_lock_digit_1)).setText("1");
        ((EditText) d.findViewById(R.id.settings_lock_digit_2)).setText("2");
        d.findViewById(R.id.settings_lock_submit).performClick();
        assertEquals(settings.getString(R.string.settings_lock_please_enter_password), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        d.cancel();
        idle();
        assertFalse(onOff.isChecked());
        assertFalse(prefs().getBoolean("setting_lock_password_on_off", true));
        assertNull(prefs().getString("setting_lock_password", null));
    }

    static void press(Activity lock, String digits) {
        int[] ids = {R.id.password_lock_digit_0, R.id.password_lock_digit_1, R.id.password_lock_digit_2, R.id.password_lock_digit_3,
                R.id.password_lock_digit_4, R.id.password_lock_digit_5, R.id.password_lock_digit_6, R.id.password_lock_digit_7,
                R.id.password_lock_digit_8, R.id.password_lock_digit_9};
        for (char ch : digits.toCharArray()) lock.findViewById(ids[ch - '0']).performClick();
        idle();
    }

    /** H6: with a PIN stored, opening the app asks for it; a wrong one is refused, the right one unlocks. */
    @Test
    public void unlockWithPin() throws Exception {
        String[] c = couple();
        prefs().edit().putString("setting_lock_password", "0703").commit();
        BaseActivity main = openMain(c[0]);
        Intent it = nextStarted(main, PasswordLockActivity.class);
        assertNotNull(it);
        Activity lock = Robolectric.buildActivity(PasswordLockActivity.class, it).setup().get();
        press(lock, "0704");
        assertEquals(lock.getString(R.string.settings_lock_fail_message), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertTrue(BaseApplication.isLocked);
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        press(lock, "0703");
        assertTrue(lock.isFinishing());
        assertFalse(BaseApplication.isLocked);
        assertNotNull(AppCache.getInstance().getLastUnlockTime());
    }

    /** H6 rule: back within 10 s of leaving, no PIN is asked; after longer, it is. */
    @Test
    public void pinAskedOnlyAfterTenSeconds() throws Exception {
        String[] c = couple();
        prefs().edit().putString("setting_lock_password", "0703").commit();
        AppCache.getInstance().setLastUnlockTime(org.joda.time.DateTime.now());
        BaseActivity main = openMain(c[0]);
        assertNull(nextStarted(main, PasswordLockActivity.class));
        android.app.Instrumentation inst = new android.app.Instrumentation();
        inst.callActivityOnPause(main);
        inst.callActivityOnResume(main);
        assertNull(nextStarted(main, PasswordLockActivity.class));
        inst.callActivityOnPause(main);
        AppCache.getInstance().setLastUnlockTime(org.joda.time.DateTime.now().minusSeconds(11));
        inst.callActivityOnResume(main);
        assertNotNull(nextStarted(main, PasswordLockActivity.class));
    }

    /** H7: the lock-screen switch starts the service, which opens the couple lock screen when the screen goes off. */
    @Test
    public void coupleLockScreen() throws Exception {
        String[] c = couple();
        Activity settings = openSettings(c[0]);
        tap(fragment(settings), "settings_locker_onoff");
        assertTrue(prefs().getBoolean("settings_locker_onoff", false));
        Intent started;
        do started = shadowOf(settings).getNextStartedService();
        while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().equals(LockScreenService.class.getName())));
        assertNotNull(started);
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class, started).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent lockIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lockIntent.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(LockScreenActivity.class, lockIntent).setup().get();
        assertEquals("Romeo \u2665 Juliet", text(lock, R.id.lockscreen_names));
        assertTrue(text(lock, R.id.lockscreen_dday).matches("\\d+ .*"));
        lock.findViewById(R.id.lockscreen_unlock).performClick();
        assertTrue(lock.isFinishing());
        service.destroy();
        // "Restart the lock screen" passes through AvoidSmartManagerActivity, which starts the service again.
        tap(fragment(settings), "settings_locker_restart");
        Activity restart = follow(settings);
        assertTrue(restart.isFinishing());
        assertEquals(LockScreenService.class.getName(), shadowOf(restart).getNextStartedService().getComponent().getClassName());
    }

    /** H7 rule: with the switch off the service opens nothing; during a call neither. */
    @Test
    public void lockScreenStaysAwayWhenOffOrInCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs().edit().putBoolean("settings_locker_onoff", true).commit();
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    /** H8: the help entries open the notice page, the team dialog (with its mail link) and the translators' thanks. */
    @Test
    public void helpPages() throws Exception {
        Activity settings = openSettings(couple()[0]);
        PreferenceFragment f = fragment(settings);
        tap(f, "settings_notice");
        Activity notice = follow(settings);
        assertEquals(NoticeActivity.class, notice.getClass());
        assertNotNull(shadowOf((android.webkit.WebView) notice.findViewById(R.id.notice_webview)).getLastLoadedUrl());
        tap(f, "preference_team");
        Dialog team = ShadowDialog.getLatestDialog();
        assertTrue(team instanceof TeamDialog);
        team.findViewById(R.id.popup_team_email).performClick();
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("helpdesk@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(f, "preference_translator");
        assertEquals("Special Thanks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** H8: a new notice version on the notice host opens the notice popup once its page has loaded; "later" records the version. */
    @Test
    public void startupNotice() throws Exception {
        openMain(couple()[0]);
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof NoticeDialog) return true;
            return false;
        });
        NoticeDialog notice = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof NoticeDialog) notice = (NoticeDialog) d;
        assertFalse(notice.isShowing());
        android.webkit.WebView page = (android.webkit.WebView) notice.findViewById(R.id.popup_notice_webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.popup_notice_later).performClick();
        assertFalse(notice.isShowing());
        assertEquals("2015-09-01", prefs().getString("newest_notice_version", null));
    }

    /** H8: in Korean the More grid has the FAQ at item 2. */
    @Test
    public void faqInKorean() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.KOREAN);
        try {
            Activity faq = openMoreItem(main(couple()[0]), 2);
            assertEquals(FAQActivity.class, faq.getClass());
            assertTrue(shadowOf((android.webkit.WebView) faq.findViewById(R.id.notice_webview)).getLastLoadedUrl().endsWith("/faq.html"));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    /** H9: feedback from the settings goes to the server with its category; missing input is refused first. */
    @Test
    public void sendFeedback() throws Exception {
        final String[] c = couple();
        Activity settings = openSettings(c[0]);
        tap(fragment(settings), "settings_feedback");
        final Activity fb = follow(settings);
        assertEquals(FeedbackActivity.class, fb.getClass());
        View submit = fb.findViewById(R.id.feedback_submit);
        submit.performClick();
        assertEquals(fb.getString(R.string.settings_feedback_category), ShadowToast.getTextOfLatestToast());
        Spinner spinner = (Spinner) fb.findViewById(R.id.feedback_spinner);
        spinner.setSelection(2);
        idle();
        submit.performClick();
        assertEquals(fb.getString(R.string.settings_feedback_body), ShadowToast.getTextOfLatestToast());
        ((EditText) fb.findViewById(R.id.feedback_body)).setText("The calendar crashes");
        submit.performClick();
        // An e-mail username fills in (and hides) the address.
        String email = user(c[0]).getString("username");
        assertEquals(email, ((EditText) fb.findViewById(R.id.feedback_email)).getText().toString());
        waitFor(fb::isFinishing);
        JSONArray sent = call("GET", "/api/v2/feedback", "email", email).getJSONArray("feedback");
        assertEquals(1, sent.length());
        assertEquals("BUG", sent.getJSONObject(0).getString("category"));
        assertEquals("The calendar crashes", sent.getJSONObject(0).getString("body"));
    }

    /** H10: a newer version on the notice host prompts an update; "later" keeps it away for three days. */
    @Test
    public void updatePrompt() throws Exception {
        String[] c = couple();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        final BaseActivity main = openMain(c[0]);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.update_message)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(new org.joda.time.DateTime().toString("yyyy-MM-dd"), prefs().getString("update_refused", null));
        ShadowAlertDialog.reset();
        prefs().edit().remove("newest_version").commit();
        openMain(c[0]);
        waitFor(() -> "1.0".equals(prefs().getString("newest_version", null)));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** H10: a love letter sends the main screen please_rating; the prompt opens the store once only. */
    @Test
    public void ratingPromptOnce() throws Exception {
        BaseActivity main = openMain(couple()[0]);
        // The phone has a store app for market links.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = storeApp.activityInfo.name = "com.android.vending";
        storeApp.activityInfo.applicationInfo = new ApplicationInfo();
        storeApp.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorroria.couplete")), storeApp);
        ShadowAlertDialog.reset();
        main.onNewIntent(new Intent(main, BaseActivity.class).putExtra("please_rating", true));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_couplete), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store;
        do store = shadowOf(main).getNextStartedActivity(); while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.dorroria.couplete", store.getDataString());
        ShadowAlertDialog.reset();
        main.onNewIntent(new Intent(main, BaseActivity.class).putExtra("please_rating", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
