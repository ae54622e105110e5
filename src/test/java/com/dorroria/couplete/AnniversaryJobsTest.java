/*
 * Drives the anniversary drawer of the main screen end to end against the test server. Every test
 * builds a fresh couple, seeds events or birthdays through direct server calls, opens the main
 * screen with his token and waits in drawer() until this couple's partner and start date are on
 * screen. Helpers find rows by exact title in the list adapter and build a row's view to read what
 * the list would draw. Changes are then made through taps, dialogs and date pickers, and checked
 * on the server, often read back with the other partner's token, and in the drawer.
 */
package com.dorroria.couplete;

import static com.dorroria.couplete.CalendarJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.AnniversaryDialog;
import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.fragments.AnniversaryFragment;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** G1-G4: the anniversaries in the drawer (AnniversaryFragment). */
public class AnniversaryJobsTest extends AppTestBase {

    /**
     * Access tokens from couple() for the running test: index 0 is his, index 1 hers; every test
     * sets this before drawer() reads it.
     */
    private String[] couple;

    /** The drawer's fragment of the main screen (opened as him), once the couple (started 2024-02-14) is loaded and the list drawn. */
    private AnniversaryFragment drawer(BaseActivity main) throws Exception {
        // The partner's id as the server reports it to her. The wait below compares it with the
        // cached partner, so the drawer is returned only once the app has loaded this couple's
        // partner.
        String partner = call("GET", "/api/v2/user", "access_token", couple[1]).getJSONObject("user").getString("id");
        // The toolbar toggle opens the drawer; until a fragment tagged "drawer" exists with a
        // view, the condition below stays false.
        main.findViewById(R.id.toolbar_toggle).performClick();
        settle(() -> {
            if (!partner.equals(AppCache.getInstance().getPartner().id)) return false;
            AnniversaryFragment f = (AnniversaryFragment) main.getSupportFragmentManager().findFragmentByTag("drawer");
            // Ready means the fragment, its view and the list adapter all exist, and the header
            // shows 2024-02-14 in the app's semi-long format, the start date that couple() set.
            return f != null && f.getView() != null && list(f).getAdapter() != null && text(f.getView(), R.id.anniv_started_day)
                    .equals(new LocalDate(2024, 2, 14).toDateTimeAtStartOfDay().toString(Utils.getSemiLongDateTimeFormatter()));
        });
        // Looked up again here because the lambda cannot hand its fragment out to a local.
        return (AnniversaryFragment) main.getSupportFragmentManager().findFragmentByTag("drawer");
    }

    private static ListView list(AnniversaryFragment f) {
        return (ListView) f.getView().findViewById(R.id.anniv_list);
    }

    /**
     * Returns the position of the first item whose title matches exactly, or -1 when none does or
     * the adapter is still null, so polling conditions can call it before the list is built.
     */
    private static int row(AnniversaryFragment f, String title) {
        ListView list = list(f);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Anniversary) list.getAdapter().getItem(i)).title)) return i;
        }
        return -1;
    }

    /** The D-day text of that row as the list draws it. */
    private static String dday(AnniversaryFragment f, String title) {
        ListView list = list(f);
        // Builds a fresh row view from the adapter rather than reading a child of the ListView, so
        // the row need not be on screen. The title must be listed: a -1 position goes straight
        // into getView.
        View v = list.getAdapter().getView(row(f, title), null, list);
        return ((TextView) v.findViewById(R.id.anniv_item_dday)).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static JSONArray events(String token) throws Exception {
        // The couple's shared events from the "couple" array; tests write with one partner's token
        // and read back with the other's.
        return call("GET", "/api/v2/event", "access_token", token).getJSONArray("couple");
    }

    private static String putEvent(String token, String title, LocalDate date) throws Exception {
        // Creates a one-off event (repeat "none"); LocalDate.toString gives the date as
        // yyyy-MM-dd. Returns the new event's server id.
        return call("PUT", "/api/v2/event", "access_token", token, "title", title, "date", date.toString(),
                "repeat", "none").getString("id");
    }

    /** Taps the row and returns the AnniversaryDialog it opens. */
    private static Dialog tap(AnniversaryFragment f, String title) throws Exception {
        // The position is looked up again after the wait, since the list can change while it is
        // being polled.
        settle(() -> row(f, title) >= 0);
        shadowOf(list(f)).performItemClick(row(f, title));
        // Fails the test unless the newest dialog is an AnniversaryDialog, the one the row click
        // should open.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AnniversaryDialog);
        return d;
    }

    /**
     * G1: the header counts the days since the couple's start (the start day is day 1); the list holds
     * the server's anniversaries (a passed yearly one with its D+ count), the next yearly anniversary and
     * the partner's birthday with its D-day.
     */
    @Test
    public void drawerShowsDdayAndList() throws Exception {
        couple = couple();
        LocalDate today = new LocalDate();
        // Seeded with her token but expected in his drawer, five days ahead, so its row reads
        // "D-5".
        putEvent(couple[1], "First trip", today.plusDays(5));
        // 1 January of last year with a yearly repeat, so it began more than a year ago; e.g.
        // today 2025-03-10 gives 2024-01-01.
        LocalDate kiss = new LocalDate(today.getYear() - 1, 1, 1);
        call("PUT", "/api/v2/event", "access_token", couple[1], "title", "First kiss", "date", kiss.toString(), "repeat", "yearly");
        // Her birthday 20 years ago plus 3 days, so its next occurrence is 3 days away and the row
        // should read "D-3".
        call("PUT", "/api/v2/user", "access_token", couple[1], "birthday", today.minusYears(20).plusDays(3).toString());
        LocalDate start = new LocalDate(2024, 2, 14);
        // This year's 14 February, or next year's once it has passed; on 14 February itself it
        // stays today. E.g. today 2025-03-10 gives 2026-02-14, and the title below gets 2026 -
        // 2024 = 2.
        LocalDate next = start.withYear(today.getYear());
        if (next.isBefore(today)) next = next.plusYears(1);
        // The expected row title: the home_anni_dday_year string with its %s replaced by the count
        // of years.
        String yearly = app().getString(R.string.home_anni_dday_year).replace("%s", String.valueOf(next.getYear() - 2024));
        AnniversaryFragment f = drawer(openMain(couple[0]));
        // The list drawn before the couple is loaded has no start date yet; wait for the one after.
        settle(() -> row(f, "First trip") >= 0 && row(f, "First kiss") >= 0 && row(f, yearly) >= 0 && row(f, "Juliet's Birthday") >= 0
                && "D-3".equals(dday(f, "Juliet's Birthday")));

        View v = f.getView();
        // The count is inclusive: days between plus one, so the start day reads 1; e.g. 2024-02-14
        // to 2024-02-20 is 6 days between, shown as 7.
        assertEquals(String.valueOf(Days.daysBetween(start, today).getDays() + 1), text(v, R.id.anniv_dday));
        assertEquals(start.toDateTimeAtStartOfDay().toString(Utils.getSemiLongDateTimeFormatter()), text(v, R.id.anniv_started_day));
        assertEquals("D-5", dday(f, "First trip"));
        // On the anniversary itself the row reads "D-Day", not "D-0".
        assertEquals(next.isEqual(today) ? "D-Day" : "D-" + Days.daysBetween(today, next).getDays(), dday(f, yearly));
        // A yearly server anniversary counts its first day as day 1 too; on 1 January it has not passed this year.
        if (today.getDayOfYear() > 1) {
            View kissRow = list(f).getAdapter().getView(row(f, "First kiss"), null, list(f));
            // E.g. kiss 2024-01-01, today 2025-03-10: 366 + 68 = 434 days between, shown as
            // "D+435".
            assertEquals("D+" + (Days.daysBetween(kiss, today).getDays() + 1), text(kissRow, R.id.anniv_item_passed));
        }
    }

    /** G2: the D-day circle's date picker sets a new start date: on the server and in the header. */
    @Test
    public void ddayCircleChangesStartDate() throws Exception {
        couple = couple();
        AnniversaryFragment f = drawer(openMain(couple[0]));
        // The circle opens a date picker preset to the current start date, hence the year 2024
        // below.
        f.getView().findViewById(R.id.anniv_dday_circle).performClick();
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, dpd.getDatePicker().getYear());
        // Months are zero-based here, so 0 means January: 2025-01-01.
        dpd.updateDate(2025, 0, 1);
        dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Read back with her token through the resource endpoint's field selector, so the change
        // must have reached the couple on the server.
        settle(() -> "2025-01-01".equals(call("GET", "/api/v2/resource", "access_token", couple[1],
                "fields", "couple.fields(started_at)").getJSONObject("couple").optString("started_at")));
        LocalDate today = new LocalDate();
        // Inclusive again: 2025-01-01 itself counts as day 1.
        String days = String.valueOf(Days.daysBetween(new LocalDate(2025, 1, 1), today).getDays() + 1);
        settle(() -> days.equals(text(f.getView(), R.id.anniv_dday)));
        // The cached couple must carry the new start date too, not only the header.
        assertEquals(new LocalDate(2025, 1, 1), AppCache.getInstance().getCouple().started_at.toLocalDate());
    }

    /** G3: the add button's PopupDialog saves a yearly anniversary on the picked date; the list then shows it. */
    @Test
    public void addButtonSavesAnniversary() throws Exception {
        couple = couple();
        AnniversaryFragment f = drawer(openMain(couple[0]));
        f.getView().findViewById(R.id.anniv_button_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PopupDialog);
        assertEquals(app().getString(R.string.anniv_add), text(d, R.id.popupTitle));
        // 1 January of next year, always in the future, so its D-day below is "D-" followed by a
        // positive count.
        LocalDate date = new LocalDate(new LocalDate().getYear() + 1, 1, 1);
        ((DatePicker) d.findViewById(R.id.popup_anniv_datepicker)).updateDate(date.getYear(), date.getMonthOfYear() - 1,
                date.getDayOfMonth());
        ((EditText) d.findViewById(R.id.popup_anniv_title)).setText("Proposal");
        ((CheckBox) d.findViewById(R.id.popup_anniv_repeat)).setChecked(true);
        // A fresh couple has no events, so exactly one event afterwards is the new one.
        d.findViewById(R.id.popup_button_confirm).performClick();
        settle(() -> events(couple[1]).length() == 1);
        JSONObject e = events(couple[1]).getJSONObject(0);
        assertEquals("Proposal", e.getString("title"));
        assertEquals(date.toString(), e.getString("date"));
        // The checked repeat box is saved as "yearly".
        assertEquals("yearly", e.getString("repeat"));
        settle(() -> row(f, "Proposal") >= 0);
        assertEquals(app().getString(R.string.home_anni_done), ShadowToast.getTextOfLatestToast());
        // E.g. today 2025-12-30 and date 2026-01-01 give "D-2".
        assertEquals("D-" + Days.daysBetween(new LocalDate(), date).getDays(), dday(f, "Proposal"));
    }

    /**
     * G3: editing an anniversary in its AnniversaryDialog replaces it on the server; editing the own
     * birthday keeps its title fixed and saves the date as the user's birthday.
     */
    @Test
    public void dialogEditsAnniversaryAndBirthday() throws Exception {
        couple = couple();
        LocalDate today = new LocalDate();
        // Seeded with his token; its id is kept to tell the edited event apart.
        String old = putEvent(couple[0], "Picnic", today.plusDays(2));
        // His own birthday, shown in the drawer as his birthday entry.
        call("PUT", "/api/v2/user", "access_token", couple[0], "birthday", "1995-06-01");
        AnniversaryFragment f = drawer(openMain(couple[0]));

        Dialog d = tap(f, "Picnic");
        // The edit button opens a second dialog above the AnniversaryDialog; the newest dialog is
        // that edit popup.
        d.findViewById(R.id.popup_button_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.anniv_edit), text(edit, R.id.popupTitle));
        ((EditText) edit.findViewById(R.id.popup_anniv_title)).setText("Beach picnic");
        edit.findViewById(R.id.popup_button_confirm).performClick();
        // An edit replaces the event: the wait ends only when the single event carries a new id,
        // so the seeded one must be gone.
        settle(() -> events(couple[1]).length() == 1 && !events(couple[1]).getJSONObject(0).getString("id").equals(old));
        assertEquals("Beach picnic", events(couple[1]).getJSONObject(0).getString("title"));
        // Only the title changed, so the date must be kept.
        assertEquals(today.plusDays(2).toString(), events(couple[1]).getJSONObject(0).getString("date"));
        // The AnniversaryDialog that is still open must show the new title.
        settle(() -> "Beach picnic".equals(text(d, R.id.anniv_item_title)));

        Dialog b = tap(f, "Romeo's Birthday");
        b.findViewById(R.id.popup_button_edit).performClick();
        Dialog bday = ShadowDialog.getLatestDialog();
        // For the own birthday the title field is disabled and the repeat box hidden.
        assertFalse(bday.findViewById(R.id.popup_anniv_title).isEnabled());
        assertEquals(View.GONE, bday.findViewById(R.id.popup_anniv_repeat).getVisibility());
        ((DatePicker) bday.findViewById(R.id.popup_anniv_datepicker)).updateDate(1996, 6, 2);
        bday.findViewById(R.id.popup_button_confirm).performClick();
        // The new date is checked as the user's birthday, not as an event.
        settle(() -> "1996-07-02".equals(call("GET", "/api/v2/user", "access_token", couple[0]).getJSONObject("user")
                .optString("birthday")));
        // The still-open birthday dialog must show the new date in the semi-long format.
        settle(() -> text(b, R.id.anniv_item_date).equals(new LocalDate(1996, 7, 2).toDateTimeAtStartOfDay()
                .toString(Utils.getSemiLongDateTimeFormatter())));
    }

    /** G4: remove in the AnniversaryDialog, confirmed: the event is gone on the server and from the list. */
    @Test
    public void dialogDeletesAnniversary() throws Exception {
        couple = couple();
        putEvent(couple[1], "Concert", new LocalDate().plusDays(9));
        AnniversaryFragment f = drawer(openMain(couple[0]));
        Dialog d = tap(f, "Concert");
        // Removing asks for confirmation in an AlertDialog; its positive button confirms.
        d.findViewById(R.id.popup_button_remove).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Read with his token, the one that did not create the event.
        settle(() -> events(couple[0]).length() == 0);
        settle(() -> row(f, "Concert") < 0);
        // The toast names the removed event's title in angle brackets at its start.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("<Concert>"));
    }

    /**
     * Rules: the computed entries and the partner's birthday can be neither removed nor edited; an
     * empty title is refused; the yearly entry follows its setting.
     */
    @Test
    public void drawerRules() throws Exception {
        couple = couple();
        call("PUT", "/api/v2/user", "access_token", couple[1], "birthday", "1996-03-03");
        loginAs(couple[0]);
        // The yearly entry is turned off before the drawer is opened, so the list is built without
        // it.
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("settings_anniversary_show_yearly", false).commit();
        AnniversaryFragment f = drawer(openMain(couple[0]));
        settle(() -> row(f, "Juliet's Birthday") >= 0);
        for (int i = 0; i < list(f).getAdapter().getCount(); i++) {
            // Any title containing "year" is taken to be a yearly entry.
            assertFalse(((Anniversary) list(f).getAdapter().getItem(i)).title.contains("year"));
        }

        Dialog d = tap(f, "Juliet's Birthday");
        // Kept to prove below that the edit button opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.popup_button_remove).performClick();
        // Runs pending main-thread work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.home_anni_remove_error), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.popup_button_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.home_anni_edit_error), ShadowToast.getTextOfLatestToast());
        // Identity check: the newest dialog is still the one from before, so editing opened
        // nothing.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        f.getView().findViewById(R.id.anniv_button_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.popup_anniv_title)).setText("   ");
        add.findViewById(R.id.popup_button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.home_anni_please_input_title), ShadowToast.getTextOfLatestToast());
        // Nothing reached the server for the refused title.
        assertEquals(0, events(couple[0]).length());
    }
}
