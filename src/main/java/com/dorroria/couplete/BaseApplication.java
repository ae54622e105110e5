/*
 * Application class that sets up process-wide services at start and holds static state and
 * navigation helpers for activities. onCreate sizes the image loader by heap limit, creates
 * analytics trackers, starts crash reporting and hands the application context to the caches and
 * the database adapter, so it has to run before those are used. doLogin routes a launcher screen,
 * either straight to startMainActivity when a couple status is stored or after a server user
 * lookup. startMainActivity chains S3 setup, a home-info refresh and a cover-image load before
 * opening BaseActivity. doLogout wipes caches, tables and preferences, then doRestart kills and
 * relaunches the process.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.SQLiteDbAdapter;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.SignedUrlFileNameGenerator;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.StickerCache;
import com.dorroria.couplete.util.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {

    public static final String PROPERTY_ID = "UA-00000000-0";
    private static final String TAG = "BaseApplication";

    /**
     * Application context, set in onCreate; getContext returns null until then, and the static
     * navigation and logout methods read it for preferences and the MQTT service.
     */
    private static Context context;
    public static AWSCredentials awsCredentials = null;
    public static AmazonS3Client awsS3client = null;
    public static boolean isLocked = false;
    public static boolean isPopupMessageOn = false;
    public static boolean isConnected = true;
    public static boolean hasLargeMemoryHeap = false;
    /**
     * Changed only by activityResumed and activityPaused and read through isActivityVisible; as
     * one flag it reflects whichever of those two calls came last.
     */
    private static boolean activityVisible = false;

    public static boolean allowTextOnlyStory = true;
    public static boolean useCommentOnStory = true;
    public static boolean useStoryTitle = false;

    /**
     * Keys for getTracker, which builds at most one Tracker per value.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the cache setters below and getTracker read this static field.
        context = this;
        // Last-in-first-out ordering makes the most recently requested image load first;
        // SignedUrlFileNameGenerator is set to produce the disk cache file names.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileNameGenerator(new SignedUrlFileNameGenerator());
        // True when the VM allows more than 64 MiB (67,108,864 bytes). A 128 MiB limit gives true
        // and lets the memory cache use 75 percent of available memory, while a 64 MiB limit gives
        // false and selects one loader thread, one cached size per image and a weakly referenced
        // cache.
        hasLargeMemoryHeap = (Runtime.getRuntime().maxMemory() > 64L * 1024 * 1024) ? true : false;
        if (hasLargeMemoryHeap) {
            configBuilder.memoryCacheSizePercentage(75);
        } else {
            configBuilder
                    .threadPoolSize(1)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new WeakMemoryCache());
        }
        // The loader must be initialised before any image is displayed; doLogout later clears both
        // of its caches.
        ImageLoader.getInstance().init(configBuilder.build());
        // The app and global trackers are built up front; the ecommerce tracker is only built on
        // its first request.
        getTracker(TrackerName.APP_TRACKER);
        getTracker(TrackerName.GLOBAL_TRACKER);
        Fabric.with(this, new Crashlytics());

        // Loads the stored token into ServerRequestHelper, or null when none has been saved.
        SharedPreferences pref = getSharedPreferences("SOGMAUM", 0);
        ServerRequestHelper.accessToken = pref.getString("token", null);
        AppCache.setContext(context);
        StateIconCache.setContext(context);
        SQLiteDbAdapter.setContext(context);
        StickerCache.setContext(context);

        // Class.forName loads and statically initialises AsyncTask here on the main thread; any
        // failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded from then on.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Runs its asynchronous steps in order: S3 client setup, home info refresh, and, only when
     * AppCache holds no blurred cover yet, a cover image load. On success it starts the MQTT
     * service and opens BaseActivity with the preloaded extra; a failure in either of the first
     * two steps opens WalkThroughActivity instead. In every branch the given activity is finished
     * unless it is already finishing.
     */
    public synchronized static void startMainActivity(final Activity activity) {
        Utils.AWS_initS3Client(new Callback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    AppCache.getInstance().refreshHomeInfoAsync(new Callback<Boolean>() {
                        @Override
                        public void callback(Boolean success) {
                            if (success) {
                                MqttService.startService(context);
                                final Intent it = new Intent(activity, BaseActivity.class);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                it.putExtra("preloaded", true);
                                // The cover callback doesn't look at the bitmap it receives; it
                                // starts BaseActivity whatever the value.
                                if (AppCache.getInstance().getBlurredCoverImage() == null) {
                                    AppCache.getInstance().getBlurredCoverImageAsync(new Callback<Bitmap>() {
                                        @Override
                                        public void callback(Bitmap object) {
                                            activity.startActivity(it);
                                            activity.overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                                            if (!activity.isFinishing()) {
                                                activity.finish();
                                            }
                                        }
                                    });
                                } else {
                                    activity.startActivity(it);
                                    activity.overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                                    if (!activity.isFinishing()) {
                                        activity.finish();
                                    }
                                }
                            } else {
                                Intent it = new Intent(activity, WalkThroughActivity.class);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(it);
                                if (!activity.isFinishing()) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                } else {
                    Intent it = new Intent(activity, WalkThroughActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(it);
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * A stored status of couple skips the server and goes to startMainActivity. Otherwise the user
     * is fetched: a response that checkError flags opens WalkThroughActivity, a couple status
     * saves the profile and opens BaseActivity, and any other status opens SignupActivity.
     */
    public synchronized static void doLogin(final Activity activity) {
        final SharedPreferences pref = getContext().getSharedPreferences("SOGMAUM", 0);
        String couple_status = pref.getString("status", null);
        if (couple_status != null && couple_status.equals("couple")) {
            startMainActivity(activity);
        } else {
            ServerRequestHelper.getUserInfo(new ServerResponseHandler() {
                @Override
                public void handleResponse(Object response) {
                    JSONObject res = (JSONObject) response;
                    if (Utils.checkError(activity, res)) {
                        Intent it = new Intent(activity, WalkThroughActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(it);
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                    } else {
                        try {
                            User user = AppCache.getInstance().getUser();
                            // Fills the User held by AppCache in place; a response without a user
                            // object makes getJSONObject throw JSONException, which is only
                            // printed, and no screen is started.
                            ServerResponseParser.parseUser(user, res.getJSONObject("user"));

                            if (user != null) {
                                if (user.status.equals("couple")) {
                                    // Saving status as couple lets the next doLogin take the
                                    // shortcut to startMainActivity without a server call.
                                    SharedPreferences.Editor e = pref.edit();
                                    e.putString("user_id", user.id);
                                    e.putString("gender", user.gender);
                                    e.putString("phone", user.phoneNum);
                                    e.putString("status", user.status);
                                    e.putString("nickname", user.nickname);
                                    e.putString("couple_id", user.couple_id);
                                    e.putString("profile_pic", user.profile_pic);
                                    e.apply();
                                    Intent it = new Intent(activity, BaseActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(it);
                                    activity.overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                                    if (!activity.isFinishing()) {
                                        activity.finish();
                                    }
                                } else {
                                    Intent it = new Intent(activity, SignupActivity.class);
                                    // Both extras are always set; isBirthday is true when the
                                    // parsed user already has a birthday.
                                    it.putExtra("isSignedUp", true);
                                    if (user.birthday != null) {
                                        it.putExtra("isBirthday", true);
                                    } else {
                                        it.putExtra("isBirthday", false);
                                    }
                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(it);
                                    if (!activity.isFinishing()) {
                                        activity.finish();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }
    }
    /**
     * Clears image, app, schedule and calendar caches and two database tables, closes an open
     * Facebook session and stops the MQTT service, then rewrites the preferences with only three
     * keys kept and restarts the app.
     */
    public synchronized static void doLogout(Context context) {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        StateIconCache.getInstance().clear();
        AppCache.getInstance().clear();
        ScheduleCache.getInstance().clear();
        CalendarCache.getInstance().clear();
        StateMessageDbAdapter.getInstance().clearTable();
        StoryDbAdapter.getInstance().clearTable();

        Session fbSession = Session.getActiveSession();
        if (fbSession != null && fbSession.isOpened()) {
            fbSession.closeAndClearTokenInformation();
        }

        SharedPreferences pref = AppCache.getInstance().getSharedPreferences();
        MqttService.stopService(BaseApplication.context);
        String loginUsername = AppCache.getInstance().getUser().username;
        // These values are read before clear() so they survive logout; a key that was absent is
        // written back as null, which SharedPreferences treats as a removal.
        String currentVersion = pref.getString("current_version", null);
        String newestNoticeVersion = pref.getString("newest_notice_version", null);
        // commit writes synchronously, which matters because doRestart ends the process with
        // System.exit right after, when an apply could still be pending.
        pref.edit().clear().putString("login_username", loginUsername)
                .putString("current_version", currentVersion)
                .putString("newest_notice_version", newestNoticeVersion)
                .commit();
        doRestart(context);
    }

    /**
     * Lazily builds one Tracker per TrackerName and returns the cached one on later calls;
     * synchronized keeps two threads from creating the same tracker twice. APP_TRACKER uses the
     * PROPERTY_ID string, GLOBAL_TRACKER the global_tracker XML config, and any other value the
     * ecommerce config.
     */
    public synchronized static Tracker getTracker(TrackerName trackerId) {
        if(!sTrackers.containsKey(trackerId)){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker;
            if(trackerId == TrackerName.APP_TRACKER){
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if(trackerId == TrackerName.GLOBAL_TRACKER){
                tracker = analytics.newTracker(R.xml.global_tracker);
            }else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            sTrackers.put(trackerId, tracker);
        }
        return sTrackers.get(trackerId);
    }

    static HashMap<TrackerName, Tracker> sTrackers = new HashMap<>();
    /**
     * Schedules the package launch intent 100 ms ahead through AlarmManager and then ends the
     * process with System.exit(0), so the app returns as a fresh process on its launch screen. If
     * the context, PackageManager or launch intent is null, or anything throws, it only logs and
     * the process keeps running.
     */
    synchronized public static void doRestart(Context c) {
        //초기 화면으로 재시작. 현재의 액티비티 모두 죽이고 실행 (task 초기화)
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT cancels any pending intent already registered under
                        // this request code before creating the new one.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        // RTC fires about 100 ms from now, after System.exit below has stopped
                        // this process; RTC does not wake a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Utils.LOG(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Utils.LOG(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Utils.LOG(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Utils.LOG(TAG, "Was not able to restart application");
        }
    }
}
