/*
 * Shows how many days a couple has been together, counted from a start date, and a list of
 * upcoming anniversaries below it. The start date comes from the cached Couple in AppCache.
 * Editing it through a date picker sends it to the server, and the cache is updated only when the
 * server reports no error. The list combines events fetched from the server, which are also kept
 * as raw JSON in shared preferences under "anniv_cache", with items computed here: a yearly
 * anniversary, the next 100-day milestone and birthdays. All view updates are posted to one
 * Handler and checked with isAdded(), because server responses and notifications can arrive after
 * the fragment has been detached.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.R;
import com.dorroria.couplete.dialogs.AnniversaryDialog;
import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.RefreshableInterface;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.json.JSONObject;

/**
 * A single shared instance is kept in a static field. The header and list are rebuilt from
 * refreshView, refreshList and notification callbacks.
 */
public class AnniversaryFragment extends Fragment implements RefreshableInterface {
    /**
     * Created when the fragment is constructed and bound to that thread's looper. Every delayed
     * retry and every UI update from a server callback goes through it.
     */
    private Handler mRefreshHandler = new Handler();
    /**
     * Decides whether onResume rebuilds the header as well as the list. Setting it to true makes
     * the next resume run the full refreshView. refreshList resets it to false once its posted
     * request runs.
     */
    private boolean shouldRefresh = true;
    /**
     * Set while a getEvent request is in flight, so that repeated refreshes do not start
     * overlapping requests.
     */
    private boolean isRefreshing = false;

    private View addButton;
    private View ddayCircle;

    /**
     * The start date as currently displayed. A date picked by the user is stored here before the
     * server confirms it, so it can differ from the cached couple value.
     */
    private DateTime startedAt;
    private TextView ddayText;
    private TextView startedDateText;
    private ListView annivListView;
    private AnniversaryItemAdapter adapter;
    private RelativeLayout bottomLayout;
    private ImageButton settingBtn;
    private boolean hasDday = false;

    private Context ctx;
    private View contentView;

    /**
     * Replaced by every call to newInstance, so it always refers to the most recently created
     * fragment.
     */
    public static AnniversaryFragment instance;
    private Typeface tf;

    /**
     * Lazily creates the shared fragment on first use. Later calls return the same object.
     */
    public static AnniversaryFragment getInstance() {
        if(instance == null) {
            instance = AnniversaryFragment.newInstance();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this always builds a new fragment and overwrites the static reference.
     */
    public static AnniversaryFragment newInstance() {
        AnniversaryFragment f = new AnniversaryFragment();
        instance = f;
        return f;
    }

    /**
     * Refreshes the start date and day count from the cached couple and notifies the adapter. The
     * bundle itself is not read. It writes to startedDateText and ddayText, so it depends on
     * wireWidgets having already run in onCreateView.
     */
    @Override
    public void setArguments(Bundle args) {
        startedAt = AppCache.getInstance().getCouple().started_at;
        if (startedAt == null)
            startedAt = new DateTime();

        startedDateText.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));
        DateTime today = new DateTime();
        // The start day counts as day 1. A couple who started exactly 10 days ago sees 11.
        int d = Days.daysBetween(startedAt, today).getDays() + 1;
        ddayText.setText(String.valueOf(d));

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The typeface must exist before onCreateView, because wireWidgets and the adapter apply it to
     * their text views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tf = Typeface.createFromAsset(BaseApplication.getContext().getAssets(), "banda_regular.otf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.anniversary_fragment, container, false);

        wireWidgets(contentView);

        return contentView;
    }

    /**
     * After postRefresh(true), a settings change, or the first start, the header and list are both
     * rebuilt. Otherwise only the list is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(shouldRefresh) {
            refreshView();
        } else {
            refreshList();
        }
    }

    /**
     * With force false, refreshView still runs now, but the following onResume reloads only the
     * list.
     */
    @Override
    public void postRefresh(boolean force) {
        Utils.LOG(getClass().getSimpleName(), "postRefresh");

        shouldRefresh = force;
        refreshView();
    }

    /**
     * Before the layout is inflated, this reschedules itself every second until onCreateView has
     * set contentView. After that, it reads the start date from the cache and posts the header
     * update and a list reload.
     */
    @Override
    public void refreshView() {
        // contentView is not inflated yet, try again later
        if(contentView == null) {
            // Keeps retrying for as long as contentView stays null. There is no limit on the
            // number of attempts.
            mRefreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            }, 1000);

        // if contentView exists
        } else {
            // If the couple has no start date, today is used, so the header shows day 1.
            Couple couple = AppCache.getInstance().getCouple();
            if (couple.started_at != null)
                startedAt = couple.started_at;
            else
                startedAt = new DateTime();

            // Posted so the update runs on the handler's thread. The isAdded check skips it if the
            // fragment was detached in the meantime.
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AnniversaryFragment.this.isAdded()) {
                        startedDateText.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));
                        DateTime today = new DateTime();
                        int d = Days.daysBetween(startedAt, today).getDays() + 1;
                        ddayText.setText(String.valueOf(d));

                        refreshList();
                    }
                }
            });
        }
    }

    /**
     * Looks up the views, applies the custom typeface and installs the click handlers. The view's
     * context is saved in ctx, which dialogs, server error checks and the adapter use later.
     */
    private void wireWidgets(View view) {
        ctx = view.getContext();
        view.setClickable(true);
        ddayCircle = view.findViewById(R.id.anniv_dday_circle);
        startedDateText = (TextView) view.findViewById(R.id.anniv_started_day);
        ddayText = (TextView) view.findViewById(R.id.anniv_dday);
        settingBtn = (ImageButton)view.findViewById(R.id.anniv_setting);
        TextView s = (TextView) view.findViewById(R.id.anniv_days);
        TextView t = (TextView) view.findViewById(R.id.anniv_since);
        // tf was loaded in onCreate, which always runs before onCreateView.
        t.setTypeface(tf);
        s.setTypeface(tf);
        startedDateText.setTypeface(tf);
        ddayText.setTypeface(tf);

        bottomLayout = (RelativeLayout) view.findViewById(R.id.anniv_bottom_layout);

        addButton = view.findViewById(R.id.anniv_button_add);
        annivListView = (ListView) view.findViewById(R.id.anniv_list);

        // Devices without hardware keys draw a navigation bar over the layout
        if(!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Adds bottom padding equal to the system navigation bar height, so the bottom layout
            // is not covered on devices with on-screen keys.
            bottomLayout.setPadding(0, 0, 0, getNavigationBarHeight());
        }

        annivListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item comes from the adapter's current list, which is sorted, so
                // positions match what is displayed.
                Anniversary anniversary = (Anniversary) parent.getAdapter().getItem(position);

                if(anniversary != null){
                    AnniversaryDialog dialog = new AnniversaryDialog(getActivity(), anniversary);
                    dialog.show();
                }
            }
        });

        registerForContextMenu(addButton);

        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the anniversary creation popup with today's date as the default. On
                // confirmation it shows a toast and reloads the list from the server.
                PopupDialog dialog = new PopupDialog.Builder(ctx).setType(PopupDialog.POPUP_TYPE_ANNIVERSARY).setExtra(new DateTime())
                        .setCallback(new SimpleDialogCallback(){
                            @Override
                            public void onPositive(Object object) {
                                Toast.makeText(getActivity(), getActivity().getText(R.string.home_anni_done),
                                        Toast.LENGTH_SHORT).show();
                                refreshList();
                            }
                        }).build();
                dialog.show();
            }
        });

        ddayCircle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the displayed start date, or else the cached one. The picker's initial
                // year, month and day are taken from this value.
                DateTime dt = (startedAt != null) ? startedAt : AppCache.getInstance().getCouple().started_at;

                // The picker's initial month is passed as "MM" minus 1, because DatePicker months
                // run from 0 to 11 while Joda months run from 1 to 12.
                DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The isShown check makes the handler act only while the picker's view is
                        // visible.
                        if (view.isShown()) {
                            // Converts the picker's month back to Joda's numbering and sets the
                            // time to midnight. For example, picking March 5 gives monthOfYear 2,
                            // which becomes month 3.
                            startedAt = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1)
                                    .withDayOfMonth(dayOfMonth).withTime(0, 0, 0, 0);
                            startedDateText.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));

                            DateTime today = new DateTime();
                            int d = Days.daysBetween(startedAt, today).getDays() + 1;
                            ddayText.setText(String.valueOf(d));

                            // The header already shows the new date. The cached couple, saved
                            // preferences, profile listeners and the full refresh change only
                            // after the server returns no error.
                            ServerRequestHelper.putCoupleStatedAt(startedAt, new ServerResponseHandler() {
                                @Override
                                public void handleResponse(Object response) {
                                    JSONObject res = (JSONObject) response;

                                    if (!Utils.checkError(ctx, res)) {
                                        AppCache.getInstance().getCouple().started_at = startedAt;
                                        AppCache.getInstance().savePreferences();
                                        NotificationHandler.callOnProfileUpdated();

                                        refreshView();
                                    }
                                }
                            });
                        }
                    }
                }, Integer.valueOf(dt.toString("yyyy")),
                   Integer.valueOf(dt.toString("MM")) - 1,
                   Integer.valueOf(dt.toString("dd")));

                // Hides the calendar view so only the date fields are shown.
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.show();
            }
        });

        // Does the same as tapping the day circle, with two differences: it forces a full refresh
        // on the next resume, and it falls back to today when no start date is set.
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shouldRefresh = true;
                DateTime dt = (startedAt != null) ? startedAt : new DateTime();
                DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (view.isShown()) {
                            startedAt = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1)
                                    .withDayOfMonth(dayOfMonth).withTime(0, 0, 0, 0);
                            startedDateText.setText(startedAt.toString(Utils.getSemiLongDateTimeFormatter()));

                            DateTime today = new DateTime();
                            int d = Days.daysBetween(startedAt, today).getDays() + 1;
                            ddayText.setText(String.valueOf(d));

                            ServerRequestHelper.putCoupleStatedAt(startedAt, new ServerResponseHandler() {
                                @Override
                                public void handleResponse(Object response) {
                                    JSONObject res = (JSONObject) response;

                                    if (!Utils.checkError(ctx, res)) {
                                        AppCache.getInstance().getCouple().started_at = startedAt;
                                        AppCache.getInstance().savePreferences();
                                        NotificationHandler.callOnProfileUpdated();

                                        refreshView();
                                    }
                                }
                            });
                        }
                    }
                }, Integer.valueOf(dt.toString("yyyy")),
                        Integer.valueOf(dt.toString("MM")) - 1,
                        Integer.valueOf(dt.toString("dd")));

                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.show();
            }
        });
    }

    /**
     * Reads the platform dimension resource "navigation_bar_height" by name. It returns 0 when
     * that resource does not exist.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Fills the list in two stages. If no adapter exists yet and a cached response is stored, the
     * cache is shown after one second. Independently, a fresh request to the server is posted, and
     * each successful response replaces the adapter.
     */
    private void refreshList() {
        if(adapter == null) {
            final SharedPreferences sp = AppCache.getInstance().getSharedPreferences();
            final String cachedData = sp.getString("anniv_cache", null);

            if(cachedData != null) {
                // The one-second delay gives a fast server response the chance to fill the list
                // first. The check inside skips the cached data if an adapter was set in the
                // meantime.
                mRefreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && adapter == null) {
                            try {
                                JSONObject res = new JSONObject(cachedData);
                                // Both the cached and the live response must contain a "couple"
                                // array. A missing key or unreadable JSON is caught, and the list
                                // is left unchanged.
                                ArrayList<Anniversary> aList = ServerResponseParser.parseAnniversaries(res.getJSONArray("couple"));

                                // The computed items are added to the parsed list before it is
                                // stored in ScheduleCache and shown, so both hold the same
                                // combined list.
                                addSystemAnniversaries(aList);
                                ScheduleCache.getInstance().setAnniversaries(aList);

                                adapter = new AnniversaryItemAdapter(ctx, aList);
                                annivListView.setAdapter(adapter);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000);
            }
        }

        // Runs only while the fragment is added. Clearing shouldRefresh here means the next
        // onResume reloads only the list unless something sets the flag again.
        mRefreshHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    shouldRefresh = false;

                    // Prevents overlapping event requests. The flag is cleared once a response
                    // arrives.
                    if(!isRefreshing) {
                        isRefreshing = true;

                        ServerRequestHelper.getEvent(new ServerResponseHandler() {
                            @Override
                            public void handleResponse(final Object response) {
                                final JSONObject res = (JSONObject) response;

                                if (!Utils.checkError(ctx, res)) {
                                    // The raw response is saved for the cached first display on a
                                    // later start.
                                    AppCache.getInstance().getSharedPreferences().edit().putString("anniv_cache",
                                            response.toString()).apply();

                                    mRefreshHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(isAdded()) {
                                                try {
                                                    ArrayList<Anniversary> aList = ServerResponseParser.parseAnniversaries(res.getJSONArray("couple"));

                                                    addSystemAnniversaries(aList);
                                                    ScheduleCache.getInstance().setAnniversaries(aList);

                                                    // A new adapter is created for every successful
                                                    // response instead of updating the existing one.
                                                    adapter = new AnniversaryItemAdapter(ctx, aList);
                                                    annivListView.setAdapter(adapter);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                    // Other listeners are notified that schedules changed, with no
                                    // specific item.
                                    NotificationHandler.callOnScheduleAdded(null);
                                }
                                // Cleared after errors as well, so a failed request does not block
                                // later refreshes.
                                isRefreshing = false;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Appends computed items to aList according to three preferences that all default to on. The
     * yearly and 100-day items need a start date. Birthdays are added for the partner and then for
     * the user.
     */
    private void addSystemAnniversaries(ArrayList<Anniversary> aList) {
        SharedPreferences sp = AppCache.getInstance().getSharedPreferences();
        boolean useAnni = sp.getBoolean("settings_anniversary_show_yearly", true);
        boolean useDays = sp.getBoolean("settings_anniversary_show_100day", true);
        boolean useBday = sp.getBoolean("settings_anniversary_show_birthday", true);

        // Without a start date, only birthdays can be added.
        if (startedAt != null) {
            DateTime today = new DateTime().withTime(0, 0, 0, 0);

            if (useAnni) {
                // Add anniversary item
                Anniversary annivAnniv = new Anniversary();
                int year;
                annivAnniv.id = "anniv_yearly";

                // Picks the next anniversary date and its number. For a start on 2020-03-10 viewed
                // on 2024-05-01, this year's date has passed, so the item is 2025-03-10 with year
                // 5. Viewed on 2024-01-01, it is 2024-03-10 with year 4.
                if (startedAt.withYear(new DateTime().getYear()).isBefore(today.withTime(0, 0, 0, 0))) {
                    annivAnniv.date = startedAt.withYear(today.getYear() + 1);
                    year = (today.getYear() - startedAt.getYear() + 1);
                } else {
                    annivAnniv.date = startedAt.withYear(today.getYear());
                    year = (today.getYear() - startedAt.getYear());

                    // A start date later in the current year gives a difference of 0, so it is
                    // labelled as the first anniversary.
                    if (year == 0) {
                        year = 1;
                    }

                    // If this year's date is the start date itself, as when the couple starts
                    // today or later this year, the first anniversary is one year after it.
                    if (annivAnniv.date.equals(startedAt))
                        annivAnniv.date = annivAnniv.date.plusYears(1);
                }

                // Days since the start, measured to today at midnight. This value is negative for
                // a future start.
                int passed = Days.daysBetween(startedAt, today).getDays();
                if (annivAnniv.date.getYear() > today.getYear()) {
                    annivAnniv.dday = Days.daysBetween(annivAnniv.date, today).getDays();
                } else {
                    annivAnniv.dday = Days.daysBetween(annivAnniv.date.withYear(today.getYear()), today).getDays();
                }

                // The count is only stored for a start in the past. Ten days after the start,
                // passed is 9, and the adapter shows D+11, which matches the header count.
                if (startedAt.isBeforeNow()) {
                    annivAnniv.passed = Math.abs(passed) - 1;
                }

                annivAnniv.id = "anniv_yearly";
                annivAnniv.title = getText(R.string.home_anni_dday_year).toString().replace("%s", String.valueOf(year));
                annivAnniv.repeat = Anniversary.REPEAT_NONE;
                // This result from Utils.getDaysBetween is the value the item keeps, because it
                // overwrites the dday set just above.
                annivAnniv.dday = Utils.getDaysBetween(annivAnniv);
                annivAnniv.editable = false;
                aList.add(annivAnniv);
            }

            // The day count starts from 0 here, while day 1 in the display is the start day
            // itself. That is why each milestone date subtracts an extra 1.
            int d = Days.daysBetween(startedAt, today).getDays();
            if (useDays) {
                // Add every 100th day item
                Anniversary annivDays = new Anniversary();
                annivDays.id = "anniv_days";

                // Selects the next multiple of 100. With d = 42, day 100 falls 100 - 42 - 1 = 57
                // days after today, which is 99 days after the start.
                if (d <= 99) {
                    annivDays.title = "100" + getText(R.string.day);
                    annivDays.date = today.plusDays(100 - d - 1);
                } else if (d <= 199) {
                    annivDays.title = "200" + getText(R.string.day);
                    annivDays.date = today.plusDays(200 - d - 1);
                } else if (d <= 299) {
                    annivDays.title = "300" + getText(R.string.day);
                    annivDays.date = today.plusDays(300 - d - 1);
                } else if (d <= 399) {
                    annivDays.title = "400" + getText(R.string.day);
                    annivDays.date = today.plusDays(400 - d - 1);
                } else if (d <= 499) {
                    annivDays.title = "500" + getText(R.string.day);
                    annivDays.date = today.plusDays(500 - d - 1);
                } else if (d <= 599) {
                    annivDays.title = "600" + getText(R.string.day);
                    annivDays.date = today.plusDays(600 - d - 1);
                } else if (d <= 699) {
                    annivDays.title = "700" + getText(R.string.day);
                    annivDays.date = today.plusDays(700 - d - 1);
                } else if (d <= 799) {
                    annivDays.title = "800" + getText(R.string.day);
                    annivDays.date = today.plusDays(800 - d - 1);
                } else if (d <= 899) {
                    annivDays.title = "900" + getText(R.string.day);
                    annivDays.date = today.plusDays(900 - d - 1);
                } else if (d <= 999) {
                    annivDays.title = "1000" + getText(R.string.day);
                    annivDays.date = today.plusDays(1000 - d - 1);
                }

                annivDays.repeat = Anniversary.REPEAT_NONE;
                annivDays.editable = false;
                // When d is 999 or more, no branch matches and no date is set, so no milestone
                // item is added.
                if (annivDays.date != null) {
                    annivDays.dday = Utils.getDaysBetween(annivDays);
                    aList.add(annivDays);
                }
            }
        }

        // A user with no birthday set produces null and is left out.
        if (useBday) {
            Anniversary partnerBday = this.getBirthdayAnniversary(AppCache.getInstance().getPartner());
            if(partnerBday != null)
                aList.add(partnerBday);
            Anniversary userBday = this.getBirthdayAnniversary(AppCache.getInstance().getUser());
            if(userBday != null)
                aList.add(userBday);
        }
    }

    /**
     * Builds a yearly birthday item, or returns null when the user has no birthday. The id
     * includes the username, and only the logged-in user's own birthday is marked editable.
     */
    public Anniversary getBirthdayAnniversary(User user) {
        Anniversary anniv = null;
        DateTime today;
        int passed;
        DateTime birtday = user.birthday;

        if(birtday != null) {
            anniv = new Anniversary();
            anniv.id = "anniv_birthday_" + user.username;
            anniv.date = birtday;

            today = new DateTime().withTime(0, 0, 0, 0);
            // The birthday's date fields are moved to UTC, keeping the same calendar values,
            // before the days up to local midnight today are counted.
            passed = (Days.daysBetween(birtday.withZoneRetainFields(DateTimeZone.UTC), today)).getDays();
            anniv.dday = Utils.getDaysBetween(anniv);

            // As with the yearly item, passed is the day count minus 1 and is only set for a date
            // in the past.
            if(birtday.isBeforeNow()) {
                anniv.passed = Math.abs(passed) - 1;
            }

            anniv.type = Anniversary.TYPE_BIRTHDAY;
            anniv.repeat = Anniversary.REPEAT_YEARLY;

            String name = user.nickname;
            // Uses the nickname, or the "you" string when it is null or empty. In English, "'s "
            // joins the name to the birthday label. In other languages a plain space is used.
            anniv.title = (name == null || name.isEmpty() ? getString(R.string.you) : name)
                    + (Locale.getDefault().getLanguage().equals("en") ? "'s " : " ")
                    + getString(R.string.profile_birthday);
            // Compared with the cached logged-in user, so only that user's birthday can be edited.
            anniv.editable = user.equals(AppCache.getInstance().getUser());
        }

        return anniv;
    }

    /**
     * Profile and anniversary changes made elsewhere both trigger a forced refresh, posted to the
     * handler and skipped when the fragment is not added.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onProfileUpdated() {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isAdded())
                        postRefresh(true);
                }
            });
        }

        @Override
        public void onAnniversaryUpdated() {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isAdded())
                        postRefresh(true);
                }
            });
        }
    };

    /**
     * The listener is registered only while the fragment is attached. onDetach removes it again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    /**
     * Shows the combined list as rows, each with a title, date, optional elapsed-day count, D-day
     * label and type icon.
     */
    private class AnniversaryItemAdapter extends BaseAdapter {
        private ArrayList<Anniversary> annivlist;
        private Context ctx;

        public AnniversaryItemAdapter(Context c, ArrayList<Anniversary> list) {
            ctx = c;
            annivlist = list;
            // Sorts the given list in place using Anniversary's natural ordering, so item
            // positions follow the sorted order.
            Collections.sort(annivlist);
        }

        @Override
        public int getCount() {
            return (annivlist != null) ? annivlist.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (annivlist != null) ? annivlist.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Click handling looks items up by position instead.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final View v;

            // A recycled row is reused, so every field set below must be set again for each
            // position.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.anniversary_item, null);
            } else {
                v = convertView;
            }

            TextView title = (TextView) v.findViewById(R.id.anniv_item_title);
            TextView dday = (TextView) v.findViewById(R.id.anniv_item_dday);
            TextView passed = (TextView) v.findViewById(R.id.anniv_item_passed);
            TextView date = (TextView) v.findViewById(R.id.anniv_item_date);
            ImageView type = (ImageView) v.findViewById(R.id.anniv_item_type);

            dday.setTypeface(tf);
            passed.setTypeface(tf);
            date.setTypeface(tf);

            final Anniversary anniv = annivlist.get(pos);

            title.setText(anniv.title);
            date.setText(anniv.date.toString(Utils.getSemiLongDateTimeFormatter()));

            // passed stores the day count minus 1, so adding 2 shows the same count as the header.
            // Rows with passed at 0 or below hide this field.
            if(anniv.passed > 0) {
                passed.setVisibility(View.VISIBLE);
                passed.setText("D+" + (anniv.passed + 2));
            } else {
                passed.setVisibility(View.GONE);
            }

            // A positive dday means the date is in the past. 0 is shown as D-Day in the theme
            // color. Dates 1 to 10 days away are highlighted in gold, and dates further ahead use
            // the plain story color.
            if(anniv.dday == 0){
                dday.setTextColor(getResources().getColor(R.color.theme));
                dday.setText("D-Day");

                if(!hasDday) hasDday = true;
            }else if(anniv.dday >0){
                dday.setText("D+" + String.valueOf(Math.abs(anniv.dday)));
                dday.setTextColor(getResources().getColor(R.color.wish_item_description));
            }else if(anniv.dday>= -10){
                dday.setTextColor(getResources().getColor(R.color.gold_yellow));
                dday.setText("D-" + String.valueOf(Math.abs(anniv.dday)));
            }else{
                dday.setTextColor(getResources().getColor(R.color.story_text));
                dday.setText("D-" + String.valueOf(Math.abs(anniv.dday)));
            }

            // Only normal and birthday types set an icon here.
            if (anniv.type == Anniversary.TYPE_NORMAL)
                type.setImageResource(R.drawable.ic_dday_type_default);
            else if (anniv.type == Anniversary.TYPE_BIRTHDAY)
                type.setImageResource(R.drawable.ic_dday_type_birthday);

            return v;
        }
    }
}
