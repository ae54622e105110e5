/*
 * Shows a month calendar with a list of that month's schedules below it, and lets the user add,
 * open and delete entries. Month changes and refreshes go through refreshCalendar. It serves a
 * month from ScheduleCache when present; otherwise it fetches calendar data, then schedules via
 * getScheduleData, which merges anniversaries and holidays before caching them. List and view
 * updates are posted to mHandler, and clearEventsFrame and refreshEventsFrame swap the list
 * adapter. curMonth, selectedDate and selectedViewBefore are shared by the calendar listener, the
 * refresh path and the list. A NotificationHandler listener, held between onAttach and onDetach,
 * forces a full refresh when a schedule is added or removed.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.caldroid.CaldroidListener;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.CaldroidCustomAdapter;
import com.dorroria.couplete.R;
import com.dorroria.couplete.ScheduleAddActivity;
import com.dorroria.couplete.dialogs.CalendarDialog;
import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.CalendarData;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.ScheduleComparator;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerFragment extends CaldroidFragment {

    /**
     * Static reference to the latest fragment made by newInstance; getInstance hands it out and
     * creates one only when none exists yet.
     */
    private static SchedulerFragment instance;
    /**
     * Activity captured in onCreate and used for dialogs, system services and error checks, so it
     * is null until onCreate has run.
     */
    private Context ctx;
    private View schView;
    private View calView;
    /**
     * tf is used for the month title and the list date lines, tfUnder for the list day digits;
     * both are loaded in onCreateView and stay null if the asset load throws.
     */
    private Typeface tf, tfUnder;

    /**
     * Set only by refreshEventsFrame; scrollToDate and the item listeners read it, so before the
     * first list is built scrolling does nothing.
     */
    private SchItemAdapter schAdapter;
    private ListView schListView;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; every list
     * change is posted here rather than run inside background or response callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Menu keys for openNewScheduleDialog; each Pair in its item list carries one of these, so a
     * tapped row maps back to its action however many rows are shown.
     */
    public static final int SCHEDULE = 0,
            SEX = 1,
            MENSE = 2;

    public View selectedViewBefore; // 선택된 날짜의 View
    /**
     * First day of the month shown in the grid; set at construction and in onChangeMonth, and
     * compared with finished responses so that a month the user has left does not replace the
     * list.
     */
    public DateTime curMonth;
    /**
     * Day last tapped; starts as now and feeds both the add-schedule flow and the list scroll.
     */
    public DateTime selectedDate;

    /**
     * year and month are fields inherited from CaldroidFragment; setting them here makes the grid
     * open on the current month, with curMonth set to its first day.
     */
    public SchedulerFragment() {
        year = DateTime.now().getYear();
        month = DateTime.now().getMonthOfYear();
        curMonth = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(1);
        selectedDate = DateTime.now();
    }

    public static SchedulerFragment getInstance() {
        if (instance == null) instance = newInstance();
        return instance;
    }

    /**
     * Each call replaces the static instance, so getInstance returns the newest fragment
     * afterwards.
     */
    public static SchedulerFragment newInstance() {

        SchedulerFragment fragment = new SchedulerFragment();
        instance = fragment;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the state returned by getSavedStates into outState so the calendar can be
        // restored along with the fragment.
        Bundle bundle = (Bundle) getSavedStates();
        outState.putAll(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // The custom grid adapter receives the calendar data and the extraData map, which holds
        // the entry put under "SOGMAUMDATA" in onCreateView.
        CaldroidGridAdapter adapter = new CaldroidCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
        return adapter;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained across configuration changes, so ctx, the views and the listeners are
        // rebuilt with the new activity.
        setRetainInstance(false);
        ctx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        schView = inflater.inflate(R.layout.fragment_scheduler, container, false);
        // The calendar grid comes from CaldroidFragment's own onCreateView and is then placed
        // inside this fragment's layout, in calendar_frame, next to the list view.
        calView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout calendarFrame = (LinearLayout) schView.findViewById(R.id.calendar_frame);
        calendarFrame.addView(calView);

        schListView = (ListView) schView.findViewById(R.id.calendar_listview);
        ((BaseActivity) ctx).attachFAB(schListView);

        TextView monthTitleTextView = getMonthTitleTextView();


        // A failed font load only prints the stack trace; the title keeps its default face and the
        // typeface fields stay null.
        try {
            tf = Typeface.createFromAsset(getActivity().getAssets(), "banda_regular.otf");
            tfUnder = Typeface.createFromAsset(getActivity().getAssets(), "roboto_light.ttf");
            monthTitleTextView.setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }


        setFitAllMonths(false);


        // Puts an empty map under "SOGMAUMDATA" in the calendar's extra data; put replaces any map
        // left there by an earlier view.
        HashMap<String, Object> extraData = getExtraData();
        HashMap<DateTime, CalendarData> extraHash = new HashMap<>();

        extraData.put("SOGMAUMDATA", extraHash);

        // Installs the month-change and date-tap listeners that drive refreshCalendar and the list
        // scroll.
        initCalendar();


        return schView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Builds a menu for the selected day: the schedule entry always, the menses and intercourse
     * entries only when their sharing settings are on (both default to false). Example: with only
     * intercourse sharing on, itemList is [SCHEDULE, SEX], and tapping row 1 reads
     * itemList.get(1).first, which is SEX.
     */
    public void openNewScheduleDialog() {

        final List<Pair<Integer, String>> itemList = new ArrayList<>();
        itemList.add(new Pair(SCHEDULE, getString(R.string.schedule_add)));

        if (AppCache.getInstance().getSharedPreferences().getBoolean("settings_share_menses", false)) {
            itemList.add(new Pair(MENSE, getString(R.string.schedule_mense)));
        }
        if (AppCache.getInstance().getSharedPreferences().getBoolean("settings_share_intercourse", false)) {
            itemList.add(new Pair(SEX, getString(R.string.schedule_intercourse)));
        }
        // items mirrors itemList index for index, which is what lets onClick resolve which back
        // through itemList.
        String[] items = new String[itemList.size()];

        for (int i = 0; i < itemList.size(); i++) {
            items[i] = itemList.get(i).second;
        }

        AlertDialog menuDialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (itemList.get(which).first) {
                            case SCHEDULE:
                                Schedule sc = new Schedule();
                                // startScheduleAddActivity sets both dates again from selectedDate
                                // before starting the screen.
                                sc.dateFrom = selectedDate;
                                sc.dateTo = selectedDate;
                                startScheduleAddActivity(sc);
                                break;
                            case MENSE:
                                // Both popups receive selectedDate as their extra.
                                PopupDialog pd = new PopupDialog.Builder(getActivity())
                                        .setType(PopupDialog.POPUP_TYPE_MENSE)
                                        .setExtra(selectedDate)
                                        .setCallback(new SimpleDialogCallback() {
                                            @Override
                                            public void onPositive(Object object) {

                                            }
                                        })
                                        .build();
                                pd.show();
                                break;
                            case SEX:
                                PopupDialog pd2 = new PopupDialog.Builder(getActivity())
                                        .setType(PopupDialog.POPUP_TYPE_INTERCOURSE)
                                        .setExtra(selectedDate)
                                        .build();
                                pd2.show();
                                break;
                        }

                    }
                }).create();

        menuDialog.show();
    }


    public void initCalendar() {

        // Captured so the anonymous listener can pass this fragment's curMonth to refreshCalendar.
        final SchedulerFragment current = this;

        current.setCaldroidListener(new com.caldroid.CaldroidListener() {


            @Override
            public void onChangeMonth(int month, int year) {
                // The day is set to 1 so curMonth always denotes a month; the list is emptied at
                // once, and the refresh is not forced, so cached months are reused.
                curMonth = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(1);
                clearEventsFrame();
                refreshCalendar(current.curMonth, false);

            }

            @Override
            public void onSelectDate(Date date, View view) {
                DateTime today = new DateTime();
                // 첫 클릭
                // 두번쨰 클릭
                if (selectedViewBefore != null && selectedDate.getDayOfYear() == new DateTime(date).getDayOfYear()) {
                    openNewScheduleDialog();
                } else {
                    // The previously highlighted cell gets its normal background back: today's
                    // cell returns to the red border, any other day to cell_bg.
                    if (selectedViewBefore != null) {
                        if (selectedDate.getDayOfYear() == today.getDayOfYear()) {
                            selectedViewBefore.setBackgroundResource(R.drawable.red_border);
                        } else {
                            selectedViewBefore.setBackgroundResource(R.drawable.cell_bg);
                        }
                    }
                    selectedDate = new DateTime(date);
                    // Today's cell keeps its red border instead of turning yellow.
                    if (selectedDate.getDayOfYear() != today.getDayOfYear()) {
                        view.setBackgroundResource(R.color.lemon_yellow);
                    }

                    // Kept so the next tap can restore this cell; refreshCalendar sets it to null
                    // because the grid cells are rebuilt.
                    selectedViewBefore = view;

                    // Moves the list to the first entry that starts on or after the tapped day.
                    scrollToDate(selectedDate, true);
                }
            }
        });

    }

    /**
     * selectedViewBefore is reset because the grid cells are rebuilt. force empties both caches so
     * this month and its neighbours are fetched again, and empties the list, which a month left
     * without entries does not redraw.
     */
    public void refreshCalendar(final DateTime date, boolean force) {
        selectedViewBefore = null; // 데이터가 갱신이 되기 때문에 초기화 시켜줘야함

        if (force) {
            ScheduleCache.getInstance().clear();
            CalendarCache.getInstance().clear();
            clearEventsFrame();
        }

        // The cache checks and request calls run in the task's background thread; anything that
        // touches views is posted to mHandler.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                // data requests processing...
                final ArrayList<Schedule> schedules;
                // Month not yet in ScheduleCache: calendar data goes into CalendarCache first, and
                // getScheduleData starts only after that response passes checkError, so schedules
                // and the redraw always follow the calendar data.
                if (!ScheduleCache.getInstance().isCached(date)) {

                    Utils.LOG(this.getClass().getSimpleName(), "refreshCalendar");
                    ServerRequestHelper.getCalendarDataMonthly(date, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            if (!Utils.checkError(ctx, res)) {

                                ArrayList<CalendarData> cdlist = ServerResponseParser.parseCalendarData(res);

                                // Cache data
                                for (int i = 0; i < cdlist.size(); i++) {
                                    final CalendarData cd = cdlist.get(i);
                                    CalendarCache.getInstance().setData(cd);

                                }

                                // 캘린더 데이터를 받은 뒤 이어서 스케쥴을 가져옴
                                getScheduleData(date);
                            }
                        }
                    });

                } else {

                    // Cached month: the list is sorted in place and the redraw is posted. Inside
                    // that runnable clearEventsFrame queues its post immediately while
                    // refreshEventsFrame waits 100 ms, so the old list is emptied before the new
                    // adapter is set. A null list leaves the list empty, as refreshEventsFrame
                    // then does nothing.
                    schedules = ScheduleCache.getInstance().getMonthlyData(date);
                    if (schedules != null) {
                        // order by date
                        Collections.sort(schedules, new ScheduleComparator());
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshView();
                            clearEventsFrame();
                            refreshEventsFrame(schedules, date);
                        }
                    });
                }

                // Prefetches the previous month's calendar data. The test reads ScheduleCache but
                // the callback writes only CalendarCache; a neighbour's schedules are loaded by
                // getScheduleData only when refreshCalendar runs for that month.
                if (!ScheduleCache.getInstance().isCached(date.minusMonths(1))) {
                    ServerRequestHelper.getCalendarDataMonthly(date.minusMonths(1), new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            if (!Utils.checkError(ctx, res)) {

                                ArrayList<CalendarData> cdlist = ServerResponseParser.parseCalendarData(res);

                                // Cache data
                                for (int i = 0; i < cdlist.size(); i++) {
                                    final CalendarData cd = cdlist.get(i);
                                    CalendarCache.getInstance().setData(cd);
                                }
                            }
                        }
                    });
                }

                // Same prefetch for the following month.
                if (!ScheduleCache.getInstance().isCached(date.plusMonths(1))) {
                    ServerRequestHelper.getCalendarDataMonthly(date.plusMonths(1), new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject) response;
                            if (!Utils.checkError(ctx, res)) {

                                ArrayList<CalendarData> cdlist = ServerResponseParser.parseCalendarData(res);

                                // Cache data
                                for (int i = 0; i < cdlist.size(); i++) {
                                    final CalendarData cd = cdlist.get(i);
                                    CalendarCache.getInstance().setData(cd);
                                }
                            }
                        }
                    });
                }


                return null;
            }
        };
        task.execute();

    }

    /**
     * Loads one month's schedules: user, partner and couple lists tagged with their type, then
     * anniversaries and, when enabled, holidays; each entry is cached under its start date and a
     * redraw is posted.
     */
    private void getScheduleData(final DateTime date) {

        ServerRequestHelper.getScheduleMonthly(date, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                if (!Utils.checkError(ctx, res)) {

                    try {

                        ArrayList<Schedule> schAll = new ArrayList<>();

                        // getJSONArray throws JSONException if any of the three keys is missing,
                        // and then the whole month is skipped: nothing is cached or redrawn.
                        ArrayList<Schedule> mySchedule = ServerResponseParser.parseSchedules(res.getJSONArray("user"), Schedule.TYPE_ME);
                        ArrayList<Schedule> yourSchedule = ServerResponseParser.parseSchedules(res.getJSONArray("partner"), Schedule.TYPE_PARTNER);
                        ArrayList<Schedule> coupleSchedule = ServerResponseParser.parseSchedules(res.getJSONArray("couple"), Schedule.TYPE_COUPLE);

                        if (mySchedule != null && mySchedule.size() > 0) schAll.addAll(mySchedule);
                        if (yourSchedule != null && yourSchedule.size() > 0) schAll.addAll(yourSchedule);
                        if (coupleSchedule != null && coupleSchedule.size() > 0) schAll.addAll(coupleSchedule);

                        // add Anniversary date
                        List<Anniversary> anniversaries = ScheduleCache.getInstance().getAnniversaries();
                        if (anniversaries != null) {

                            for (Anniversary anniversary : anniversaries) {
                                // An anniversary qualifies if it falls in this exact year and
                                // month, or if it repeats yearly and shares the month. It becomes
                                // a couple entry in the shown year at 23:59, with its end equal to
                                // its start. Example: a yearly anniversary from an earlier year on
                                // the 10th of this month becomes an entry on the 10th of the shown
                                // year at 23:59, which getView treats as all-day.
                                if (anniversary.date.toString("yyyyMM").equals(date.toString("yyyyMM")) ||
                                        (anniversary.date.getMonthOfYear() == date.getMonthOfYear() && anniversary.repeat == Anniversary.REPEAT_YEARLY)) {
                                    Schedule schedule = new Schedule();
                                    schedule.id = anniversary.id;
                                    schedule.title = anniversary.title;
                                    schedule.dateFrom = anniversary.date.withYear(date.getYear()).withHourOfDay(23).withMinuteOfHour(59);
                                    schedule.dateTo = schedule.dateFrom;
                                    schedule.type = Schedule.TYPE_COUPLE;
                                    schedule.isAnniversary = true;

                                    // contains relies on Schedule.equals; an anniversary is
                                    // skipped when an equal entry is already in schAll.
                                    if (!schAll.contains(schedule)) schAll.add(schedule);
                                }
                            }
                        }

                        final ScheduleCache cache = ScheduleCache.getInstance();

                        // Holiday display defaults to on. Holidays are loaded into ScheduleCache
                        // once; the first time, the merge, caching and redraw wait for
                        // refreshHolidays' callback, otherwise the same steps run straight away.
                        if (AppCache.getInstance().getSharedPreferences().getBoolean("settings_calendar_show_holidays", true)) {
                            if (cache.getHolidayCache() == null) {

                                refreshHolidays(new Callback<ArrayList<Schedule>>() {
                                    @Override
                                    public void callback(ArrayList<Schedule> object) {

                                        cache.setHolidayCache(object);


                                        // Only holidays whose start shares this month's year and
                                        // month are merged.
                                        ArrayList<Schedule> holidaySchedule = getHolidays(date);
                                        if (holidaySchedule != null && holidaySchedule.size() > 0) {
                                            schAll.addAll(holidaySchedule);
                                        }

                                        // order by date
                                        Collections.sort(schAll, new ScheduleComparator());


                                        // Cache data
                                        for (int i = 0; i < schAll.size(); i++) {
                                            final Schedule sch = schAll.get(i);
                                            cache.setData(sch.dateFrom, sch);
                                        }

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // isAdded skips the redraw if the fragment was
                                                // detached while the request ran. The list changes
                                                // only if this response's month of year still
                                                // matches curMonth, and it is filled from the
                                                // cache's monthly data, not from schAll.
                                                if (isAdded()) {
                                                    refreshView();
                                                    if (curMonth.monthOfYear().equals(date.monthOfYear())) {
                                                        refreshEventsFrame(cache.getMonthlyData(date), date);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                ArrayList<Schedule> holidaySchedule = getHolidays(date);
                                if (holidaySchedule != null && holidaySchedule.size() > 0) {
                                    schAll.addAll(holidaySchedule);
                                }

                                // order by date
                                Collections.sort(schAll, new ScheduleComparator());


                                // Cache data
                                for (int i = 0; i < schAll.size(); i++) {
                                    final Schedule sch = schAll.get(i);
                                    cache.setData(sch.dateFrom, sch);
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            refreshView();
                                            if (curMonth.monthOfYear().equals(date.monthOfYear())) {
                                                refreshEventsFrame(cache.getMonthlyData(date), date);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // Cache data
                            for (int i = 0; i < schAll.size(); i++) {
                                final Schedule sch = schAll.get(i);
                                cache.setData(sch.dateFrom, sch);
                            }

                            // order by date
                            Collections.sort(schAll, new ScheduleComparator());

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        refreshView();
                                        if (curMonth.monthOfYear().equals(date.monthOfYear())) {
                                            refreshEventsFrame(cache.getMonthlyData(date), date);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Holidays are stored as raw JSON in shared preferences together with the year they were
     * fetched, and the stored copy is used only while that year equals the current one. A missing
     * year reads as 0 and never matches, which forces a fetch.
     */
    public void refreshHolidays(final Callback<ArrayList<Schedule>> callback) {
        final SharedPreferences preferences = AppCache.getInstance().getSharedPreferences();

        final String cache = preferences.getString("cache_holidays", null);
        final int year = preferences.getInt("cache_holidays_year", 0);

        if (cache != null && new DateTime().getYear() == year) {
            // if cached


            ArrayList<Schedule> result = null;
            try {
                result = ServerResponseParser.parseHolidays(new JSONObject(cache));
            } catch (JSONException e) {
                // A stored copy that fails to parse is removed so the next call fetches again; the
                // callback still runs, with null.
                preferences.edit().remove("cache_holidays").apply();
                e.printStackTrace();
            }
            if (callback != null) callback.callback(result);

        } else {
            // Requests holidays for the device language; the stored copy is replaced and the
            // callback runs only when the response passes checkError.
            ServerRequestHelper.getCalendarHolidays(Locale.getDefault().getLanguage(), new ServerResponseHandler() {
                @Override
                public void handleResponse(Object response) {
                    JSONObject res = (JSONObject) response;
                    if (!Utils.checkError(getActivity(), res)) {

                        // cache it
                        preferences.edit()
                                .putString("cache_holidays", res.toString())
                                .putInt("cache_holidays_year", new DateTime().getYear())
                                .apply();

                        ArrayList<Schedule> result = ServerResponseParser.parseHolidays(res);
                        if (callback != null) callback.callback(result);

                    }
                }
            });
        }
    }


    /**
     * Returns cached holidays whose start has the same year and month as date; the result is an
     * empty list, not null, when nothing matches or no cache exists.
     */
    public ArrayList<Schedule> getHolidays(DateTime date) {

        ArrayList<Schedule> holidayCache = ScheduleCache.getInstance().getHolidayCache();
        ArrayList<Schedule> holidays = new ArrayList<>();
        if (holidayCache != null && holidayCache.size() > 0) {
            for (int i = 0; i < holidayCache.size(); i++) {
                Schedule s = holidayCache.get(i);
                if (s.dateFrom.toString("yyyyMM").equals(date.toString("yyyyMM"))) {
                    holidays.add(s);
                }
            }
        }


        return holidays;
    }

    /**
     * List adapter for one month's schedules; the constructor sorts the given list in place, so
     * the caller's list is reordered too.
     */
    private class SchItemAdapter extends BaseAdapter {

        private LayoutInflater li =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * May be null; getCount and getItem treat null as an empty list.
         */
        private ArrayList<Schedule> data;

        public SchItemAdapter(ArrayList<Schedule> schedules) {

            if (schedules != null) {
                // order by date
                Collections.sort(schedules, new ScheduleComparator());
            }

            data = schedules;
        }


        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are unused; item clicks look schedules up by the Schedule's own id.
            return 0;
        }

        /**
         * Returns the index of the first item starting at or after date; with sorted data that is
         * the nearest upcoming entry. Example: starts on the 3rd, 8th and 15th with date on the
         * 10th give 2. A date after every item, or no data, gives 0, which scrolls to the top.
         */
        public int getItemPosition(DateTime date) {
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (date.getMillis() <= data.get(i).dateFrom.getMillis()) {
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * Used by clearEventsFrame with null so the adapter reports zero rows before it is
         * detached.
         */
        public void setItem(ArrayList<Schedule> newData) {
            this.data = newData;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            SchViewHolder vh;

            if (v == null) {
                // Inflates and caches a holder only for new rows; recycled rows reuse the holder
                // stored in the tag.
                v = li.inflate(R.layout.schedule_item_reverse, null);
                vh = new SchViewHolder();
                vh.digit = (TextView) v.findViewById(R.id.schedule_item_date_short);
                vh.date = (TextView) v.findViewById(R.id.schedule_item_date_long);
                vh.title = (TextView) v.findViewById(R.id.schedule_item_title);
                v.setTag(vh);
            } else {
                vh = (SchViewHolder) v.getTag();
            }


            // getCount is 0 when data is null, so the list never asks for a row here in that case.
            Schedule sc = data.get(position);

            // Digit colour: holidays one fixed colour, couple entries (anniversaries included)
            // another, and own or partner entries a male or non-male colour chosen by that
            // person's gender.
            if(sc.isHoliday) {
                vh.digit.setTextColor(Color.parseColor("#d10000"));
            }else if(sc.type==Schedule.TYPE_COUPLE){
                vh.digit.setTextColor(Color.parseColor("#FFC355"));
            }else if(sc.type==Schedule.TYPE_ME){

                if ("male".equals(AppCache.getInstance().getUser().gender)) {
                    vh.digit.setTextColor(Color.parseColor("#50C8DC"));
                } else {
                    vh.digit.setTextColor(Color.parseColor("#FF6464"));
                }
            }else{
                if ("male".equals(AppCache.getInstance().getPartner().gender)) {
                    vh.digit.setTextColor(Color.parseColor("#50C8DC"));
                } else {
                    vh.digit.setTextColor(Color.parseColor("#FF6464"));
                }
            }
            vh.title.setText(sc.title);
            vh.date.setTypeface(tf);

            // The cached schedule with the same id supplies the full span for the multi-day
            // checks, while sc supplies this row's own day and times; sc is used for both when
            // nothing is cached.
            Schedule originalSchedule = ScheduleCache.getInstance().getData(sc.id);
            if (originalSchedule == null) originalSchedule = sc;


            // All-day when the end plus one minute lands on the start's time of day. Example: from
            // 00:00 to 23:59 gives 00:00 after adding a minute, equal to the start, so no time is
            // shown.
            boolean isAllDay = (sc.dateFrom.getHourOfDay() == sc.dateTo.plusMinutes(1).getHourOfDay() &&
                    sc.dateFrom.getMinuteOfDay() == sc.dateTo.plusMinutes(1).getMinuteOfDay());
            // Compares the day of year of the full schedule's start and end.
            boolean isMoreThanOneDay = originalSchedule.dateFrom.getDayOfYear() != originalSchedule.dateTo.getDayOfYear();

            // Start and end at the same minute, 23:59, is the form getScheduleData gives
            // anniversaries, so they also count as all-day.
            if (sc.dateFrom.getMinuteOfDay() == sc.dateTo.getMinuteOfDay() &&
                    sc.dateFrom.getHourOfDay() == 23 && sc.dateFrom.getMinuteOfHour() == 59) {
                isAllDay = true;
            }

            SpannableStringBuilder dateStringBuilder = new SpannableStringBuilder();

            boolean isLastDay = isMoreThanOneDay && sc.dateFrom.getDayOfYear() == originalSchedule.dateTo.getDayOfYear();
            if (isLastDay) {
                // last day of a multi-day schedule: leading tilde
                dateStringBuilder.append(" ~ ");
            }

            dateStringBuilder.append(sc.dateFrom.dayOfWeek().getAsText());

            if (!isAllDay) {

                // The last day of a multi-day schedule shows when it ends; other rows show their start.
                dateStringBuilder.append(" ").append(Utils.get12hoursString(isLastDay ? sc.dateTo : sc.dateFrom));

                // A single-day timed entry with different start and end reads "start ~ end"; a
                // multi-day row before the last day ends with " ~ " to show it continues. Example:
                // the first day's row of a schedule running into a later day reads weekday, start
                // time, " ~ ", and the last day's row reads " ~ ", weekday, end time.
                if (!isMoreThanOneDay && !sc.dateFrom.equals(sc.dateTo)) {
                    dateStringBuilder.append(" ~ ").append(Utils.get12hoursString(sc.dateTo));
                } else if (isMoreThanOneDay && sc.dateFrom.getDayOfYear() < originalSchedule.dateTo.getDayOfYear()) {
                    dateStringBuilder.append(" ~ ");
                }
            }
            vh.date.setText(dateStringBuilder);

            vh.digit.setTypeface(tfUnder);
            // Two-digit day of month, so the 5th shows as "05".
            SpannableStringBuilder digitStringBuilder = new SpannableStringBuilder(sc.dateFrom.toString("dd"));

            vh.digit.setText(digitStringBuilder);


            return v;
        }

        /**
         * Holds a row's three TextViews so getView looks them up once per inflated view.
         */
        private class SchViewHolder {
            TextView digit;
            TextView date;
            TextView title;
        }
    }


    /**
     * With animate, the smooth scroll is posted so it runs after pending layout, such as a freshly
     * set adapter; otherwise setSelection jumps at once.
     */
    public void scrollToDate(DateTime date, boolean animate) {
        if (schAdapter != null && schListView != null) {
            final int pos = schAdapter.getItemPosition(date);

            if (animate) {
                schListView.post(new Runnable() {
                    @Override
                    public void run() {
                        schListView.smoothScrollToPositionFromTop(pos, 0);
                    }
                });
            } else {
                schListView.setSelection(pos);
            }
        }
    }

    /**
     * Posted so callers on any thread can use it; the adapter is emptied and notified, then
     * detached, so the next refreshEventsFrame builds a new one.
     */
    public void clearEventsFrame() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (schListView != null) {
                    if (schListView.getAdapter() != null) {
                        ((SchItemAdapter) schListView.getAdapter()).setItem(null);
                        ((SchItemAdapter) schListView.getAdapter()).notifyDataSetChanged();
                    }
                    schListView.setAdapter(null);

                }
            }
        });

    }

    /**
     * A null list leaves the current list untouched. The 100 ms delay lets a clearEventsFrame
     * posted just before run first; if the list view is not created yet, the runnable reposts
     * itself every 1000 ms until onCreateView has set it.
     */
    public void refreshEventsFrame(final ArrayList<Schedule> schedules, final DateTime date) {
        if (schedules != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (schListView == null) {
                        // list view not ready yet, retry later
                        mHandler.postDelayed(this, 1000);
                    } else {

                        // A fresh adapter per month; schAdapter is replaced, so the listeners
                        // below always read the current month's items.
                        schAdapter = new SchItemAdapter(schedules);
                        schListView.setAdapter(schAdapter);

                        schListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                try {

                                    // Shows the cached full schedule when one exists for the row's
                                    // id, else the row item itself.
                                    Schedule schedule = ScheduleCache.getInstance().getData(((Schedule) schAdapter.getItem(position)).id);
                                    if (schedule == null) schedule = (Schedule) schAdapter.getItem(position);
                                    CalendarDialog cd = new CalendarDialog(ctx, schedule);
                                    cd.show();
                                } catch (Exception e) {

                                }
                            }
                        });
                        schListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                                // A 30 ms vibration as long-press feedback.
                                Vibrator mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                                mVibrator.vibrate(30);

                                final Schedule sc = (Schedule) schAdapter.getItem(position);

                                // Entries flagged isHoliday or isSubHoliday consume the long press
                                // without offering deletion.
                                if (sc.isHoliday || sc.isSubHoliday) {
                                    return true;
                                }

                                // Asks for confirmation showing the entry's title; only the
                                // positive button sends the delete request.
                                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctx);
                                alert_confirm.setMessage("<" + sc.title + "> " + getText(R.string.remove_schedule_sure)).setCancelable(true).setPositiveButton(getText(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Deletes on the server by id; after success it
                                                // shows a toast and calls NotificationHandler, and
                                                // this fragment's listener registered in onAttach
                                                // answers onScheduleRemoved with a forced refresh of
                                                // curMonth.
                                                ServerRequestHelper.deleteSchedule(sc.id, new ServerResponseHandler() {
                                                    @Override
                                                    public void handleResponse(Object response) {
                                                        JSONObject res = (JSONObject) response;
                                                        if (!Utils.checkError(ctx, res)) {
                                                            Toast.makeText(ctx, "<" + sc.title + "> " + ctx.getText(R.string.remove_schedule_done), Toast.LENGTH_SHORT).show();

                                                            NotificationHandler.callOnScheduleRemoved(sc);
                                                        }
                                                    }
                                                });
                                            }
                                        }).setNegativeButton(getText(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                return;
                                            }
                                        });
                                AlertDialog alert = alert_confirm.create();
                                alert.show();

                                return true;
                            }
                        });

                        // For the current month the list jumps to today's position without
                        // animation.
                        DateTime today = new DateTime();
                        if (today.year().equals(date.year()) && today.monthOfYear().equals(date.monthOfYear())) {
                            scrollToDate(today, false);
                        }

                    }
                }
            }, 100);
        }
    }

    /**
     * Both events force refreshCalendar for curMonth, which empties the caches so the change is
     * fetched again; posting moves the work to mHandler's thread, and isAdded skips it once the
     * fragment is detached.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onScheduleAdded(Schedule schedule) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        refreshCalendar(curMonth, true);
                    }
                }
            });
        }

        @Override
        public void onScheduleRemoved(Schedule schedule) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        refreshCalendar(curMonth, true);
                    }
                }
            });
        }
    };

    /**
     * Both dates are always overwritten, with selectedDate when set or the current time otherwise.
     * The Schedule is sent as the extra "Schedule", so it is Serializable or Parcelable, and the
     * add screen slides in from the bottom.
     */
    public void startScheduleAddActivity(Schedule schedule) {

        if (schedule == null) schedule = new Schedule();

        if (selectedDate != null) {
            schedule.dateFrom = selectedDate;
            schedule.dateTo = selectedDate;
        } else {
            schedule.dateFrom = new DateTime();
            schedule.dateTo = new DateTime();
        }

        Intent it = new Intent(getActivity(), ScheduleAddActivity.class);
        it.putExtra("Schedule", schedule);
        getActivity().startActivity(it);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so notifications only reach an attached
        // fragment.
        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

}
