/*
 * Drives the app's account screens under Robolectric against a live server reached through call,
 * and checks each outcome on both sides: the screen that opens, the toast or alert shown, the
 * "SOGMAUM" preferences and what the server then returns for the user or couple. Static helpers
 * make accounts with unique usernames, drain an activity's queue of started intents until the
 * wanted screen appears, click and then idle the main looper, read back the printed mail, and turn
 * System.exit into an exception. Tests that need a signed-in user create an account or couple
 * first and pass its token to loginAs; the static counter n is shared by all of them.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.GenderDialog;
import com.dorroria.couplete.dialogs.LoginDialog;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.util.AppCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.Callable;

/** Jobs A1-A13: start-up routing, e-mail and Facebook login, help, sign-up, pairing, quit, log out. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Increments once per account made in this JVM; with System.nanoTime it keeps usernames apart
     * across tests and runs, and A6 also uses it in a phone number.
     */
    private static int n;

    /** An account made on the server: {username, token}; the password is "secret1". */
    private static String[] account(String nickname, String gender, String phone) throws Exception {
        // The nickname "Romeo" on the third account gives "romeo.3.<nanos>@example.com", so a
        // taken username cannot come from an earlier test.
        String username = nickname.toLowerCase() + "." + (++n) + "." + System.nanoTime() + "@example.com";
        // phone_number is sent only when a phone is given; with null the request omits the field.
        if (phone == null) call("POST", "/auth/v1/users", "username", username, "password", "secret1", "gender", gender, "nickname", nickname);
        else call("POST", "/auth/v1/users", "username", username, "password", "secret1", "gender", gender, "nickname", nickname, "phone_number", phone);
        // The second request exchanges the password for a token. Callers rely on the order: index
        // 0 is the username, index 1 the token.
        return new String[] {username, call("POST", "/auth/v1/access-token/request", "auth_type", "password",
                "username", username, "password", "secret1").getString("access_token")};
    }

    /**
     * Tests read the "user" object from the answer, or check for "error" once the account is gone
     * (A12).
     */
    private static JSONObject user(String token) throws Exception {
        return call("GET", "/api/v2/user", "access_token", token);
    }

    /**
     * The same preference file name that Utils.AWS_initS3Client opens; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SOGMAUM", 0);
    }

    /** Waits until the activity has asked for the given screen, and opens it. */
    private static <T extends Activity> T waitStarted(final Activity from, final Class<T> cls) throws Exception {
        // Builds the screen from the exact intent that was started, so extras such as isSignedUp
        // reach it.
        return Robolectric.buildActivity(cls, waitIntent(from, cls)).setup().get();
    }

    private static Intent waitIntent(final Activity from, final Class<?> cls) throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back to this
        // method.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent it;
                // Pops started intents until one targets cls. Intents for other classes are
                // dropped, and once a match is found the loop stops, so later intents stay queued
                // for the next wait.
                while (found[0] == null && (it = shadowOf(from).getNextStartedActivity()) != null) {
                    if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) found[0] = it;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Clearing the toasts first means waitToast only accepts a toast raised after this click.
     */
    private static void click(Activity a, int id) {
        ShadowToast.reset();
        // performClick returns true only when the view has a click listener, so this also checks
        // that the id is wired up.
        assertTrue(a.findViewById(id).performClick());
        // Runs work posted to the main looper, such as the toast that Utils.checkError posts
        // through a main-looper Handler.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitToast(final int id) throws Exception {
        // Compares against the newest toast only, so an earlier toast with another text fails the
        // wait until the expected one shows.
        waitFor(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog waitAlert(final String part) throws Exception {
        // Waits for the newest alert whose message contains part; String.valueOf turns a missing
        // message into "null" instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(part));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; idling afterwards
        // runs the work the button posts.
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static LoginDialog openLoginDialog(WalkThroughActivity w) {
        click(w, R.id.walkthrough_login);
        // Assumes the login click shows a LoginDialog as the newest dialog; otherwise the cast
        // throws.
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * month0 counts from zero as DatePicker does: pickDate(1990, 4, 3) is stored as the birthday
     * "1990-05-03", which A7 checks.
     */
    private static void pickDate(int year, int month0, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month0, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The chooser the activity started last, and the intent it offers. */
    private static Intent chosen(Activity a) {
        // Pops the next started intent, which must be a chooser; the intent it offers is returned
        // for the caller to inspect.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so lambdas can call call, waitFor and
     * the other helpers.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs code that ends in BaseApplication.doRestart, whose System.exit must not end the test JVM. */
    private static void withoutExit(Step step) throws Exception {
        // The previous manager, usually null, is put back in finally even if the step throws.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // This override and the next allow every permission, including the setSecurityManager
            // check needed to restore old; only exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Inside the step, System.exit throws here instead of ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** The mail the replacement server "sends" (it prints it) to the address while the step runs. */
    private static String mailTo(String address, Step step) throws Exception {
        // Marks the printed line that carries a mail to this address; the mail text follows after
        // the colon and space.
        final String head = "[stubserver] to " + address + ": ";
        // StringBuffer is synchronized, so appends from whatever thread prints and reads from
        // waitFor do not race.
        final StringBuffer seen = new StringBuffer();
        java.io.PrintStream out = System.out;
        // Wraps the current stream with autoflush; only println(String) is captured, while other
        // print calls pass through unseen.
        System.setOut(new java.io.PrintStream(out, true) {
            @Override
            public void println(String x) {
                seen.append(x).append('\n');
                super.println(x);
            }
        });
        try {
            step.run();
            // Waits after the step, because the mail can be printed after the step's own calls
            // return.
            waitFor(() -> seen.indexOf(head) >= 0);
        } finally {
            // Restores the real stdout even when the step or the wait throws.
            System.setOut(out);
        }
        // Returns the rest of the first matching line, up to its newline, e.g. "Reset your
        // password ..." in A5.
        String mail = seen.substring(seen.indexOf(head) + head.length());
        return mail.substring(0, mail.indexOf('\n'));
    }

    /** Opens the link in a mail, as its reader would. */
    private static void openLink(String mail) throws Exception {
        // Takes the first run of non-blank characters that starts with "http"; the assert message
        // shows the whole mail when none is found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("http\\S+").matcher(mail);
        assertTrue(mail, m.find());
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(m.group()).openConnection();
        // The link must answer 200; reading and closing the body finishes the request.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** doRestart's alarm: the launch intent, to start the app again. */
    private static void assertRestartScheduled() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Reads the next alarm the shadow recorded; doRestart is expected to have set exactly this
        // one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent keeps the intent it wraps, which must open SplashActivity.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    // ---- A1 ----

    /** A1: a stored login of someone not yet paired goes to the profile step; a token the server refuses, to the walkthrough. */
    @Test
    public void launcherRoutesSingleToProfileAndRefusedTokenToWalkThrough() throws Exception {
        // Index 1 is the token; a new single account has no birthday, so the launcher sends it to
        // the profile step.
        loginAs(account("Solo", "male", null)[1]);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        SignupActivity signup = waitStarted(splash, SignupActivity.class);
        // isSignedUp true makes SignupActivity show only its profile part, as the visibility
        // asserts confirm.
        assertTrue(signup.getIntent().getBooleanExtra("isSignedUp", false));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.profile_layout).getVisibility());
        assertEquals(View.GONE, signup.findViewById(R.id.signup_layout).getVisibility());

        // With a birthday already given, the profile step is skipped.
        String[] dated = account("Dated", "female", null);
        // With a birthday already set, the launcher still opens SignupActivity, and that screen
        // passes straight on to pairing; hence the nested waits.
        call("PUT", "/api/v2/user", "access_token", dated[1], "birthday", "1992-02-02");
        loginAs(dated[1]);
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        assertNotNull(waitStarted(waitStarted(splash, SignupActivity.class), MatchingActivity.class));

        // A token the server does not know must send the launcher to the walkthrough.
        loginAs("no-such-token");
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        assertNotNull(waitStarted(splash, WalkThroughActivity.class));

        // The sign-up screens send a user without a token back to the launcher.
        for (Class<? extends Activity> cls : java.util.Arrays.asList(EmailAuthActivity.class, MatchingActivity.class, MatchingFinishActivity.class)) {
            // The static token is cleared before each screen is built, so each one sees a user
            // without a token.
            ServerRequestHelper.accessToken = null;
            Activity a = Robolectric.buildActivity(cls).setup().get();
            Intent back = shadowOf(a).getNextStartedActivity();
            assertNotNull(cls.getName(), back);
            assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
            // CLEAR_TOP plus finishing means the sign-up screen leaves the back stack for the
            // launcher.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(a.isFinishing());
        }
    }

    // ---- A2 ----

    /** A2: the main screen takes the ad setting from the server, exchanges the currency once and registers for push. */
    @Test
    public void mainScreenRunsItsStartUpTasks() throws Exception {
        // couple() yields two tokens of one couple; index 0 is the member used here.
        String[] couple = couple();
        call("PUT", "/api/v2/couple", "access_token", couple[0], "show_ad", "false");
        BaseActivity main = openMain(couple[0]);
        assertNotNull(main);
        // ad_on defaults to true in this check, so a missing key fails it; all three preference
        // conditions must hold at once.
        waitFor(() -> prefs().getBoolean("exchange_currency", false) && !prefs().getBoolean("ad_on", true)
                && prefs().getString("registration_id", null) != null);
    }

    // ---- A3 ----

    /** A3: the walkthrough's login dialog signs a couple member in and opens the main screen. */
    @Test
    public void emailLoginOpensMainScreen() throws Exception {
        // He requests a code and she matches with it, so the pair is already a couple when he logs
        // in.
        String[] he = account("Romeo", "male", null), she = account("Juliet", "female", null);
        String code = call("POST", "/api/v2/match-code/request", "access_token", he[1]).getString("code");
        call("PUT", "/api/v2/match-code/match", "access_token", she[1], "code", code);

        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        LoginDialog d = openLoginDialog(w);
        ((TextView) d.findViewById(R.id.popup_login_email)).setText(" " + he[0] + " ");
        ((TextView) d.findViewById(R.id.popup_login_pw)).setText("secret1");
        d.findViewById(R.id.popup_login_button).performClick();
        BaseActivity main = waitStarted(w, BaseActivity.class);
        assertNotNull(main.findViewById(R.id.pager));
        assertEquals(he[0], prefs().getString("username", null));
        assertEquals(he[0], prefs().getString("login_username", null));
        // The password is not kept in the preferences after the login.
        assertNull(prefs().getString("password", null));
        assertEquals("couple", prefs().getString("status", null));
        // The stored token can differ from he[1], so the test compares the user ids behind both
        // tokens.
        assertEquals(user(he[1]).getJSONObject("user").getString("id"), user(prefs().getString("token", null)).getJSONObject("user").getString("id"));
    }

    /** A3: empty fields, a wrong password and an unknown user each tell the user so and stay on the walkthrough. */
    @Test
    public void emailLoginRefusesBadCredentials() throws Exception {
        String[] he = account("Romeo", "male", null);
        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        LoginDialog d = openLoginDialog(w);
        // Empty fields: the error toast shows and the dialog stays open.
        d.findViewById(R.id.popup_login_button).performClick();
        waitToast(R.string.login_error_input_id_pw);
        assertTrue(d.isShowing());

        ((TextView) d.findViewById(R.id.popup_login_email)).setText(he[0]);
        ((TextView) d.findViewById(R.id.popup_login_pw)).setText("wrong1");
        d.findViewById(R.id.popup_login_button).performClick();
        waitToast(R.string.error_password_incorrect);

        // A new dialog is opened for the unknown-user try.
        d = openLoginDialog(w);
        ((TextView) d.findViewById(R.id.popup_login_email)).setText("nobody." + System.nanoTime() + "@example.com");
        ((TextView) d.findViewById(R.id.popup_login_pw)).setText("secret1");
        d.findViewById(R.id.popup_login_button).performClick();
        waitToast(R.string.error_no_exist);
        // No failed try stores a token or starts a screen.
        assertNull(prefs().getString("token", null));
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    // ---- A4 ----

    /** A4: a first Facebook login without a gender from Facebook asks for it, makes the account with it and goes on to the profile step. */
    @Test
    public void facebookLoginAsksGenderAndSignsIn() throws Exception {
        // The id is unique per run; the properties are cleared in finally, gender included even
        // though this test never sets it.
        String fbId = "fb" + System.nanoTime();
        System.setProperty("couplete.facebook.id", fbId);
        System.setProperty("couplete.facebook.email", fbId + "@example.com");
        try {
            // Callbacks of walkthroughs left from other tests would log in too.
            java.lang.reflect.Field active = com.facebook.Session.class.getDeclaredField("activeSession");
            active.setAccessible(true);
            // Setting the static field to null clears any Facebook session left by earlier tests.
            active.set(null, null);

            ActivityController<WalkThroughActivity> first = Robolectric.buildActivity(WalkThroughActivity.class).setup();
            WalkThroughActivity w = first.get();
            click(w, R.id.walkthrough_facebook_login);
            // The first login with this id must ask for the gender in a GenderDialog.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof GenderDialog);
            Dialog gd = ShadowDialog.getLatestDialog();
            ((RadioButton) gd.findViewById(R.id.popup_gender_radio_gender_female)).performClick();
            SignupActivity signup = waitStarted(w, SignupActivity.class);
            assertTrue(signup.getIntent().getBooleanExtra("isSignedUp", false));

            JSONObject u = user(prefs().getString("token", null)).getJSONObject("user");
            // A Facebook account's username is "facebook_" plus the id, and its address is stored
            // as already valid.
            assertEquals("facebook_" + fbId, u.getString("username"));
            assertEquals("female", u.getString("gender"));
            assertEquals("valid", prefs().getString("email_validation", null));
            assertEquals("facebook_" + fbId, prefs().getString("username", null));

            // The next time the account exists, and no gender is asked.
            first.destroy();
            // With the first walkthrough destroyed and the preferences cleared, the second login
            // starts from nothing on the device.
            prefs().edit().clear().commit();
            WalkThroughActivity again = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
            click(again, R.id.walkthrough_facebook_login);
            waitStarted(again, SignupActivity.class);
            int asked = 0;
            // Counts gender dialogs over every dialog shown in the test; exactly one means the
            // second login did not ask.
            for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof GenderDialog) asked++;
            assertEquals(1, asked);
            assertEquals(u.getString("id"), user(prefs().getString("token", null)).getJSONObject("user").getString("id"));
        } finally {
            System.clearProperty("couplete.facebook.id");
            System.clearProperty("couplete.facebook.email");
            System.clearProperty("couplete.facebook.gender");
        }
    }

    // ---- A5 ----

    /** A5: a known address gets the reset mail and a notice. */
    @Test
    public void forgottenPasswordSendsResetMail() throws Exception {
        String[] he = account("Romeo", "male", null);
        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        LoginDialog d = openLoginDialog(w);
        ((TextView) d.findViewById(R.id.popup_login_email)).setText(he[0]);
        // The forgot-password click runs inside mailTo, so the reset mail printed for this address
        // is captured.
        String mail = mailTo(he[0], () -> d.findViewById(R.id.popup_login_forgot_pw).performClick());
        assertTrue(mail.startsWith("Reset your password"));
        // The alert shows the address, a newline, then the sent notice.
        waitAlert(he[0] + "\n" + str(R.string.login_forgot_password_sent));
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    /** A5: no input is refused; an unknown address offers a help request; a username goes to support by mail. */
    @Test
    public void forgottenPasswordFallbacks() throws Exception {
        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        LoginDialog d = openLoginDialog(w);
        d.findViewById(R.id.popup_login_forgot_pw).performClick();
        // Without an address, the feedback e-mail hint is shown as a toast.
        waitToast(R.string.settings_cs_feedback_email);

        ((TextView) d.findViewById(R.id.popup_login_email)).setText("nobody." + System.nanoTime() + "@example.com");
        d.findViewById(R.id.popup_login_forgot_pw).performClick();
        // For an unknown address the help chooser opens only after the server answers, so the test
        // waits for it.
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        assertEquals(str(R.string.settings_partner_help_request), chosen(w).getStringExtra(Intent.EXTRA_TEXT));

        ((TextView) d.findViewById(R.id.popup_login_email)).setText("romeo");
        // A value that is not an address goes to support; here the chooser is read with no wait,
        // so it is started within the click.
        d.findViewById(R.id.popup_login_forgot_pw).performClick();
        Intent mail = chosen(w);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[FORGOT_PASSWORD] romeo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- A6 ----

    /** A6: the SIM's number finds the usernames; an unknown number or none asks support by mail. */
    @Test
    public void forgottenUsernameByPhoneNumber() throws Exception {
        // With nanoTime % 9000 = 123 and n = 5, the number is "010-1123-1005"; n is read before
        // account() increments it.
        String phone = "010-" + (1000 + (int) (System.nanoTime() % 9000)) + "-" + (1000 + n);
        String[] he = account("Romeo", "male", phone);
        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        TelephonyManager tm = (TelephonyManager) w.getSystemService(Context.TELEPHONY_SERVICE);
        LoginDialog d = openLoginDialog(w);

        // The shadow sets the SIM number that the forgot-username click reads.
        shadowOf(tm).setLine1Number(phone);
        d.findViewById(R.id.popup_login_forgot_id).performClick();
        // The alert lists the usernames found for the number, each followed by a newline.
        waitAlert(he[0] + "\n");

        shadowOf(tm).setLine1Number("099-0000-0001");
        d.findViewById(R.id.popup_login_forgot_id).performClick();
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        assertEquals("[FORGOT_USERNAME] 099-0000-0001", chosen(w).getStringExtra(Intent.EXTRA_SUBJECT));

        // With no number, the subject ends right after the tag and its space.
        shadowOf(tm).setLine1Number(null);
        d.findViewById(R.id.popup_login_forgot_id).performClick();
        assertEquals("[FORGOT_USERNAME] ", chosen(w).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- A7, A8, A10, A11 ----

    /** Signs up through the walkthrough and the profile step; returns the pairing screen. */
    private static ActivityController<MatchingActivity> signUp(String email, String nickname, boolean female) throws Exception {
        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        // Opens sign-up from the walkthrough, then follows the screen that click started.
        click(w, R.id.walkkthrough_signup);
        SignupActivity s = (SignupActivity) follow(w);
        type(s, R.id.email_input, email);
        type(s, R.id.password_input, "secret1");
        type(s, R.id.password_confirm_input, "secret1");
        click(s, R.id.button_submit);
        // The alert repeats the address for confirmation; the positive button sends the sign-up.
        press(waitAlert(email), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> s.findViewById(R.id.profile_layout).getVisibility() == View.VISIBLE);

        type(s, R.id.nickname_input, nickname);
        // One click gives male and a second gives female, as the gender asserts in the pairing
        // test confirm.
        click(s, R.id.gender_input);
        if (female) click(s, R.id.gender_input);
        click(s, R.id.birthday_input);
        pickDate(1990, 4, 3);
        click(s, R.id.button_submit);
        ActivityController<MatchingActivity> c = Robolectric.buildActivity(MatchingActivity.class,
                waitIntent(s, MatchingActivity.class)).setup();
        final MatchingActivity m = c.get();
        // The ticket's tag holds the couple code once the server has sent it.
        waitFor(() -> m.findViewById(R.id.matching_code_ticket).getTag() != null);
        return c;
    }

    /** A7, A8, A10, A11: two accounts sign up, pair by couple code and reach the main screen. */
    @Test
    public void twoAccountsSignUpPairAndReachMainScreen() throws Exception {
        String hisMail = "romeo." + System.nanoTime() + "@example.com", herMail = "juliet." + System.nanoTime() + "@example.com";
        ActivityController<MatchingActivity> hisScreen = signUp(hisMail, "Romeo", false);
        String hisToken = prefs().getString("token", null);
        assertNull(prefs().getString("password", null));
        // His code is read from the ticket tag, not from its text.
        String hisCode = (String) hisScreen.get().findViewById(R.id.matching_code_ticket).getTag();
        JSONObject him = user(hisToken).getJSONObject("user");
        assertEquals("Romeo", him.getString("nickname"));
        assertEquals("male", him.getString("gender"));
        assertEquals("1990-05-03", him.getString("birthday"));
        assertEquals(hisMail, him.getString("username"));

        MatchingActivity hers = signUp(herMail, "Juliet", true).get();
        String herToken = prefs().getString("token", null);
        assertEquals("female", user(herToken).getJSONObject("user").getString("gender"));
        type(hers, R.id.couplecode_input, hisCode);
        click(hers, R.id.button_submit);
        // Confirming in the alert that names her partner completes the match.
        press(waitAlert("Romeo"), DialogInterface.BUTTON_POSITIVE);
        MatchingFinishActivity herFinish = waitStarted(hers, MatchingFinishActivity.class);
        assertTrue(text(herFinish, R.id.matching_finish_with).contains("Romeo"));
        click(herFinish, R.id.matching_finish_start);
        assertNotNull(waitStarted(herFinish, BaseActivity.class));
        // Her address is unconfirmed, but as a member of a couple the launcher opens the main screen.
        assertEquals("invalid", prefs().getString("email_validation", null));
        assertNotNull(waitStarted(Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get(), BaseActivity.class));

        // He comes back to his pairing screen, which sees the couple.
        prefs().edit().putString("token", hisToken).remove("status").commit();
        ServerRequestHelper.accessToken = hisToken;
        // Pausing and resuming makes his pairing screen check again and find the couple.
        hisScreen.pause().resume();
        MatchingFinishActivity hisFinish = waitStarted(hisScreen.get(), MatchingFinishActivity.class);
        click(hisFinish, R.id.matching_finish_start);
        assertNotNull(waitStarted(hisFinish, BaseActivity.class));

        JSONObject couple = call("GET", "/api/v2/resource", "access_token", hisToken,
                "fields", "user.fields(status,couple),partner.same_as_user(),couple.fields(started_at)");
        assertEquals("couple", couple.getJSONObject("user").getString("status"));
        assertEquals(user(herToken).getJSONObject("user").getString("couple"), couple.getJSONObject("user").getString("couple"));
        // Matching with no date picked sets the start date to today.
        assertEquals(org.joda.time.LocalDate.now().toString(), couple.getJSONObject("couple").getString("started_at"));
    }

    /** A7, A8: sign-up refuses missing, short, unequal and malformed input and a taken address; the profile step needs a gender. */
    @Test
    public void signupRefusesBadInput() throws Exception {
        String[] taken = account("Romeo", "male", null);
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The checks fire in this order: empty input, a password under the length limit, unequal
        // passwords, then a malformed address.
        click(s, R.id.button_submit);
        waitToast(R.string.login_signup_error_input);
        type(s, R.id.email_input, "new@example.com");
        type(s, R.id.password_input, "abc");
        type(s, R.id.password_confirm_input, "abc");
        click(s, R.id.button_submit);
        waitToast(R.string.login_signup_error_password_length);
        type(s, R.id.password_input, "secret1");
        type(s, R.id.password_confirm_input, "secret2");
        click(s, R.id.button_submit);
        waitToast(R.string.login_signup_error_password);
        type(s, R.id.email_input, "new-at-example");
        type(s, R.id.password_confirm_input, "secret1");
        click(s, R.id.button_submit);
        waitToast(R.string.email_please);

        type(s, R.id.email_input, taken[0]);
        click(s, R.id.button_submit);
        // A taken address passes the local checks; the server's refusal appears in email_alert and
        // the profile part stays hidden.
        press(waitAlert(taken[0]), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(s, R.id.email_alert).equals(str(R.string.error_user_exists)));
        assertEquals(View.GONE, s.findViewById(R.id.profile_layout).getVisibility());

        loginAs(account("Solo", "male", null)[1]);
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("isSignedUp", true);
        SignupActivity p = Robolectric.buildActivity(SignupActivity.class, profile).setup().get();
        type(p, R.id.nickname_input, "Solo");
        // A nickname without a gender is refused, and no screen starts.
        click(p, R.id.button_submit);
        waitToast(R.string.login_signup_error_input);
        assertNull(shadowOf(p).getNextStartedActivity());

        // The photo button picks the own photo: without one yet, straight from the gallery.
        click(p, R.id.change_photo_button_user);
        Activity photo = follow(p);
        assertEquals(ChangeProfilePhotoActivity.class, photo.getClass());
        // With no photo yet, the photo screen goes straight to the gallery picker.
        assertEquals(Intent.ACTION_PICK, shadowOf(photo).getNextStartedActivity().getAction());
    }

    /** A10: an empty code, one's own code and an unknown code are refused on the pairing screen. */
    @Test
    public void pairingRefusesEmptyOwnAndUnknownCodes() throws Exception {
        String[] he = account("Romeo", "male", null);
        loginAs(he[1]);
        MatchingActivity m = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        waitFor(() -> m.findViewById(R.id.matching_code_ticket).getTag() != null);
        String own = (String) m.findViewById(R.id.matching_code_ticket).getTag();

        click(m, R.id.button_submit);
        waitToast(R.string.matching_code_please);
        // A lower-case copy of his own code is still refused as his own, and the field is cleared.
        type(m, R.id.couplecode_input, own.toLowerCase());
        click(m, R.id.button_submit);
        waitToast(R.string.matching_code_dumbhead);
        assertEquals("", text(m, R.id.couplecode_input));
        // Takes whichever of the two fixed codes differs from his own, so the code is surely
        // unknown.
        type(m, R.id.couplecode_input, own.equals("ZZZZZZ") ? "YYYYYY" : "ZZZZZZ");
        click(m, R.id.button_submit);
        waitToast(R.string.matching_code_not_exist);
        // None of the refused codes paired him.
        assertEquals("single", user(he[1]).getJSONObject("user").getString("status"));

        click(m, R.id.matching_code_send);
        Intent share = chosen(m);
        // Sending the code opens a share chooser whose text contains it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(own));
    }

    /** A11: a start date picked on the finish screen is saved at once. */
    @Test
    public void pickedStartDateIsSaved() throws Exception {
        String[] couple = couple();
        loginAs(couple[0]);
        final Boolean[] done = new Boolean[1];
        // Waits until the home info has been loaded, whatever the result, before the finish screen
        // opens.
        AppCache.getInstance().refreshHomeInfoAsync(ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        MatchingFinishActivity f = Robolectric.buildActivity(MatchingFinishActivity.class).setup().get();
        click(f, R.id.started_day_input);
        // Month 0 is January, so the server should store "2023-01-15".
        pickDate(2023, 0, 15);
        waitFor(() -> "2023-01-15".equals(call("GET", "/api/v2/resource", "access_token", couple[0],
                "fields", "couple.fields(started_at)").getJSONObject("couple").getString("started_at")));
        assertTrue(text(f, R.id.started_day_input).contains("2023"));
    }

    // ---- A9 ----

    /** A9: an unconfirmed address opens the e-mail check; the mail is sent again, and once confirmed the check goes on to pairing. */
    @Test
    public void unconfirmedEmailIsCheckedAndConfirmed() throws Exception {
        String[] he = account("Romeo", "male", null);
        loginAs(he[1]);
        // An invalid email_validation plus the username makes the launcher open the e-mail check.
        prefs().edit().putString("email_validation", "invalid").putString("username", he[0]).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        EmailAuthActivity auth = waitStarted(splash, EmailAuthActivity.class);
        assertTrue(text(auth, R.id.email_auth_text).startsWith(he[0]));

        click(auth, R.id.email_auth_button_check);
        // Checking before confirming fails with an alert and starts no screen.
        press(waitAlert(str(R.string.login_email_fail)), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(auth).getNextStartedActivity());

        String mail = mailTo(he[0], () -> {
            click(auth, R.id.email_auth_retry);
            // The resend is inside mailTo so the new mail is captured; its alert must be confirmed
            // first.
            press(waitAlert(he[0] + " "), DialogInterface.BUTTON_POSITIVE);
        });
        waitFor(() -> (he[0] + " " + str(R.string.login_email_auth_resent)).equals(ShadowToast.getTextOfLatestToast()));
        // Opening the mailed link confirms the address on the server.
        openLink(mail);

        click(auth, R.id.email_auth_button_check);
        assertNotNull(waitStarted(auth, MatchingActivity.class));
        // The launcher no longer asks for the check; it routes as the login does (to the profile step).
        splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        // The launcher now routes as it does after a login: a single user without a birthday goes
        // to the profile step.
        assertNotNull(waitStarted(splash, SignupActivity.class));
    }

    // ---- A12 ----

    /** A12: quitting from the customer settings deletes the account, takes the survey and restarts the app. */
    @Test
    public void quitFromSettingsDeletesAccount() throws Exception {
        String[] couple = couple();
        loginAs(couple[0]);
        Intent settingsIntent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_KEY_RESOURCE, R.xml.settings_customer);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference quit = fragment.findPreference("settings_quit");
        // Finds the quit preference's position in the settings list so it can be clicked like a
        // row.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) == quit) pos = i;
        list.performItemClick(null, pos, pos);
        QuitActivity q = (QuitActivity) follow(settings);

        click(q, R.id.quit1_button_next);
        click(q, R.id.quit2_button_next);
        click(q, R.id.quit3_button_next);
        // The reason form appears after the third step, and by then the account is already
        // deleted: his lookup fails and his partner is single again.
        waitFor(() -> q.findViewById(R.id.checkbox_reason_etc) != null);
        assertTrue(user(couple[0]).has("error"));
        assertEquals("single", user(couple[1]).getJSONObject("user").getString("status"));

        ((CheckBox) q.findViewById(R.id.checkbox_reason_too_slow)).setChecked(true);
        ((CheckBox) q.findViewById(R.id.checkbox_reason_move)).setChecked(true);
        type(q, R.id.edittext_reason_move, "a paper diary");
        ((CheckBox) q.findViewById(R.id.checkbox_reason_etc)).setChecked(true);
        type(q, R.id.edittext_reason_etc, "moved away");
        type(q, R.id.edittext_last_message, "thanks");
        // Submitting ends in a restart, so the exit is turned into an exception here.
        withoutExit(() -> {
            click(q, R.id.button_submit);
            waitToast(R.string.quit_response);
            waitFor(() -> q.isFinishing());
        });
        assertRestartScheduled();
        assertNull(prefs().getString("token", null));

        // Reads the private withdrawalId through reflection to fetch the stored survey.
        java.lang.reflect.Field id = QuitActivity.class.getDeclaredField("withdrawalId");
        id.setAccessible(true);
        JSONObject survey = call("GET", "/api/v2/user/survey/" + id.get(q)).getJSONObject("result");
        // Types are joined in checkbox order: too slow, another app, other.
        assertEquals("SLOW_RESPONSE,USE_ANOTHER_APP,ETC", survey.getString("types"));
        assertEquals("a paper diary", survey.getString("detail1"));
        assertEquals("moved away", survey.getString("detail2"));
        assertEquals("thanks", survey.getString("feedback"));
    }

    // ---- A13 ----

    /** A13: logging out wipes the login but keeps the username for the next login, and restarts the app. */
    @Test
    public void logoutWipesLoginKeepsUsername() throws Exception {
        String[] he = account("Romeo", "male", null);
        loginAs(he[1]);
        // Sets keys around the login so the test can see which ones logout removes and which it
        // keeps.
        prefs().edit().putString("username", he[0]).putString("current_version", "9.9").putString("status", "couple").commit();
        withoutExit(() -> BaseApplication.doLogout(RuntimeEnvironment.getApplication()));
        assertRestartScheduled();
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("status", null));
        // current_version survives the logout while token and status are removed.
        assertEquals("9.9", prefs().getString("current_version", null));

        WalkThroughActivity w = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        LoginDialog d = openLoginDialog(w);
        // The username kept through logout fills the login dialog's address field.
        assertEquals(he[0], ((TextView) d.findViewById(R.id.popup_login_email)).getText().toString());
    }
}
