package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.CalendarDialog;
import com.dorroria.couplete.fragments.SchedulerFragment;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** F1-F4: the calendar tab (SchedulerFragment), schedules and the menses/intercourse records. */
public class CalendarJobsTest extends AppTestBase {

    private String[] couple;

    /** Opens the main screen as him and turns to the calendar tab; returns its fragment once its list is drawn. */
    private SchedulerFragment openCalendar(BaseActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(BaseActivity.FRAGMENT_SCHEDULE);
        final SchedulerFragment[] f = new SchedulerFragment[1];
        settle(() -> {
            for (Fragment x : main.getSupportFragmentManager().getFragments()) {
                if (x instanceof SchedulerFragment && x.getView() != null) f[0] = (SchedulerFragment) x;
            }
            return f[0] != null && list(f[0]).getAdapter() != null;
        });
        return f[0];
    }

    /** waitFor that also lets the main looper's clock run on, for the app's delayed posts (the list is drawn 100 ms late). */
    static void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    private static ListView list(SchedulerFragment f) {
        return (ListView) f.getView().findViewById(R.id.calendar_listview);
    }

    private static String utc(DateTime t) {
        return t.withZone(DateTimeZone.UTC).toString();
    }

    /** F1: the month's schedules from the server are listed (a two-day one as a row a day, the last with its end time), and today's cell shows its dot and the recorded menses. */
    @Test
    public void monthShowsSchedulesAndRecords() throws Exception {
        couple = couple();
        DateTime today = new DateTime().withTime(10, 0, 0, 0);
        call("PUT", "/api/v2/schedule", "access_token", couple[1], "title", "Picnic", "type", "couple",
                "start_date", utc(today), "end_date", utc(today.plusHours(2)));
        DateTime next = today.plusMonths(1).withDayOfMonth(5);
        DateTime end = next.plusDays(1).withTime(17, 0, 0, 0);
        call("PUT", "/api/v2/schedule", "access_token", couple[0], "title", "Ski trip", "type", "user",
                "start_date", utc(next), "end_date", utc(end));
        call("PUT", "/api/v2/calendar", "access_token", couple[1], "date", today.toString("yyyy-MM-dd"), "menses", "true");
        // A run that starts the day after an intercourse-only record puts ovulation 11 days later.
        DateTime ovulation = today.getDayOfMonth() <= 15 ? today.plusDays(1) : today.minusDays(1);
        call("PUT", "/api/v2/calendar", "access_token", couple[1], "date", ovulation.minusDays(12).toString("yyyy-MM-dd"), "done", "true");
        call("PUT", "/api/v2/calendar", "access_token", couple[1], "date", ovulation.minusDays(11).toString("yyyy-MM-dd"), "menses", "true");

        SchedulerFragment f = openCalendar(openMain(couple[0]));
        ListView list = list(f);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Picnic".equals(((Schedule) list.getAdapter().getItem(i)).title)) found = true;
        }
        assertTrue(found);

        // The grid's cell for today, drawn by the app's CaldroidCustomAdapter: schedule dot and menses icon.
        settle(() -> cell(f, today).findViewById(R.id.cell_active).getVisibility() == View.VISIBLE
                && cell(f, today).findViewById(R.id.cell_background).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cell(f, today).findViewById(R.id.cell_intercourse).getVisibility());
        settle(() -> cell(f, ovulation).findViewById(R.id.cell_background).getVisibility() == View.VISIBLE);

        // The title's next-month arrow shows the next month and its schedules only.
        TextView title = f.getMonthTitleTextView();
        String shown = title.getText().toString();
        ((ViewGroup) title.getParent()).getChildAt(2).performClick();
        settle(() -> row(f, "Ski trip") >= 0);
        assertEquals(-1, row(f, "Picnic"));
        assertFalse(shown.equals(title.getText().toString()));
        // The trip's last day (one row a day) shows when it ends.
        int last = row(f, "Ski trip") + 1;
        while (!"Ski trip".equals(((Schedule) list.getAdapter().getItem(last)).title)) last++;
        View v = list.getAdapter().getView(last, null, list);
        assertEquals(" ~ " + end.dayOfWeek().getAsText() + " PM 05:00",
                ((TextView) v.findViewById(R.id.schedule_item_date_long)).getText().toString());
    }

    /** The schedule choice dialog the FAB of the calendar tab opens, with its labels. */
    private static AlertDialog fabDialog(BaseActivity main) {
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog d, int which) {
        shadowOf(d.getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(Activity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_confirm);
        assertNotNull(item);
        a.onOptionsItemSelected(item);
    }

    private JSONArray schedules(String token, String kind) throws Exception {
        return call("GET", "/api/v2/schedule", "access_token", token).getJSONArray(kind);
    }

    /** F2: FAB, "add schedule", title and all-day, confirm: the server holds the couple schedule on the selected day. */
    @Test
    public void fabAddsSchedule() throws Exception {
        couple = couple();
        BaseActivity main = openMain(couple[0]);
        openCalendar(main);
        AlertDialog d = fabDialog(main);
        assertEquals(1, d.getListView().getCount()); // the share settings are off: schedules only
        pick(d, 0);
        Activity add = follow(main);
        assertEquals(ScheduleAddActivity.class, add.getClass());

        ((EditText) add.findViewById(R.id.schedule_add_title)).setText("Dinner");
        ((CheckBox) add.findViewById(R.id.schedule_add_checkbox_allday)).setChecked(true);
        confirm(add);
        settle(() -> schedules(couple[1], "couple").length() == 1);
        JSONObject sc = schedules(couple[1], "couple").getJSONObject(0);
        assertEquals("Dinner", sc.getString("title"));
        DateTime start = new DateTime(sc.getString("start_date")).withZone(DateTimeZone.getDefault());
        assertEquals(new DateTime().toLocalDate(), start.toLocalDate());
        assertEquals(0, start.getMinuteOfDay());
        settle(() -> add.isFinishing());
        assertEquals(BaseActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    /** Position of the list row with that title, -1 if none. */
    private static int row(SchedulerFragment f, String title) {
        ListView list = list(f);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Schedule) list.getAdapter().getItem(i)).title)) return i;
        }
        return -1;
    }

    /**
     * Taps the list row of that title, as a user does once the screen's own loads (the month, its
     * neighbours and the reloads the drawer's anniversary load asks for) are answered and the list is
     * drawn from the last of them; returns the CalendarDialog it opens.
     */
    private static Dialog tapRow(SchedulerFragment f, String title) throws Exception {
        Object[] drawn = new Object[1];
        settle(() -> {
            // Quiet: no thread receiving or handling a server answer (loopj hands JSON answers to a
            // thread of their own) or running a load task, and nothing due on the main looper; drawn:
            // the same list as one settle step (more than the list's 100 ms drawing delay) before.
            boolean quiet = true;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().startsWith("com.loopj.") || e.getClassName().startsWith("android.os.AsyncTask")) quiet = false;
                }
            }
            quiet = quiet && shadowOf(Looper.getMainLooper()).isIdle() && row(f, title) >= 0;
            Object last = drawn[0];
            drawn[0] = quiet ? list(f).getAdapter() : null;
            return quiet && last == drawn[0];
        });
        shadowOf(list(f)).performItemClick(row(f, title));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CalendarDialog);
        return d;
    }

    private String putSchedule(String token, String title, String type, DateTime from, DateTime to) throws Exception {
        return call("PUT", "/api/v2/schedule", "access_token", token, "title", title, "type", type,
                "start_date", utc(from), "end_date", utc(to)).getJSONObject("result").getString("id");
    }

    /** F3: tap a schedule, see it in the CalendarDialog, edit its title: the server's schedule changes in place. */
    @Test
    public void dialogEditsSchedule() throws Exception {
        couple = couple();
        DateTime from = new DateTime().withTime(10, 0, 0, 0);
        String id = putSchedule(couple[0], "Gym", "user", from, from.plusHours(2));
        BaseActivity main = openMain(couple[0]);
        Dialog d = tapRow(openCalendar(main), "Gym");
        assertEquals("Gym", ((TextView) d.findViewById(R.id.popup_calendar_title)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.popup_calendar_btn_layout).getVisibility());
        assertTrue(((TextView) d.findViewById(R.id.popup_calendar_time)).getText().toString().contains("~"));

        d.findViewById(R.id.popup_calendar_btn_edit).performClick();
        Activity edit = follow(main);
        EditText title = (EditText) edit.findViewById(R.id.schedule_add_title);
        assertEquals("Gym", title.getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.schedule_add_share_personal)).isChecked());
        title.setText("Swimming");
        confirm(edit);
        settle(() -> "Swimming".equals(schedules(couple[0], "user").getJSONObject(0).getString("title")));
        JSONObject sc = schedules(couple[0], "user").getJSONObject(0);
        assertEquals(id, sc.getString("id"));
        assertEquals(1, schedules(couple[0], "user").length());
        assertEquals(10, new DateTime(sc.getString("start_date")).withZone(DateTimeZone.getDefault()).getHourOfDay());
    }

    /** F3: tap the month's only schedule, delete it in the CalendarDialog: gone on the server and from the list. */
    @Test
    public void dialogDeletesSchedule() throws Exception {
        couple = couple();
        DateTime from = new DateTime().withTime(10, 0, 0, 0);
        putSchedule(couple[1], "Concert", "couple", from, from.plusHours(2));
        // No holidays: the month's only entry is deleted.
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("settings_calendar_show_holidays", false).commit();
        BaseActivity main = openMain(couple[0]);
        SchedulerFragment f = openCalendar(main);
        Dialog d = tapRow(f, "Concert");
        d.findViewById(R.id.popup_calendar_btn_delete).performClick();
        settle(() -> schedules(couple[0], "couple").length() == 0);
        settle(() -> row(f, "Concert") < 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("<Concert>"));
    }

    private JSONObject calendarDay(String token, DateTime day) throws Exception {
        JSONArray a = call("GET", "/api/v2/calendar", "access_token", token, "start_date", day.toString("yyyy-MM-dd"),
                "end_date", day.toString("yyyy-MM-dd")).getJSONArray("couple");
        return a.length() == 0 ? null : a.getJSONObject(0);
    }

    /**
     * F4: with both share settings on, the FAB offers menses and intercourse; each label opens its own
     * PopupDialog and records that, not the other, for the selected day; the grid shows the records.
     */
    @Test
    public void fabRecordsMensesAndIntercourse() throws Exception {
        couple = couple();
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("settings_share_menses", true)
                .putBoolean("settings_share_intercourse", true).commit();
        BaseActivity main = openMain(couple[1]);
        SchedulerFragment f = openCalendar(main);
        DateTime today = new DateTime();

        AlertDialog d = fabDialog(main);
        assertEquals(3, d.getListView().getCount());
        assertEquals(main.getString(R.string.schedule_mense), d.getListView().getAdapter().getItem(1).toString());
        pick(d, 1);
        Dialog menses = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.schedule_mense),
                ((TextView) menses.findViewById(R.id.popupTitle)).getText().toString());
        ((CheckBox) menses.findViewById(R.id.popup_content_mense_checkbox)).setChecked(true);
        menses.findViewById(R.id.popup_button_confirm).performClick();
        settle(() -> calendarDay(couple[0], today) != null);
        JSONObject day = calendarDay(couple[0], today);
        assertTrue(day.getBoolean("menses"));
        assertFalse(day.getJSONObject("intercourse").getBoolean("done"));
        settle(() -> main.getString(R.string.schedule_menses_done).equals(ShadowToast.getTextOfLatestToast()));
        // As a user would, records the next one once the calendar shows this one.
        settle(() -> cell(f, today).findViewById(R.id.cell_background).getVisibility() == View.VISIBLE);

        d = fabDialog(main);
        assertEquals(main.getString(R.string.schedule_intercourse), d.getListView().getAdapter().getItem(2).toString());
        pick(d, 2);
        Dialog sex = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.schedule_intercourse),
                ((TextView) sex.findViewById(R.id.popupTitle)).getText().toString());
        CheckBox condom = (CheckBox) sex.findViewById(R.id.popup_content_intercourse_condom);
        assertEquals(View.GONE, condom.getVisibility());
        ((CheckBox) sex.findViewById(R.id.popup_content_intercourse)).setChecked(true);
        assertEquals(View.VISIBLE, condom.getVisibility());
        condom.setChecked(true);
        sex.findViewById(R.id.popup_button_confirm).performClick();
        settle(() -> calendarDay(couple[0], today).getJSONObject("intercourse").getBoolean("done"));
        day = calendarDay(couple[0], today);
        assertTrue(day.getJSONObject("intercourse").getBoolean("condom"));
        assertTrue(day.getBoolean("menses"));

        // The calendar reloads and the day's cell shows both records.
        settle(() -> cell(f, today).findViewById(R.id.cell_intercourse).getVisibility() == View.VISIBLE
                && cell(f, today).findViewById(R.id.cell_background).getVisibility() == View.VISIBLE);

        // A day picked in the dialog gets its own record, not today's menses.
        DateTime tomorrow = today.plusDays(1);
        pick(fabDialog(main), 2);
        sex = ShadowDialog.getLatestDialog();
        ((DatePicker) sex.findViewById(R.id.popup_content_intercourse_datepicker))
                .updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        ((CheckBox) sex.findViewById(R.id.popup_content_intercourse)).setChecked(true);
        sex.findViewById(R.id.popup_button_confirm).performClick();
        settle(() -> calendarDay(couple[0], tomorrow) != null);
        assertTrue(calendarDay(couple[0], tomorrow).getJSONObject("intercourse").getBoolean("done"));
        assertFalse(calendarDay(couple[0], tomorrow).getBoolean("menses"));
    }

    /**
     * F2 from the grid: a second tap on a day opens the choice for that day; the add screen refuses an
     * empty title and an end before the start, a start set after the end drags the end along.
     */
    @Test
    public void addScreenRules() throws Exception {
        couple = couple();
        BaseActivity main = openMain(couple[0]);
        SchedulerFragment f = openCalendar(main);
        DateTime day = new DateTime().withDayOfMonth(10);
        GridView g = grid(f.getView());
        int pos = 0;
        while (!((DateTime) g.getAdapter().getItem(pos)).toLocalDate().equals(day.toLocalDate())) pos++;
        final int p = pos;
        settle(() -> g.getChildAt(p) != null);
        shadowOf(g).performItemClick(pos);
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(g).performItemClick(pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        Activity add = follow(main);

        confirm(add);
        assertEquals(main.getString(R.string.schedule_error_title), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(add).getNextStartedActivity());

        add.findViewById(R.id.schedule_add_end).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        end.updateDate(day.getYear(), day.getMonthOfYear() - 1, 9);
        end.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day.toString(Utils.getSemiLongDateTimeFormatter()),
                ((Button) add.findViewById(R.id.schedule_add_end)).getText().toString());
        assertEquals(main.getString(R.string.schedule_error_end_day), ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.schedule_add_start_time).performClick();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(23, 30);
        start.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // A start day picked afterwards keeps the chosen time.
        add.findViewById(R.id.schedule_add_start).performClick();
        DatePickerDialog startDay = (DatePickerDialog) ShadowDialog.getLatestDialog();
        startDay.updateDate(day.getYear(), day.getMonthOfYear() - 1, 12);
        startDay.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.schedule_add_title)).setText("Late show");
        confirm(add);
        settle(() -> schedules(couple[0], "couple").length() == 1);
        JSONObject sc = schedules(couple[0], "couple").getJSONObject(0);
        DateTime from = new DateTime(sc.getString("start_date")).withZone(DateTimeZone.getDefault());
        DateTime to = new DateTime(sc.getString("end_date")).withZone(DateTimeZone.getDefault());
        assertEquals(day.withDayOfMonth(12).toLocalDate(), from.toLocalDate());
        assertEquals(23 * 60 + 30, from.getMinuteOfDay());
        assertEquals(from, to);
    }

    /**
     * F1/F3 list rules: a holiday (from the stored holiday list) can be neither deleted nor edited and
     * alone puts no dot on its day; a two-day schedule shows one row per day; a long press deletes a
     * schedule after the confirmation.
     */
    @Test
    public void listRules() throws Exception {
        couple = couple();
        DateTime today = new DateTime();
        loginAs(couple[0]);
        AppCache.getInstance().getSharedPreferences().edit().putInt("cache_holidays_year", today.getYear())
                .putString("cache_holidays", "{\"local\":[{\"date\":{\"year\":" + today.getYear() + ",\"month\":"
                        + today.getMonthOfYear() + ",\"day\":" + today.getDayOfMonth()
                        + "},\"summary\":\"Founders Day\",\"holiday\":true}]}").commit();
        DateTime from = today.withDayOfMonth(10).withTime(20, 0, 0, 0);
        putSchedule(couple[0], "Camping", "couple", from, from.plusDays(1).withHourOfDay(9));
        BaseActivity main = openMain(couple[0]);
        SchedulerFragment f = openCalendar(main);
        settle(() -> row(f, "Founders Day") >= 0 && row(f, "Camping") >= 0);

        ListView list = list(f);
        int holiday = row(f, "Founders Day");
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, holiday, 0));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        Dialog d = tapRow(f, "Founders Day");
        assertEquals(View.GONE, d.findViewById(R.id.popup_calendar_btn_layout).getVisibility());
        assertEquals(main.getString(R.string.allday), ((TextView) d.findViewById(R.id.popup_calendar_time)).getText().toString());
        // One row on each day of the two-day schedule; the grid has a dot on both days, none on the holiday.
        settle(() -> {
            int rows = 0;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Schedule sc = (Schedule) list.getAdapter().getItem(i);
                if (sc.title.equals("Camping") && sc.dateFrom.getDayOfMonth() == 10 + rows) rows++;
            }
            return rows == 2 && cell(f, from.plusDays(1)).findViewById(R.id.cell_active).getVisibility() == View.VISIBLE
                    && (today.getDayOfMonth() == 10 || today.getDayOfMonth() == 11
                    || cell(f, today).findViewById(R.id.cell_active).getVisibility() == View.INVISIBLE);
        });

        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row(f, "Camping"), 0));
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(sure).getMessage().toString().startsWith("<Camping>"));
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> schedules(couple[0], "couple").length() == 0);
        settle(() -> row(f, "Camping") < 0);
    }

    private static GridView grid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = grid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** The grid cell of that day, as the month grid draws it. */
    private static View cell(SchedulerFragment f, DateTime day) {
        GridView g = grid(f.getView().findViewById(R.id.calendar_frame));
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (((DateTime) g.getAdapter().getItem(i)).toLocalDate().equals(day.toLocalDate())) {
                return g.getAdapter().getView(i, null, g);
            }
        }
        throw new AssertionError("no cell for " + day);
    }
}
