package com.dorroria.couplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationListeners;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.ServerRequestProxy;

import com.loopj.android.http.AsyncHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;


/**
 * Runs the app under Robolectric against the replacement server (stubs/server), which
 * TestBaseApplication starts before the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The app's statics outlive one test in the same JVM: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // Answers to an earlier test's requests would land in this one.
        Field client = ServerRequestHelper.class.getDeclaredField("client");
        client.setAccessible(true);
        ((AsyncHttpClient) client.get(null)).cancelAllRequests(true);
        ServerRequestHelper.accessToken = null;
        BaseApplication.awsS3client = null; // BaseActivity then sets up S3 and loads the home info itself
        BaseApplication.isPopupMessageOn = false;
        BaseActivity.curFrag = BaseActivity.FRAGMENT_HOME;
        AppCache.setContext(RuntimeEnvironment.getApplication()); // it keeps the first test's preferences otherwise
        AppCache.getInstance().clear();
        NotificationListeners.reset(); // screens of earlier tests would all reload on each event
        ServerRequestProxy.setNoMoreMoment(false);
        ServerRequestProxy.setMomentFresh(false);
        ServerRequestProxy.setNoMoreChat(false);
        ServerRequestProxy.setChatFresh(false);
        StoryDbAdapter.getInstance().clearTable();
        StateMessageDbAdapter.getInstance().deleteAllRecords();
        ScheduleCache.getInstance().clear();
        ScheduleCache.getInstance().setHolidayCache(null);
        CalendarCache.getInstance().clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens that an earlier process asked for
        }
    }

    /** Runs the main looper until the condition holds; server answers arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Starts the activity the given one asked for last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the replacement server directly (test set-up), e.g. call("POST", "/auth/v1/users", "username", "a"). */
    public static JSONObject call(String method, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean query = method.equals("GET") || method.equals("DELETE");
        URL url = new URL(System.getProperty("couplete.server") + path + (query && form.length() > 0 ? "?" + form : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (!query) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(sc.hasNext() ? sc.next() : "{}");
        }
    }

    private static int accounts;

    /** Signs an account up on the replacement server and returns its access token. */
    public static String signup(String nickname, String gender) throws Exception {
        String username = nickname.toLowerCase() + (++accounts) + System.nanoTime() + "@example.com";
        call("POST", "/auth/v1/users", "username", username, "password", "secret1", "gender", gender, "nickname", nickname);
        return call("POST", "/auth/v1/access-token/request", "auth_type", "password", "username", username,
                "password", "secret1").getString("access_token");
    }

    /** Two accounts paired by couple code, with a start date: their access tokens, his first. */
    public static String[] couple() throws Exception {
        String he = signup("Romeo", "male"), she = signup("Juliet", "female");
        String code = call("POST", "/api/v2/match-code/request", "access_token", he).getString("code");
        call("PUT", "/api/v2/match-code/match", "access_token", she, "code", code);
        call("PUT", "/api/v2/couple", "access_token", he, "started_at", "2024-02-14");
        return new String[] {he, she};
    }

    /** Stores the token as a login does, so that the launcher opens the main screen. */
    public static void loginAs(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SOGMAUM", 0).edit()
                .putString("token", token).putString("email_validation", "valid").commit();
        ServerRequestHelper.accessToken = token;
    }

    /** Opens the app from its launcher as a logged-in member of a couple, and returns the main screen. */
    public static BaseActivity openMain(String token) throws Exception {
        loginAs(token);
        final Activity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return (BaseActivity) follow(splash);
    }

    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
