/*
 * Hosts the app's main screen: a five-page tab pager (timeline, wish box, love letters, calendar,
 * more) inside a side drawer that holds the anniversary page, with a context-sensitive action
 * button and a chat button carrying an unread-message badge. onCreate builds the ads, pager, tabs,
 * buttons, toolbar and drawer, then starts the version check, notice fetch, currency exchange and
 * push registration in the background. Page changes drive the title, button icons, analytics
 * screen names and one-shot tutorials through the shared curFrag index. A notification listener
 * registered between onStart and onStop turns incoming events into toasts and badge updates.
 * onNewIntent and onBackPressed move the pager between pages.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.dorteza.showcaseview.ShowcaseView;
import co.dorteza.showcaseview.targets.ActionBarTarget;
import co.dorteza.showcaseview.targets.TargetView;
import co.dorteza.showcaseview.utils.PositionsUtil;

import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melnykov.fabmodified.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.dialogs.ExitAdDialog;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.dialogs.NoticeDialog;
import com.dorroria.couplete.dialogs.NotificationDialog;
import com.dorroria.couplete.fragments.AnniversaryFragment;
import com.dorroria.couplete.fragments.LoveLetterFragment;
import com.dorroria.couplete.fragments.MoreFragment;
import com.dorroria.couplete.fragments.SchedulerFragment;
import com.dorroria.couplete.fragments.StoryFragment;
import com.dorroria.couplete.fragments.WishboxFragment;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.services.LockScreenService;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.GcmManager;
import com.dorroria.couplete.util.MomentRequestBuilder;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

/**
 * The main activity; the public static fields are read and written by other screens as shared
 * state, so a value set here outlives this instance.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Page indexes; they must match the order of FRAGMENT_LIST and ICON_LIST in
     * SectionsPagerAdapter, since both the pager and the switch statements use them directly as
     * positions.
     */
    public static final int FRAGMENT_HOME = 0;
    public static final int FRAGMENT_WISHBOX = 1;
    public static final int FRAGMENT_LOVELETTER = 2;
    public static final int FRAGMENT_SCHEDULE = 3;
    public static final int FRAGMENT_SETTINGS = 4;

    public static final int CONTEXT_MENU_ITEM_ADD = 0;
    public static final int CONTEXT_MENU_ITEM_ETC1 = 2;
    public static final int CONTEXT_MENU_ITEM_ETC2 = 3;

    /**
     * Location client shared at class level; the page-change listener connects it only on the wish
     * box page and disconnects it on every page change.
     */
    public static GoogleApiClient locationClient;

    private static final String TAG = "DEBUG_SMU_LOGIN";
    /**
     * Index of the selected pager page, kept in sync by onPageSelected and read by back handling,
     * tab clicks and onNewIntent.
     */
    public static int curFrag = FRAGMENT_HOME;
    public static ArrayList<Wish> wishCache = null;
    private SharedPreferences pref;
    private NotificationManager notiMgr;
    private LoadingDialog pd;

    public static TextView title;
    private Toolbar toolbar;
    private PagerSlidingTabStrip tabStrip;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Animation animUp;
    private Animation animDown;
    private MenuItem notiBtn;
    private ViewPager pager;
    private SectionsPagerAdapter pagerAdapter;

    public View modal;
    public FloatingActionButton fab;
    public FloatingActionButton fabChat;
    public TextView fabChatIndicator;

    private Context mCtx;
    private Menu optionMenu;
    private AdView adView;
    private AdView adViewBanner;
    public Tracker t;

    /**
     * What codes 0, 2 and 3 do: code 0 arrives 2000 ms after the first back press on the home page
     * and re-arms the exit toast by clearing finishFlag; codes 2 and 3 both refresh the calendar.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finishFlag = false;
                    break;
                case 2:
                // Redraws the scheduler page for the month it already shows; any failure,
                // including the adapter returning something other than a SchedulerFragment, is
                // swallowed so a stray message cannot crash the activity.
                case 3: // calendar refresh
                    try{
                        Fragment fragment = pagerAdapter.getItem(FRAGMENT_SCHEDULE);
                        if(fragment instanceof SchedulerFragment){
                            ((SchedulerFragment) fragment).refreshCalendar(((SchedulerFragment) fragment).curMonth, true);
                        }
                    }catch(Exception e){}
                    break;
            }
        }
    };

    /**
     * Set by the first back press on the home page when ads are off; a second press while it is
     * true exits, and onPause clears the last unlock time instead of stamping it while it is set.
     */
    private boolean finishFlag = false;
    private boolean heartCheked = false;
    private boolean onScreen = true;
    private boolean doRestart = false;
    /**
     * One flag per page, all set to true in onCreate; the love letter page uses its flag to
     * refresh new letters only on the first visit.
     */
    private Boolean[] isFirstVisit = new Boolean[5];

    /**
     * Receives push events while the activity is started; the callbacks may arrive off the UI
     * thread, so every UI change is posted to a view or to mHandler.
     */
    OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onNewMessage(StateMessage message) {
            if (fabChat != null) {
                fabChat.post(new Runnable() {
                    @Override
                    public void run() {
                        fabChat.show(true);
                        fabChat.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.shake));
                        // The badge's tag caches the unread count. A null tag, as after tapping
                        // the chat button, forces a fresh count from the message database;
                        // otherwise the cached value is incremented, e.g. tag 2 becomes 3 and the
                        // badge shows "3".
                        Integer unreadMessageCount = (Integer) fabChatIndicator.getTag();
                        if (unreadMessageCount == null) {
                            unreadMessageCount = StateMessageDbAdapter.getInstance().getUnreadMessageCount();
                        } else {
                            unreadMessageCount += 1;
                        }
                        fabChatIndicator.setTag(unreadMessageCount);
                        fabChatIndicator.setText(String.valueOf(unreadMessageCount));
                        fabChatIndicator.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onProfileUpdated() {
            setFABImage();
        }

        // Builds a toast from the partner's nickname, a connector string and the story notice,
        // adding the story title in quotes only when it is not blank.
        @Override
        public void onStoryAdded(final Story story) {
            if (story != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title = null;
                        if (story.title != null && !story.title.trim().isEmpty()) {
                            title = story.title;
                        }
                        String message = null;
                        // When the partner has no nickname the toast starts directly with the
                        // story notice text.
                        if (AppCache.getInstance().getPartner().nickname != null) {
                            message = AppCache.getInstance().getPartner().nickname + getText(R.string.someone) + " " + getText(R.string.story_added_noti) + ((title != null) ? " \"" + title + "\"" : "");
                        } else {
                            message = getText(R.string.story_added_noti) + ((title != null) ? " \"" + title + "\"" : "");
                        }
                        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                if (AppCache.getInstance().getStoryCount() % MomentRequestBuilder.STORY_REWARD_COUNT == 0) {
                }
            }
        }

        @Override
        public void onLoveletterAdded(LoveLetter loveLetter) {
            if (loveLetter != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BaseActivity.this, R.string.loveletter_new, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onWishAdded(final Wish wish) {
            // A wish that arrives already done shows the completion toast; an open wish shows the
            // added toast with its title in quotes.
            if (wish != null) {
                if (wish.isDone) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseActivity.this, getString(R.string.wish_completed), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseActivity.this, getString(R.string.wish_added_noti) + " \"" + wish.title + "\"", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (AppCache.getInstance().getWishCount() % MomentRequestBuilder.WISH_REWARD_COUNT == 0) {
                }
            }
        }

        // Shows a toast with the schedule's title in quotes; a null schedule produces nothing.
        @Override
        public void onScheduleAdded(final Schedule schedule) {
            if (schedule != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BaseActivity.this, getText(R.string.schedule_added2) + " \"" + schedule.title + "\"", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved bundle, so the support fragment manager restores no
        // old pages; a saved bundle is instead routed to onRestoreInstanceState, which relaunches
        // the splash screen, and none of the set-up below runs.
        super.onCreate(null);

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        } else {
            // Loads the stored access token before any server call below uses ServerRequestHelper.
            pref = getSharedPreferences("SOGMAUM", 0);
            ServerRequestHelper.accessToken = pref.getString("token", null);

            // This medium-rectangle ad is not placed in the layout; it is loaded now and later
            // handed to the exit dialog in onBackPressed.
            adView = new AdView(this);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            setContentView(R.layout.activity_base);

            // ActivityManager Label & Icon
            Utils.setTaskDescription(this,getString(R.string.app_name), R.drawable.ic_launcher);

            adViewBanner = (AdView) findViewById(R.id.adView);
            // The ad switch is read from preferences with a default of on, so a first launch shows
            // the banner until the server answers otherwise.
            AppConstants.AD_ON = pref.getBoolean("ad_on", true);
            if (AppConstants.AD_ON) {
                adRequest = new AdRequest.Builder()
                        .build();
                adViewBanner.loadAd(adRequest);

                // The banner slides in only once an ad has actually loaded, so a failed load
                // leaves its initial layout visibility unchanged.
                adViewBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adViewBanner.startAnimation(AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_in_bottom));
                        adViewBanner.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });

            } else {
                adViewBanner.setVisibility(View.GONE);
            }

            mCtx = this;
            onScreen = true;
            t = BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER);

            // The "preloaded" extra tells the end of onCreate whether home data is already in the
            // cache.
            Intent it = getIntent();
            boolean isPreLoaded = false;
            if (it != null) {
                isPreLoaded = it.getBooleanExtra("preloaded", false);
            }

            for(int i = 0; i < isFirstVisit.length; i++) {
                isFirstVisit[i] = true;
            }

            pd = new LoadingDialog(this);

            // These footer slide animations are loaded once and kept for reuse.
            animUp = AnimationUtils.loadAnimation(mCtx, R.anim.slide_out_footer);
            animDown = AnimationUtils.loadAnimation(mCtx, R.anim.slide_in_footer);

            // The lock-screen service is started only when the user has enabled the locker
            // setting.
            boolean isLockerOn = pref.getBoolean("settings_locker_onoff", false);
            if (isLockerOn) {
                startService(new Intent(this, LockScreenService.class));
            }

            // Asks the server whether ads should be shown; the answer is stored for the next
            // launch and, when false, hides the banner at once. A malformed response is logged to
            // Crashlytics and changes nothing.
            if (pref.getBoolean("ad_on", true)) {
                ServerRequestHelper.getAdCriteria(new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        JSONObject object = (JSONObject) response;
                        try {
                            boolean show = object.getBoolean("result");
                            pref.edit().putBoolean("ad_on", show).apply();
                            AppConstants.AD_ON = show;
                            if (!show) {
                                adViewBanner.setVisibility(View.GONE);
                            }
                        } catch (Exception ee) {
                            Crashlytics.logException(ee);
                        }
                    }
                });
            }

            pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            pager = (ViewPager) findViewById(R.id.pager);
            // Keeps up to three pages on each side alive; from the home page that is pages 0 to 3,
            // so only the more page may be destroyed there.
            pager.setOffscreenPageLimit(3);
            pager.setAdapter(pagerAdapter);

            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabStrip.setViewPager(pager);
            // Tapping the home tab while already on home scrolls the timeline to the top. While
            // the current page is the more page, any tab click re-sends a visible hint to that
            // page; errors are ignored.
            tabStrip.setOnTabClickListener(new PagerSlidingTabStrip.OnTabClickListener() {
                @Override
                public void onTabClick(int pos) {
                    if ((curFrag == FRAGMENT_HOME) && (pos == FRAGMENT_HOME)) {
                        if(pagerAdapter.getItem(pos) instanceof StoryFragment){
                            ((StoryFragment)pagerAdapter.getItem(pos)).scrollUp();
                        }
                    } else if (curFrag == FRAGMENT_SETTINGS) {
                        try {
                            pagerAdapter.getItem(FRAGMENT_SETTINGS).setUserVisibleHint(true);
                        } catch (Exception e) {}
                    }
                }
            });
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // curFrag is updated before anything else so code reached from the calls below
                    // already sees the new page.
                    curFrag = position;
                    Fragment fragment = pagerAdapter.getItem(position);

                    // The location client is dropped on every page change and reconnected only
                    // when the wish box page is selected.
                    if (locationClient != null && locationClient.isConnected()) {
                        locationClient.disconnect();
                    }

                    switch (position) {
                        case FRAGMENT_HOME:
                            t.setScreenName("TIMELINE");
                            t.send(new HitBuilders.AppViewBuilder().build());

                            title.setText(R.string.home);
                            fab.hideSubMenus();
                            fab.setImageResource(R.drawable.fab_story);
                            fab.show(true);
                            fabChat.show(true);

                            if (locationClient != null) locationClient.disconnect();
                            break;
                        case FRAGMENT_WISHBOX:
                            t.setScreenName("WISHBOX");
                            t.send(new HitBuilders.AppViewBuilder().build());

                            // Each of the wish box, love letter and calendar pages fires a
                            // one-shot tutorial keyed by name, pointing at the action button.
                            if (locationClient != null) locationClient.connect();
                            fab.setImageResource(R.drawable.fab_add);
                            fab.hideSubMenus();

                            // The wish box page clears its first-visit flag but takes no other
                            // first-visit action.
                            isFirstVisit[position] = false;

                            title.setText(getString(R.string.wishbox));

                            new ShowcaseView.Builder(BaseActivity.this, "tutorial_wishbox")
                                    .setOneShot(true)
                                    .setHideOnAction(true)
                                    .setTarget(new TargetView(fab, TargetView.ShowcaseType.CIRCLE))
                                    .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_wishbox), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                                    .build();

                            fab.show(true);
                            fabChat.show(true);
                            break;
                        case FRAGMENT_LOVELETTER:
                            t.setScreenName("LOVELETTER");
                            t.send(new HitBuilders.AppViewBuilder().build());

                            title.setText(getString(R.string.loveletter));

                            // The first visit to the love letter page asks it to load new letters;
                            // later visits skip this until the activity is rebuilt.
                            if (isFirstVisit[position]) {
                                if(fragment instanceof LoveLetterFragment){
                                    ((LoveLetterFragment)fragment).refreshNewLoveletter();
                                }
                                isFirstVisit[position] = false;
                            }

                            fab.setImageResource(R.drawable.fab_letter);
                            fab.hideSubMenus();

                            new ShowcaseView.Builder(BaseActivity.this, "tutorial_loveletter")
                                    .setOneShot(true)
                                    .setHideOnAction(true)
                                    .setTarget(new TargetView(fab, TargetView.ShowcaseType.CIRCLE))
                                    .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_loveletter), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                                    .build();

                            fab.show(true);
                            fabChat.show(true);
                            break;
                        case FRAGMENT_SCHEDULE:
                            t.setScreenName("CALENDAR");
                            t.send(new HitBuilders.AppViewBuilder().build());

                            fab.setImageResource(R.drawable.fab_calendar);
                            fab.hideSubMenus();

                            if (isFirstVisit[position]) {
                                isFirstVisit[position] = false;
                            }

                            new ShowcaseView.Builder(BaseActivity.this, "tutorial_calendar")
                                    .setOneShot(true)
                                    .setHideOnAction(true)
                                    .setTarget(new TargetView(fab, TargetView.ShowcaseType.CIRCLE))
                                    .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_calendar), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                                    .build();

                            title.setText(getString(R.string.scheduler));
                            fab.show(true);
                            fabChat.show(true);
                            break;
                        case FRAGMENT_SETTINGS:
                            t.setScreenName("SETTINGS");
                            t.send(new HitBuilders.AppViewBuilder().build());

                            // The more page has no action, so both floating buttons are hidden and
                            // the sub-menu collapsed.
                            fab.hideSubMenus();
                            fab.hide(true);
                            fabChat.hide(true);
                            title.setText(getString(R.string.more));
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });

            fab = (FloatingActionButton) findViewById(R.id.fab);
            modal = findViewById(R.id.modal);
            // The modal overlay covers the screen while the wish box sub-menu is open; any touch
            // on it collapses the menu and is consumed so it does not reach views underneath.
            modal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    fab.hideSubMenus();
                    return true;
                }
            });
            fab.setModal(modal);

            View exp1 = findViewById(R.id.fab_expand_1);
            View exp2 = findViewById(R.id.fab_expand_2);
            FloatingActionButton expBtn1 = (FloatingActionButton) findViewById(R.id.fab_expand_1_button);
            FloatingActionButton expBtn2 = (FloatingActionButton) findViewById(R.id.fab_expand_2_button);
            // The two sub-menu buttons open the add-wish and search-wish screens, each sliding in
            // from the bottom.
            expBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itWish = new Intent(mCtx, WishAddActivity.class);
                    startActivity(itWish);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                }
            });
            expBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itWish = new Intent(mCtx, WishSearchActivity.class);
                    startActivity(itWish);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                }
            });
            // The sub-menu list is cleared first so the two expand views are registered exactly
            // once.
            fab.clearSubMenu();
            fab.addSubMenu(exp1);
            fab.addSubMenu(exp2);

            fabChat = (FloatingActionButton) findViewById(R.id.fab_chat);
            fabChatIndicator = (TextView) findViewById(R.id.fab_chat_indicator);

            // What the main button does depends on the page: compose a story, toggle the wish
            // sub-menu, write a letter, or open the new-schedule dialog. There is no case for the
            // more page, where the button is hidden.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = pager.getCurrentItem();
                    switch (position) {
                        case FRAGMENT_HOME:
                            Intent it = new Intent(mCtx, StoryComposeActivity.class);
                            startActivity(it);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                            break;
                        case FRAGMENT_WISHBOX:
                            // The chat button is hidden while the wish sub-menu is open and shown
                            // again when it closes; the check reads the state before toggleExpand
                            // flips it.
                            if (fab.isExpanded()) {
                                fabChat.show(true);
                            } else {
                                fabChat.hide(false);
                            }
                            fab.toggleExpand();
                            break;
                        case FRAGMENT_LOVELETTER:
                            Intent itLoveletter = new Intent(mCtx, LoveletterAddActivity.class);
                            startActivity(itLoveletter);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                            break;
                        case FRAGMENT_SCHEDULE:
                            Fragment fragment = pagerAdapter.getItem(position);
                            if(fragment != null && fragment instanceof SchedulerFragment) {
                            	((SchedulerFragment)fragment).openNewScheduleDialog();
                            }
                            break;
                    }
                }
            });

            // Opening chat clears the badge's cached count to null, so the next incoming message
            // recounts from the database instead of incrementing a stale value.
            fabChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mCtx, ChattingActivity.class);
                    it.putExtra("from_home", true);
                    startActivity(it);
                    overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                    fabChatIndicator.setTag(null);
                    fabChatIndicator.setVisibility(View.GONE);
                }
            });
            // The badge follows the chat button: it scales down when the button hides and back up
            // when it shows. On API levels 11 and below an alpha fade is used because view
            // property animation is not available there.
            fabChat.setAnimationListener(new FloatingActionButton.OnVisibilityListener() {
                @Override
                public void onHidden() {
                    if (Build.VERSION.SDK_INT > 11) {
                        fabChatIndicator.animate().setInterpolator(new AnticipateOvershootInterpolator()).setDuration(200).scaleX(0f).scaleY(0f);
                    } else {
                        Animation animation = new AlphaAnimation(1.0f, 0);
                        animation.setDuration(200);
                        fabChatIndicator.startAnimation(animation);
                    }
                }

                @Override
                public void onShown() {
                    // Any running badge animation is stopped first so the show animation does not
                    // fight a pending hide.
                    if (Build.VERSION.SDK_INT > 14) {
                        fabChatIndicator.animate().cancel();
                    } else {
                        fabChatIndicator.clearAnimation();
                    }
                    if (Build.VERSION.SDK_INT > 11) {
                        fabChatIndicator.animate().setInterpolator(new OvershootInterpolator(1.5f)).setDuration(200).scaleX(1f).scaleY(1f);
                    } else {
                        Animation animation = new AlphaAnimation(0.0f, 1);
                        animation.setDuration(200);
                        fabChatIndicator.startAnimation(animation);
                    }
                }
            });

            // Loads the partner's profile picture into the chat button, falling back to the
            // default chat icon.
            setFABImage();

            initActionBar();

            notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clears schedules cached by any earlier instance so the calendar reloads from
            // scratch.
            ScheduleCache.getInstance().clear();

            // A "redirect" extra holding a page index opens that page right away; -1 means no
            // redirect.
            int redirect = getIntent().getIntExtra("redirect", -1);
            if (redirect != -1) {
                if (savedInstanceState == null) {
                    switchContent(redirect);
                }
            }

            // A stored version means the app has run before, so all eight tutorial keys given to
            // the showcase builders are marked as seen. checkUpdate, called just after, stores the
            // running version, so a first launch keeps the tutorials and later launches skip this
            // only once that write has happened.
            String version = pref.getString("current_version", null);
            if (version != null) {
                // Not a new user. Don't show tutorial
                getSharedPreferences("TUTORIAL", 0).edit()
                        .putBoolean("tutorial_chat", true)
                        .putBoolean("tutorial_story", true)
                        .putBoolean("tutorial_cover", true)
                        .putBoolean("tutorial_anniversary", true)
                        .putBoolean("tutorial_anniversary_started_at", true)
                        .putBoolean("tutorial_wishbox", true)
                        .putBoolean("tutorial_loveletter", true)
                        .putBoolean("tutorial_calendar", true)
                        .apply();
            }

            checkUpdate();

            // The ad switch is re-read here because the server check above may already have
            // changed it; the notice is fetched only while ads are on.
            AppConstants.AD_ON = pref.getBoolean("ad_on", true);
            if (AppConstants.AD_ON) {
                showNotice();
            }
            exchangeCurrency();

            GcmManager gcmManager = new GcmManager(getApplicationContext(), pref);
            gcmManager.ensureRegistrationIdSync();

            initDrawer();

            // The timeline tutorial chain starts two seconds after creation so the buttons it
            // targets have been laid out.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startShowcase();
                }
            }, 2000);

            // Preloaded data only needs the listeners told; otherwise, if no S3 client exists yet,
            // it is created first and the home data is fetched only once that succeeds, with a
            // network error toast on failure.
            if (isPreLoaded) {
                NotificationHandler.callOnProfileUpdated();
                NotificationHandler.callOnAnniversaryUpdated();
            } else if (BaseApplication.awsS3client == null) {
                Utils.AWS_initS3Client(new Callback<Boolean>() {
                    @Override
                    public void callback(Boolean result) {
                        if (result) {
                            refreshHomeInfo();
                        } else {
                            Toast.makeText(BaseActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs the timeline tutorials one after another, each built in the hide listener of the
     * previous one: chat button, action button, cover-change button, then the action bar. The
     * cover step runs only when the current page is the timeline, and is skipped silently if that
     * page's view is not ready.
     */
    private void startShowcase() {
        new ShowcaseView.Builder(this, "tutorial_chat")
                .setOneShot(true)
                .setHideOnAction(true)
                .setTarget(new TargetView(fabChat, TargetView.ShowcaseType.CIRCLE))
                .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_timeline1), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                .setOnHideListener(new ShowcaseView.OnHideListener() {
                    @Override
                    public void onHide(boolean isTriggered) {
                        new ShowcaseView.Builder(BaseActivity.this, "tutorial_story")
                                .setOneShot(true)
                                .setHideOnAction(true)
                                .setTarget(new TargetView(fab, TargetView.ShowcaseType.CIRCLE))
                                .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_timeline2), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                                .setOnHideListener(new ShowcaseView.OnHideListener() {
                                    @Override
                                    public void onHide(boolean isTriggered) {
                                        Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
                                        if(fragment != null && fragment instanceof StoryFragment) {
                                            try {
                                                // getView can be null if the timeline's view has not
                                                // been created; the surrounding catch then skips the
                                                // cover and anniversary steps.
                                                View coverSettingButton = fragment.getView().findViewById(R.id.button_change_cover);
                                                new ShowcaseView.Builder(BaseActivity.this, "tutorial_cover")
                                                        .setOneShot(true)
                                                        .setHideOnAction(false)
                                                        .setTarget(new TargetView(coverSettingButton, TargetView.ShowcaseType.CIRCLE))
                                                        .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_timeline5), PositionsUtil.ItemPosition.ADJUST_HEIGHT)
                                                        .setOnHideListener(new ShowcaseView.OnHideListener() {
                                                            @Override
                                                            public void onHide(boolean isTriggered) {
                                                                new ShowcaseView.Builder(BaseActivity.this, "tutorial_anniversary")
                                                                        .setOneShot(true)
                                                                        .setHideOnAction(true)
                                                                        .setTarget(new ActionBarTarget(BaseActivity.this, TargetView.ShowcaseType.CIRCLE))
                                                                        .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_timeline3), PositionsUtil.ItemPosition.TOP_CENTER)
                                                                        .build();
                                                            }
                                                        })
                                                        .build();
                                            } catch (Exception ee) {
                                            }
                                        }
                                    }
                                })
                                .build();
                    }
                })
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the notification item can be reached later.
        optionMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        notiBtn = optionMenu.findItem(R.id.action_noti);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The home item toggles the anniversary drawer and the notification item opens the
            // notification list; both report the event as handled.
            case android.R.id.home:
                toggleDrawer();
                result = true;
                break;
            case R.id.action_noti:
                showNotiPopup();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Recycles bitmaps and drawables in the whole view tree before the window is torn down,
        // then requests garbage collection to release them sooner.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the application object that a screen is in the foreground; onPause reports the
        // matching pause.
        BaseApplication.activityResumed();

        // Hides the overlay and collapses the sub-menu so the screen never resumes with the wish
        // menu half open.
        modal.setVisibility(View.GONE);
        fab.hideSubMenus();

        // Retries creating the S3 client on resume when it is missing and a network is available.
        if (BaseApplication.awsS3client == null && isOnline()) Utils.AWS_initS3Client();

        if (!doRestart) {
            doRestart = false;
            onScreen = true;

            if (!heartCheked) {
                heartCheked = pref.getBoolean("tutorial_heart", false);
            }

            // A leftover shake animation on the chat button is cleared on the next frame.
            if (fabChat != null && fabChat.getAnimation() != null) {
                fabChat.post(new Runnable() {
                    @Override
                    public void run() {
                        fabChat.clearAnimation();
                    }
                });
            }

            AppEventsLogger.activateApp(mCtx, getText(R.string.facebook_app_id).toString());

            if (AppCache.getInstance().getDailyChatCount() >= MomentRequestBuilder.CHAT_REWARD_COUNT) {
            }

            // The badge is recomputed from the message database on each resume, replacing any
            // count built up by incoming events.
            Integer unreadMessageCount = StateMessageDbAdapter.getInstance().getUnreadMessageCount();
            fabChatIndicator.setTag(unreadMessageCount);
            fabChatIndicator.setText(String.valueOf(unreadMessageCount));
            if (unreadMessageCount > 0) {
                fabChatIndicator.setVisibility(View.VISIBLE);
            } else {
                fabChatIndicator.setVisibility(View.GONE);
            }

            // Demands the password when the last unlock time is missing, more than 10 seconds old,
            // or the app is already flagged locked, and only if a password is set. For example,
            // pausing and resuming 5 seconds later does not lock, while 15 seconds later does.
            DateTime lastUnlockTime = AppCache.getInstance().getLastUnlockTime();
            if ((lastUnlockTime == null) || (lastUnlockTime.isBefore(DateTime.now().minusSeconds(10))) || (BaseApplication.isLocked)) {
                String password = pref.getString("setting_lock_password", null);
                if (password != null) {
                    BaseApplication.isLocked = true;
                    startActivity(new Intent(this, PasswordLockActivity.class));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BaseApplication.activityPaused();

        // Stamps the time the screen was left so onResume can decide whether to lock again; when
        // exiting via double back press the stamp is cleared, which makes the next start ask for
        // the password.
        if (!finishFlag) {
            AppCache.getInstance().setLastUnlockTime(DateTime.now());
        } else {
            AppCache.getInstance().setLastUnlockTime(null);
        }
        onScreen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        onScreen = false;

        // Ends the analytics session and frees cached images while the screen is not visible.
        FlurryAgent.onEndSession(this);
        ImageLoader.getInstance().clearMemoryCache();

        // Unregistering here, matched with registration in onStart, means push events are only
        // turned into toasts while this screen is visible.
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        onScreen = true;

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        NotificationHandler.addOnNotificationListener(onNotificationListener);

        // Starts the messaging service if it is not already running.
        if (!MqttService.isRunning()) {
            MqttService.startService(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then collapses the wish sub-menu, then returns to the home
        // page, and only on home leads to exit.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (fab.isExpanded()) {
            fabChat.show(true);
            fab.toggleExpand();
        } else if (curFrag != FRAGMENT_HOME) {
            pager.setCurrentItem(FRAGMENT_HOME);
        } else { // Home
            // With ads on, the exit dialog shows the preloaded ad and its handler leaves the app;
            // with ads off, the first press shows a toast and a second press within 2000 ms exits.
            AppConstants.AD_ON = pref.getBoolean("ad_on", true);
            if (AppConstants.AD_ON) {

                final int[] colors = {
                        0xffffffff,
                        0xffa8a8a8,
                        0xff404040,
                        0xff404040,
                        0xffDFDFDF
                };

                final ExitAdDialog ead = new ExitAdDialog(this, adView, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        moveTaskToBack(true);
                        finish();
                    }
                });
                // The one ad view is reused by each exit dialog, so it is removed from the
                // dialog's container on dismiss to allow attaching it to the next dialog.
                ead.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ead.container.removeAllViews();
                    }
                });

                ead.show();
            } else {
                if (finishFlag == false) {
                    Toast.makeText(this, getText(R.string.action_exit), Toast.LENGTH_SHORT).show();
                    finishFlag = true;

                    if (mHandler != null) {
                        // Message 0 resets finishFlag after 2000 ms, closing the double-press
                        // window.
                        mHandler.sendEmptyMessageDelayed(0, 2000);
                    }

                } else {
                    moveTaskToBack(true);
                    finish();
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent it) {
        // Flags in the new intent choose a page or a refresh. They are applied in order, so a
        // later switch wins: an intent asking for settings and home refresh ends on home, and a
        // redirect overrides both.
        boolean refreshHome = it.getBooleanExtra("home_refresh", false);
        boolean refreshSchedule = it.getBooleanExtra("schedule_refresh", false);
        boolean refreshStory = it.getBooleanExtra("story_refresh", false);
        boolean refreshLoveletter = it.getBooleanExtra("loveletter_refresh", false);
        boolean goSettings = it.getBooleanExtra("settings", false);
        boolean takePhoto = it.getBooleanExtra("take_photo", false);
        boolean pleaseRating = it.getBooleanExtra("please_rating", false);
        boolean clearAd = it.getBooleanExtra("clear_ad", false);
        String dateWhenTakePhoto = it.getStringExtra("date");

        // Hides the exit ad view when the intent asks to clear ads.
        if (clearAd) {
            adView.setVisibility(View.GONE);
        }

        if (goSettings) {
            switchContent(FRAGMENT_SETTINGS);
        }
        if (refreshHome) {
            switchContent(FRAGMENT_HOME);
        }
        // Schedule refresh only clears the schedule cache, and only while the home page is
        // current.
        if (refreshSchedule) {
            if (curFrag == FRAGMENT_HOME) {
                ScheduleCache.getInstance().clear();
            }
        }
        if (refreshLoveletter) {
            switchContent(FRAGMENT_LOVELETTER);
        }

        int redirect = it.getIntExtra("redirect", -1);
        if (redirect != -1) {
            Bundle bundle = it.getExtras();

            switch (redirect) {
                case FRAGMENT_HOME:
                    // A redirect to home carrying a moment id also opens that story, with the
                    // optional photo id.
                    if (bundle.getString("moment_id") != null) {
                        showStory(bundle.getString("moment_id"), bundle.getString("photo_id"));
                    }
                    break;
                default:
                    break;
            }
            switchContent(redirect);
        }

        // The rating prompt is shown at most once: the done flag is saved before the dialog
        // appears, so dismissing it or choosing later never asks again.
        if (pleaseRating) {
            if (!pref.getBoolean("rating_done", false)) {
                pref.edit().putBoolean("rating_done", true).apply();
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.rate_couplete))
                        .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlurryAgent.logEvent("Rating_Accepted");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.dorroria.couplete"));
                                // When no app can handle the store link, the store's web page is
                                // opened instead.
                                if (!Utils.isIntentAvailable(BaseActivity.this, intent)) {
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorroria.couplete"));
                                }
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.later, null)
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Lets a page's list drive the chat button's show and hide while scrolling.
     */
    public void attachFAB(AbsListView listView) {
        fabChat.attachToListView(listView);
    }

    /**
     * Decodes the partner's icon as RGB_565, which uses half the memory of ARGB_8888, scaled
     * exactly and cached on disk. Success sets it as the chat button background on the UI thread;
     * a null bitmap is treated as a failure and restores the default icon and white colours.
     */
    public void setFABImage() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        String partnerProfileUrl = AppCache.getInstance().getPartner().getProfileIconUrl();
        if (partnerProfileUrl != null && !partnerProfileUrl.isEmpty()) {
            ImageLoader.getInstance().loadImage(partnerProfileUrl, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    if (loadedImage != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fabChat.setBackgroundBitmap(loadedImage);
                            }
                        });
                    } else {
                        onLoadingFailed(imageUri, view, null);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fabChat.setBackgroundBitmap(null);
                            fabChat.setImageResource(R.drawable.fab_chat);
                            fabChat.setColorNormalResId(R.color.white);
                            fabChat.setColorPressedResId(R.color.white_pressed);
                            fabChat.setColorRippleResId(R.color.white);
                        }
                    });
                }
            });
        } else {
            // With no partner profile URL, the default chat icon and white colours are applied
            // directly without a network request.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fabChat.setBackgroundBitmap(null);
                    fabChat.setImageResource(R.drawable.fab_chat);
                    fabChat.setColorNormalResId(R.color.white);
                    fabChat.setColorPressedResId(R.color.white_pressed);
                    fabChat.setColorRippleResId(R.color.white);
                }
            });
        }
    }

    /**
     * Refreshes user, partner and couple data in the background and, only when the refresh
     * succeeds, tells listeners the profile and anniversary changed.
     */
    public void refreshHomeInfo() {
        AppCache.getInstance().refreshHomeInfoAsync(new Callback<Boolean>() {
            @Override
            public void callback(Boolean object) {
                if (object) {
                    NotificationHandler.callOnProfileUpdated();
                    NotificationHandler.callOnAnniversaryUpdated();
                }
            }
        });
    }

    /**
     * Updates the cached user, partner and couple objects in place from the "user", "partner" and
     * "couple" keys, then saves them. Parsing stops at the first missing key, so if "partner" is
     * missing the user is updated but partner and couple keep old values and nothing is saved.
     */
    @SuppressWarnings("unchecked")
    private void parseHomeInfo(JSONObject jo) {
        try {
            User user = AppCache.getInstance().getUser();
            JSONObject userJson = jo.getJSONObject("user");
            ServerResponseParser.parseUser(user, userJson);

            User partner = AppCache.getInstance().getPartner();
            JSONObject partnerJson = jo.getJSONObject("partner");
            ServerResponseParser.parseUser(partner, partnerJson);

            Couple couple = AppCache.getInstance().getCouple();
            JSONObject object = jo.getJSONObject("couple");
            ServerResponseParser.parseCouple(couple, object);

            AppCache.getInstance().savePreferences();
            Utils.LOG("DEBUG_SMU_HOME", "getHomeInfo parsing done.");

        } catch (Exception e) {
            e.printStackTrace();
            Utils.LOG("DEBUG_SMU_HOME", "getHomeInfo parsing error!");
        }
    }

    /**
     * Uses the custom toolbar; both the title and the toggle icon open and close the drawer, and
     * the built-in title and up arrow are turned off so only the custom views show.
     */
    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView toggle = (ImageView) toolbar.findViewById(R.id.toolbar_toggle);

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        // Failures while installing the toolbar as the action bar are logged to Crashlytics
        // instead of crashing the screen.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.transparent));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Wraps the whole window content in a DrawerLayout on the first call and, on every call, puts
     * the anniversary page into the drawer, reusing the fragment tagged "drawer" when one exists.
     */
    private void initDrawer() {
        if (mDrawerLayout == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDrawerLayout = (DrawerLayout) inflater.inflate(R.layout.activity_base_drawer_container, null);

            Window window = getWindow();
            ViewGroup decor = (ViewGroup) window.getDecorView();
            // The decor view's first child holds the entire inflated layout including the toolbar;
            // moving it into the drawer's container lets the drawer slide over the toolbar too.
            View child = decor.getChildAt(0);
            decor.removeView(child);
            final FrameLayout container = (FrameLayout) mDrawerLayout.findViewById(R.id.container);
            container.addView(child);

            // Before Lollipop the moved content would sit under the status bar, so both containers
            // are padded by its estimated height.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final int statusBarHeight = Utils.getStatusBarHeight(this);
                container.setPadding(0, statusBarHeight, 0, 0);
                mDrawerLayout.findViewById(R.id.drawer_container).setPadding(0, statusBarHeight, 0, 0);

                // re-check the actual status bar height later and fix the padding if it differs
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The re-check is skipped if the screen is not showing; the visible
                        // frame's top is the real status bar height, e.g. a 50 px estimate against
                        // a 48 px top resets both paddings to 48.
                        if (onScreen) {
                            try {
                                Rect rect = new Rect();
                                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                                int actualStatusBarHeight = rect.top;

                                if (actualStatusBarHeight != statusBarHeight) {
                                    container.setPadding(0, actualStatusBarHeight, 0, 0);
                                    mDrawerLayout.findViewById(R.id.drawer_container).setPadding(0, actualStatusBarHeight, 0, 0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }, 5000);
            }

            // The drawer is attached to the decor only after the content has been moved into it.
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            decor.addView(mDrawerLayout);

            setUpDrawerToggle();
        }

        AnniversaryFragment fragment = (AnniversaryFragment) getSupportFragmentManager().findFragmentByTag("drawer");
        if (fragment == null) {
            fragment = AnniversaryFragment.newInstance();
        }
        // The transaction is added to the back stack; the pager adapter's constructor pops every
        // back stack entry, so the drawer page is not kept across a rebuilt adapter.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_container, fragment, "drawer").addToBackStack(null).commit();
    }

    /**
     * Creates the drawer toggle, whose open and close callbacks time the anniversary view in
     * Flurry.
     */
    private void setUpDrawerToggle() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.anniverssary, R.string.anniverssary) {
            public void onDrawerClosed(View view) {
                FlurryAgent.endTimedEvent("ANNIVERSARY");
            }

            public void onDrawerOpened(View drawerView) {
                FlurryAgent.logEvent("ANNIVERSARY", true);
                // If the drawer page has been removed, opening the drawer puts it back before the
                // tutorial looks for its view.
                if (getSupportFragmentManager().findFragmentByTag("drawer") == null) {
                    initDrawer();
                }

                // show started_at tutorial
                View ddayCricleView = mDrawerLayout.findViewById(R.id.anniv_dday_circle);
                // The start-date tutorial targets the D-day circle and is only built once that
                // view exists in the drawer.
                if (ddayCricleView != null) {
                    new ShowcaseView.Builder(BaseActivity.this, "tutorial_anniversary_started_at")
                            .setOneShot(true)
                            .setHideOnAction(true)
                            .setTarget(new TargetView(ddayCricleView, TargetView.ShowcaseType.CIRCLE))
                            .setDescriptionDrawable(getResources().getDrawable(R.drawable.img_tuto_timeline4), PositionsUtil.ItemPosition.CENTER)
                            .build();
                }
            }
        };

        // syncState is posted so it runs after the drawer layout has been attached and measured.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Does nothing until initDrawer has created the drawer layout.
     */
    public void toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    private void showNotiPopup() {
        // Clears the message notification before the popup lists the notifications.
        notiMgr.cancel(NotificationHandler.NOTIFICATION_ID);
        NotificationDialog notiPopup = new NotificationDialog(mCtx);
        notiPopup.show();
    }

    /**
     * Reports true when Wi-Fi, or failing that mobile data, is connected or connecting. A
     * NullPointerException, such as on a device with no mobile network info, is treated as
     * offline.
     */
    private boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
                NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) result = true;
            } else {
                result = true;
            }
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Requested once per install: the flag is stored only after a non-null response, so the
     * request repeats on each launch until the server answers.
     */
    private void exchangeCurrency() {
        if (!pref.getBoolean("exchange_currency", false)) {
            //Exchange SMU Currency.
            ServerRequestHelper.exchangeCurrency(new ServerResponseHandler() {
                @Override
                public void handleResponse(Object response) {
                    JSONObject res = (JSONObject) response;
                    if (res != null) {
                        pref.edit().putBoolean("exchange_currency", true).apply();
                    }
                }
            });
        }
    }

    /**
     * Fetches a notice version string for Korean or other locales; when it differs from the stored
     * notice version, a notice dialog is built with its own handler. Network failures are ignored
     * and other errors are reported remotely.
     */
    private void showNotice() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();

            String NOTICE_URL = "";
            if (Locale.getDefault().getLanguage().equals("ko")) {
                NOTICE_URL = ServerRequestHelper.extUrl("https://notice.example/app-notice-ko");
            } else {
                NOTICE_URL = ServerRequestHelper.extUrl("https://notice.example/app-notice-en");
            }

            client.get(NOTICE_URL, new TextHttpResponseHandler() {
                @Override
                public boolean getUseSynchronousMode() {
                    return false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, String response) {
                    try {
                        // Responses of one character or less are ignored; line breaks are
                        // stripped, so "3\n" becomes the version "3".
                        if (response != null && response.length() > 1) {
                            String versionLocal = pref.getString("newest_notice_version", null);
                            String versionCloud = response.replaceAll("\n", "").replaceAll("\r", "");

                            if (versionCloud != null && !versionCloud.isEmpty()) {
                                if (versionLocal == null || !versionLocal.equals(versionCloud)) {
                                    Utils.LOG("DEBUG_SMU_HOME", "LOCAL: " + versionLocal);
                                    Utils.LOG("DEBUG_SMU_HOME", "CLOUD: " + versionCloud);
                                    NoticeHandler nh = new NoticeHandler();
                                    NoticeDialog nd = new NoticeDialog(BaseActivity.this, versionCloud, nh);
                                    nd.setCanceledOnTouchOutside(false);
                                    nh.registerDialog(nd);
                                    // Showing and then hiding at once creates the dialog without
                                    // leaving it visible; NoticeHandler shows it again when it
                                    // receives message 0 while the screen is showing.
                                    nd.show();
                                    nd.hide();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.LOG_REMOTE(e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                }
            });
        } catch (Exception ee) {
            Utils.LOG_REMOTE(ee);
            ee.printStackTrace();
        }
    }

    /**
     * Update prompt: accepting opens the store page, or the web page if no store app handles it,
     * and closes this screen; refusing stores today's date as yyyy-MM-dd for checkUpdate's waiting
     * period.
     */
    private void showUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getText(R.string.update_message))
                .setPositiveButton(getText(R.string.update_go), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorroria.couplete"));
                        if (!Utils.isIntentAvailable(BaseActivity.this, intent)) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorroria.couplete"));
                        }
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(getText(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(BaseActivity.this, getText(R.string.update_later_message), Toast.LENGTH_LONG).show();
                        pref.edit().putString("update_refused", new DateTime().toString("yyyy-MM-dd")).apply();
                    }
                })
                .create();
        // The dialog comes from an asynchronous callback, so it is skipped if the activity is
        // already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Saves the installed version name, then fetches the latest version string and stores it. The
     * prompt appears only when the latest is greater as a float, e.g. 1.5 against an installed
     * 1.4.
     */
    private void checkUpdate() {
        try {
            // Check software version.
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String version = i.versionName;

            pref.edit().putString("current_version", version).apply();

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(ServerRequestHelper.extUrl("https://notice.example/app-version.txt"), new TextHttpResponseHandler() {
                @Override
                public boolean getUseSynchronousMode() {
                    return false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, String response) {
                    pref.edit().putString("newest_version", response).apply();

                    if (response != null && Float.valueOf(response) <= Float.valueOf(version)) {
                        return;
                    } else {
                        // Update 가 존재하는 경우
                        String refusedDate = pref.getString("update_refused", null);
                        DateTime today = new DateTime();

                        if (refusedDate != null) {
                            // Counts whole days between the refusal date's midnight and today's
                            // midnight. Refusing on a day and reopening four days later shows the
                            // prompt again; three days later does not.
                            int dayDiff = Days.daysBetween(new DateTime(refusedDate).toDateMidnight(), today.toDateMidnight()).getDays();

                            if (dayDiff > 3) {
                                showUpdateDialog();
                            }
                        } else {
                            showUpdateDialog();
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                }
            });
        } catch (Exception ee) {
            Utils.LOG_REMOTE(ee);
            ee.printStackTrace();
        }
    }

    /**
     * No-op until the pager has been created in onCreate.
     */
    public void switchContent(int i) {
        if (pager != null) {
            pager.setCurrentItem(i);
        }
    }

    /**
     * Loads the story from the server and opens it, passing the photo id to focus on; a null
     * result opens nothing.
     */
    public void showStory(String momentId, final String photoId) {
        ServerRequestProxy.getMoment(momentId, new ServerResponseHandler<Story>() {
            @Override
            public void handleResponse(Story response) {
                if (response != null) {
                    Intent it = new Intent(BaseActivity.this, StoryActivity.class);
                    // Reorder-to-front brings an existing story screen forward instead of stacking
                    // a second one.
                    it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    it.putExtra("Moment", response);
                    it.putExtra("photo_id", photoId);
                    BaseActivity.this.startActivity(it);
                }
            }
        });
    }

    /**
     * Exceptions from saving state are sent to Crashlytics instead of crashing the activity as it
     * goes to the background.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try{
            super.onSaveInstanceState(outState);
        } catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Any restored state sends the user through the splash screen again and finishes this
     * instance, so home data is reloaded rather than rebuilt from saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Intent it = new Intent(this, SplashActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
        }
    }

    /**
     * Every activity result, whatever the request code, is handed to the more page's ad dialog
     * helper; no other result handling happens here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MoreFragment fragment = (MoreFragment) pagerAdapter.getItem(FRAGMENT_SETTINGS);
        fragment.adDialog.mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the five pages and their tab icons; page positions are the FRAGMENT_ constants.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        /**
         * Weak references let getItem hand the same page instance to the activity while it lives,
         * without keeping destroyed pages in memory.
         */
        private final Map<Integer, WeakReference<Fragment>> mFragmentReferenceMap = new ConcurrentHashMap<>();

        private final int[] ICON_LIST = new int[]{
                R.drawable.selector_nav_home,
                R.drawable.selector_nav_wishbox,
                R.drawable.selector_nav_loveletter,
                R.drawable.selector_nav_calendar,
                R.drawable.selector_nav_more
        };

        private final Class[] FRAGMENT_LIST = new Class[]{
                StoryFragment.class,
                WishboxFragment.class,
                LoveLetterFragment.class,
                SchedulerFragment.class,
                MoreFragment.class
        };

        /**
         * Clears every pending back stack entry so no leftover transaction from a previous
         * instance stays attached.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            // pop every fragment left in the back stack
            while(fm.popBackStackImmediate()){};
        }

        /**
         * Returns the recorded instance for the position if it is still alive; otherwise it
         * creates one by reflection from FRAGMENT_LIST and records it. If creation fails the error
         * is printed and null is returned, which callers guard with instanceof or null checks.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            WeakReference<Fragment> reference = mFragmentReferenceMap.get(position);
            if (reference != null) {
                fragment = reference.get();
            }
            if (fragment == null) {
                try {
                    fragment = (Fragment) FRAGMENT_LIST[position].newInstance();
                    mFragmentReferenceMap.put(position, new WeakReference<Fragment>(fragment));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_LIST.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The calendar page's reference is kept after destruction, so the refresh handler and
            // the action button can still reach the same scheduler instance.
            if (position != FRAGMENT_SCHEDULE)
                mFragmentReferenceMap.remove(position);
        }

        @Override
        public int getPageIconResId(int i) {
            return ICON_LIST[i];
        }
    }

    /**
     * Holds the notice dialog prepared in showNotice and shows it on message 0, but only while the
     * screen is showing.
     */
    private class NoticeHandler extends Handler {
        private NoticeDialog nd;

        public void registerDialog(NoticeDialog d) {
            nd = d;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than 0 are ignored.
            switch (msg.what) {
                case 0:
                    if (onScreen) {
                        if (nd != null) nd.show();
                    }
                    break;
            }
        }
    }

}
