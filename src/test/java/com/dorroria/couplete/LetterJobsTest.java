/*
 * Robolectric tests for writing, sending, drafting, opening and deleting love letters on the love
 * letter tab. Each test makes a couple with couple(), seeds server state through call and the send
 * helper, then drives the screens by clicking views, menus and dialogs. Since dialogs and network
 * replies arrive later, steps are followed by idle() or waitFor before anything is read back.
 * Results are checked both on the server, through letters, and on the device, through the heart
 * count that hearts reads.
 */
package com.dorroria.couplete;

import static com.dorroria.couplete.WishJobsTest.idle;
import static com.dorroria.couplete.WishJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.LoveLetterTypeDialog;
import com.dorroria.couplete.util.StateIconCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E1-E3: love letters, tab 2. */
public class LetterJobsTest extends AppTestBase {

    /**
     * The count is sent under countKey, so a timed lock can pass "hour" and tap or plain letters
     * "count"; heart_cost is fixed at "0" and the icon at "heart_red".
     */
    static JSONObject send(String token, String body, String type, String countKey, String count) throws Exception {
        return call("PUT", "/api/v2/loveletter", "access_token", token, "body", body, "type", type, countKey, count,
                "heart_cost", "0", "state_icon", "heart_red");
    }

    /** Letters as the server lists them for this account: "user" sent, "partner" received. */
    static JSONObject letters(String token) throws Exception {
        return call("GET", "/api/v2/loveletter", "access_token", token);
    }

    /**
     * Returns -1 when the app has not stored heart_count yet, so waits for 0 or 10 only pass once
     * a real value is saved.
     */
    static int hearts() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SOGMAUM", 0).getInt("heart_count", -1);
    }

    /** Writes a body, picks the first icon, confirms: the letter type dialog. */
    static LoveLetterTypeDialog writeAndConfirm(LoveletterAddActivity add) throws Exception {
        ((TextView) add.findViewById(R.id.loveletter_add_body)).setText("I love you");
        // The icon dialog lists whatever the cache holds, so clicking before it loads would leave
        // no row 0 to pick.
        waitFor(() -> StateIconCache.getInstance().stateIconList != null && !StateIconCache.getInstance().stateIconList.isEmpty());
        add.findViewById(R.id.loveletter_add_icon).performClick();
        ListView icons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_feeling_list);
        // Clicks position 0 of the icon list, which selects the first icon.
        icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
        confirm(add);
        // Confirming a complete letter first shows a reminder; only its positive button leads on
        // to the type dialog.
        AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.loveletter_remind), shadowOf(remind).getMessage().toString());
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Assumes the newest dialog after the reminder is the letter type dialog; the cast fails
        // otherwise.
        return (LoveLetterTypeDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The menu must be filled by onCreateOptionsMenu before findItem, or action_confirm would not
     * be found; idle() then runs what the selection posted.
     */
    static void confirm(Activity add) {
        RoboMenu menu = new RoboMenu(add);
        add.onCreateOptionsMenu(menu);
        add.onOptionsItemSelected(menu.findItem(R.id.action_confirm));
        idle();
    }

    /**
     * A pull-to-refresh list can wrap its adapter in a HeaderViewListAdapter, whose count includes
     * header rows; unwrapping leaves only the letters, so counts match the server.
     */
    static ListAdapter adapter(PullToRefreshListView list) {
        ListAdapter a = list.getRefreshableView().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The first letter row the list shows on screen. */
    static View row(PullToRefreshListView list) throws Exception {
        final ListView lv = list.getRefreshableView();
        // Header and loading rows have no date view, so only a child with loveletter_box_item_date
        // counts as a letter row.
        waitFor(() -> {
            for (int i = 0; i < lv.getChildCount(); i++) if (lv.getChildAt(i).findViewById(R.id.loveletter_box_item_date) != null) return true;
            return false;
        });
        // The loop has no upper bound; the wait above has already seen a matching child, so it
        // returns before passing the last child.
        for (int i = 0; ; i++) if (lv.getChildAt(i).findViewById(R.id.loveletter_box_item_date) != null) return lv.getChildAt(i);
    }

    /** The page of the sealed-letter pager whose description starts with the text. */
    static View page(ViewPager pager, String text) {
        // Only pages the pager currently holds as children are searched; null means no attached
        // page matches, which the callers' waits poll for.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            TextView d = (TextView) p.findViewById(R.id.loveletter_new_item_description);
            if (d != null && d.getText().toString().startsWith(text)) return p;
        }
        return null;
    }

    /** E1: tab 2 FAB, LoveletterAddActivity, type dialog (tap-to-open, 1000 taps = 20 hearts): sent and paid. */
    @Test
    public void writeAndSendLetter() throws Exception {
        String[] c = couple();
        // Gives the sender 30 hearts on the server, enough for a 1000-tap lock.
        call("PUT", "/api/v2/user", "access_token", c[0], "heart_count", "30");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_LOVELETTER);
        main.findViewById(R.id.fab).performClick();
        final LoveletterAddActivity add = (LoveletterAddActivity) follow(main);
        final LoveLetterTypeDialog type = writeAndConfirm(add);
        // Waiting for the dialog to show 30 confirms it has loaded the balance before a lock is
        // chosen.
        waitFor(() -> ((TextView) type.findViewById(R.id.popup_loveletter_heart_count)).getText().toString().contains("30"));
        type.findViewById(R.id.popup_loveletter_radio_touch).performClick();
        ((TextView) type.findViewById(R.id.popup_loveletter_condition)).setText("1000");
        type.findViewById(R.id.popup_loveletter_send).performClick();
        waitFor(add::isFinishing);
        JSONArray got = letters(c[1]).getJSONArray("partner");
        assertEquals(1, got.length());
        assertEquals("tap", got.getJSONObject(0).getJSONObject("lock").getString("type"));
        assertEquals(1000, got.getJSONObject(0).getJSONObject("lock").getInt("count"));
        // 1000 taps cost 20 hearts and 500 cost 10, which is 50 taps per heart; 30 minus 20 leaves
        // the 10 checked next.
        assertEquals(20, got.getJSONObject(0).getInt("heart_cost"));
        assertEquals(10, hearts());
        Intent back = shadowOf(add).getNextStartedActivity();
        // The activity started after sending carries loveletter_refresh so the letter list
        // reloads.
        assertTrue(back.getBooleanExtra("loveletter_refresh", false));

        // An emptied tap count sends the dialog's default of 500 taps, for 10 hearts.
        main.findViewById(R.id.fab).performClick();
        final LoveletterAddActivity again = (LoveletterAddActivity) follow(main);
        final LoveLetterTypeDialog emptied = writeAndConfirm(again);
        waitFor(() -> ((TextView) emptied.findViewById(R.id.popup_loveletter_heart_count)).getText().toString().contains("10"));
        emptied.findViewById(R.id.popup_loveletter_radio_touch).performClick();
        ((TextView) emptied.findViewById(R.id.popup_loveletter_condition)).setText("");
        emptied.findViewById(R.id.popup_loveletter_send).performClick();
        waitFor(again::isFinishing);
        got = letters(c[1]).getJSONArray("partner");
        assertEquals(2, got.length());
        // The server's list order is not relied on; the two counts, 1000 and 500, are summed
        // instead.
        int counts = got.getJSONObject(0).getJSONObject("lock").getInt("count") + got.getJSONObject(1).getJSONObject("lock").getInt("count");
        assertEquals(1500, counts);
        // The second letter costs 10 of the remaining 10 hearts, leaving 0.
        assertEquals(0, hearts());
    }

    /** E1 rules: an empty body and a missing icon are refused; too few hearts offers the heart shop and sends nothing. */
    @Test
    public void letterRefusedWithoutBodyIconOrHearts() throws Exception {
        String[] c = couple();
        loginAs(c[0]);
        LoveletterAddActivity add = Robolectric.buildActivity(LoveletterAddActivity.class).setup().get();
        // Confirming with no body is refused with the input toast before the icon is checked.
        confirm(add);
        assertEquals(add.getString(R.string.loveletter_input), ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.loveletter_add_body)).setText("Hi");
        // With a body but no icon the refusal switches to the icon toast.
        confirm(add);
        assertEquals(add.getString(R.string.loveletter_icon), ShadowToast.getTextOfLatestToast());

        final LoveLetterTypeDialog type = writeAndConfirm(add);
        // A new couple has no hearts here, so any timed letter costs more than they have.
        waitFor(() -> hearts() == 0);
        type.findViewById(R.id.popup_loveletter_radio_time).performClick();
        type.findViewById(R.id.popup_loveletter_send).performClick();
        idle();
        // Sending with too few hearts shows an alert whose positive button opens the heart shop.
        AlertDialog shortOf = ShadowAlertDialog.getLatestAlertDialog();
        shortOf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ShopHeartActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The writing screen stays open and the partner receives nothing.
        assertFalse(add.isFinishing());
        assertEquals(0, letters(c[1]).getJSONArray("partner").length());
    }

    /** E1: leaving a written letter keeps it as a draft, which the next letter offers to restore. */
    @Test
    public void draftKeptAndRestored() throws Exception {
        loginAs(couple()[0]);
        LoveletterAddActivity add = Robolectric.buildActivity(LoveletterAddActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.loveletter_add_body)).setText("Dear you");
        // Leaving with a written body asks whether to keep it; the positive button keeps the
        // draft.
        add.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals(BaseActivity.FRAGMENT_LOVELETTER, shadowOf(add).getNextStartedActivity().getIntExtra("redirect", 0));
        // The kept draft is offered back by a restore prompt as soon as the next writing screen is
        // set up.
        LoveletterAddActivity again = Robolectric.buildActivity(LoveletterAddActivity.class).setup().get();
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.loveletter_restore), shadowOf(restore).getMessage().toString());
        restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dear you", ((TextView) again.findViewById(R.id.loveletter_add_body)).getText().toString());
    }

    /** E2: a tap-to-open letter opens after its taps in LoveletterViewActivity, which shows the body and marks it read. */
    @Test
    public void readReceivedLetter() throws Exception {
        String[] c = couple();
        // The partner sends c[0] a letter locked for 2 taps.
        send(c[1], "Open me", "tap", "count", "2");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_LOVELETTER);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.loveletter_new_pager);
        waitFor(() -> page(pager, main.getString(R.string.loveletter_tap_description_1)) != null);
        View seal = page(pager, main.getString(R.string.loveletter_tap_description_1)).findViewById(R.id.loveletter_new_item_seal);
        seal.performClick();
        // One tap of a 2-tap seal opens nothing yet; the second tap starts the viewer.
        assertNull(shadowOf(main).peekNextStartedActivity());
        seal.performClick();
        final LoveletterViewActivity view = (LoveletterViewActivity) follow(main);
        waitFor(() -> "Open me".equals(((TextView) view.findViewById(R.id.loveletter_view_body)).getText().toString()));
        // Opening the letter raised its hits on the server to 1.
        assertEquals(1, letters(c[0]).getJSONArray("partner").getJSONObject(0).getInt("hits"));
        view.onBackPressed();
        assertTrue(shadowOf(view).getNextStartedActivity().getBooleanExtra("please_rating", false));
    }

    /** E2 rules: a date-locked letter stays shut before its day; a plain one opens at once. */
    @Test
    public void sealedLettersFollowTheirLocks() throws Exception {
        String[] c = couple();
        // Timed lock of 3 hours, so the letter is still shut when the test runs.
        send(c[1], "Later", "time", "hour", "3");
        send(c[1], "Now", "none", "count", "0");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_LOVELETTER);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.loveletter_new_pager);
        final String timed = main.getString(R.string.loveletter_time_description_1);
        final String open = main.getString(R.string.loveletter_open);
        waitFor(() -> page(pager, timed) != null && page(pager, open) != null);
        page(pager, timed).findViewById(R.id.loveletter_new_item_seal).performClick();
        // Tapping a shut timed seal shows a toast starting with the timed description instead of
        // opening it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(timed));
        assertNull(shadowOf(main).peekNextStartedActivity());
        page(pager, open).findViewById(R.id.loveletter_new_item_seal).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(LoveletterViewActivity.class.getName(), it.getComponent().getClassName());
    }

    /** E3: the received box lists read letters, long-press deletes one; the sent box lists the user's own, not deletable. */
    @Test
    public void boxesAndDelete() throws Exception {
        String[] c = couple();
        // The id from the send reply lets the receiver open that exact letter.
        String id = send(c[1], "Read already", "none", "count", "0").getString("id");
        // Fetching the letter as the receiver marks it read, so it moves into the received box.
        call("GET", "/api/v2/loveletter/" + id, "access_token", c[0]);
        send(c[0], "Mine", "none", "count", "0");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_LOVELETTER);
        main.findViewById(R.id.loveletter_radio_box).performClick();
        final PullToRefreshListView box = (PullToRefreshListView) main.findViewById(R.id.loveletter_box_list);
        waitFor(() -> adapter(box) != null);
        // The received box holds only the read letter; c[0]'s own letter is not in it.
        assertEquals(1, adapter(box).getCount());
        row(box).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.loveletter_removed)));
        assertEquals(0, letters(c[0]).getJSONArray("partner").length());
        // Once the only letter is deleted the box shows its placeholder.
        waitFor(() -> main.findViewById(R.id.loveletter_box_placeholder).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.loveletter_radio_box_sent).performClick();
        final PullToRefreshListView sent = (PullToRefreshListView) main.findViewById(R.id.loveletter_box_list_sent);
        waitFor(() -> adapter(sent) != null);
        assertEquals(1, adapter(sent).getCount());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View mine = row(sent);
        mine.performLongClick();
        idle();
        // A long press in the sent box shows no new alert, so the latest alert is still the one
        // seen before.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        mine.performClick();
        assertEquals(LoveletterViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The sent letter is still on the server, since nothing offered to delete it.
        assertEquals(1, letters(c[0]).getJSONArray("user").length());
    }
}
