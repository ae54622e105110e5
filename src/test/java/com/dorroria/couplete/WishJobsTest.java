/*
 * Drives the wishbox tab end to end under Robolectric. Each test gets two partner tokens from
 * couple(), seeds wishes straight on the server with call(), opens the main screen on the wishbox
 * tab, then clicks the app's own views and dialogs. It checks both what the screen shows and what
 * the server holds afterwards. Server answers arrive asynchronously, so the tests pair idle() with
 * waitFor on a condition. Seeding must come before tab() when the first list load should include
 * the seeded wishes.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.WishCompleteDialog;
import com.dorroria.couplete.dialogs.WishDetailDialog;
import com.dorroria.couplete.models.Wish;
import com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView;
import com.handmark.pulltorefresh.library.StaggeredGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D1-D7: the wishbox tab and the screens it opens. */
public class WishJobsTest extends AppTestBase {

    /**
     * Runs the main looper's tasks that are due now, so work posted by clicks and answers
     * delivered to the main thread take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by every tab() call. openDetail hands back only the dialog, so editWish and deleteWish
     * read the activity from here. As a static it holds the last screen opened in this JVM.
     */
    static BaseActivity lastMain;

    /** Lets answers to requests the screen made on its own (here: the next page) arrive. */
    static void settle() throws Exception {
        // Twenty-five rounds of idle plus a 20 ms sleep give roughly 500 ms (25 × 20) for answers
        // from other threads to land and run. It has no exit condition, which suits checks that
        // something stays unchanged.
        for (int k = 0; k < 25; k++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Opens the main screen from the launcher and taps the given tab. */
    static BaseActivity tab(String token, int index) throws Exception {
        BaseActivity main = openMain(token);
        // The tab strip's first child holds the tab views in order, so index is a tab position
        // such as BaseActivity.FRAGMENT_WISHBOX.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        idle();
        return lastMain = main;
    }

    /** A finger pulling the list down from its top and letting go. */
    static void pull(View v) {
        // All event times are offsets from one base time t, so the gesture reads as one continuous
        // touch.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Fifteen moves, from y = 30 to y = 450 in 30 px steps, each stamped y ms after the down.
        // The finger then lifts at 450 after 500 ms, a 440 px downward drag from y = 10.
        for (int y = 30; y <= 450; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 450, 0));
    }

    static JSONArray wishes(String token) throws Exception {
        // Reads the "user" array of the GET answer, so holds and the tests check server state
        // rather than the screen.
        return call("GET", "/api/v2/wish", "access_token", token).getJSONArray("user");
    }

    static JSONObject addWish(String token, String title) throws Exception {
        // Always sends description "d" and type "to_go". The returned "result" object carries the
        // new wish's "id", which browseWishes uses.
        return call("PUT", "/api/v2/wish", "access_token", token, "title", title, "description", "d", "type", "to_go")
                .getJSONObject("result");
    }

    static PullToRefreshAnimatedExpandableListView myList(Activity main) {
        return (PullToRefreshAnimatedExpandableListView) main.findViewById(R.id.wishbox_my_list);
    }

    /** The row the app's adapter makes for a child, with the app's own click listeners on it. */
    static View row(ExpandableListView list, int group, int child) {
        // A null convertView makes the adapter build a fresh row. isLastChild is false.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.wishbox_listitem_title)).getText().toString();
    }

    /** Clicks the nearest clickable ancestor of the first text view showing the text. */
    static boolean clickText(View v, String text) {
        // A match climbs parent by parent until one has click listeners, and returns whether
        // performClick handled the click. If no ancestor has listeners, the search goes on with
        // later siblings.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) return p.performClick();
            }
        }
        // Depth first in child order, so the first match in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static boolean holds(String token, String title) throws Exception {
        JSONArray w = wishes(token);
        // Titles must match exactly. A wish titled "Interstellar night" does not count for
        // "Interstellar".
        for (int i = 0; i < w.length(); i++) if (w.getJSONObject(i).getString("title").equals(title)) return true;
        return false;
    }

    /** Opens the wishbox tab with one wish in it and taps its row: the detail dialog. */
    static WishDetailDialog openDetail(String token, String title) throws Exception {
        // The wish is stored before the tab opens, so the first load of the list already holds it.
        addWish(token, title);
        BaseActivity main = tab(token, BaseActivity.FRAGMENT_WISHBOX);
        final ExpandableListView list = myList(main).getRefreshableView();
        // Waits until the adapter exists and group 0 holds exactly one child, so the row tapped
        // below is this wish.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 1);
        row(list, 0, 0).performClick();
        idle();
        return (WishDetailDialog) ShadowDialog.getLatestDialog();
    }

    /** D1: open wishes of both partners in group 0, done ones in group 1; pulling reloads. */
    @Test
    public void browseWishes() throws Exception {
        // c[0] and c[1] are the two partners' tokens.
        String[] c = couple();
        addWish(c[0], "Picnic");
        String done = addWish(c[1], "Ski trip").getString("id");
        // Marking the second partner's wish done sends it to group 1, while the first partner's
        // open wish stays in group 0.
        call("PUT", "/api/v2/wish/" + done, "access_token", c[1], "done", "true");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_WISHBOX);
        final ExpandableListView list = myList(main).getRefreshableView();
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Picnic", title(row(list, 0, 0)));
        assertEquals("Ski trip", title(row(list, 1, 0)));

        // Added after the list loaded, so only the pull below can bring it in. Group 0 then goes
        // from 1 child to 2.
        addWish(c[1], "Concert");
        pull(myList(main));
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
    }

    /** D2: FAB, first sub-button, WishAddActivity: a title and a category send the wish. */
    @Test
    public void addWishByHand() throws Exception {
        String[] c = couple();
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_WISHBOX);
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_expand_1_button).performClick();
        final WishAddActivity add = (WishAddActivity) follow(main);
        ((TextView) add.findViewById(R.id.wish_add_edit_title)).setText("Han river picnic");
        ((TextView) add.findViewById(R.id.wish_add_edit_description)).setText("with kimbap");
        add.findViewById(R.id.wish_add_edit_category).performClick();
        idle();
        // The fifth entry of the category dialog. The server check below expects it to store type
        // "food".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        add.findViewById(R.id.wish_add_send).performClick();
        waitFor(add::isFinishing);
        JSONObject w = wishes(c[0]).getJSONObject(0);
        assertEquals("Han river picnic", w.getString("title"));
        assertEquals("with kimbap", w.getString("description"));
        assertEquals("food", w.getString("type"));
        assertTrue(ShadowToast.showedToast(add.getString(R.string.wish_added)));
        // The next activity is told which tab to show, through the "redirect" extra.
        assertEquals(BaseActivity.FRAGMENT_WISHBOX, shadowOf(add).getNextStartedActivity().getIntExtra("redirect", 0));
    }

    /** D2 rules: a blank title, then a missing category, are refused before anything is sent. */
    @Test
    public void addWishRefusesBlankTitleAndNoCategory() throws Exception {
        String[] c = couple();
        loginAs(c[0]);
        // Built directly after loginAs, without the main screen, since only the form's checks are
        // under test.
        WishAddActivity add = Robolectric.buildActivity(WishAddActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.wish_add_edit_title)).setText("   ");
        add.findViewById(R.id.wish_add_send).performClick();
        assertEquals(add.getString(R.string.error_input_title), ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.wish_add_edit_title)).setText("Zoo");
        add.findViewById(R.id.wish_add_send).performClick();
        assertEquals(add.getString(R.string.wish_add_category_select), ShadowToast.getTextOfLatestToast());
        // Running queued work first means a send slipped past the checks would have finished. The
        // activity must stay open and the server must hold no wish.
        idle();
        assertFalse(add.isFinishing());
        assertEquals(0, wishes(c[0]).length());
    }

    /** D3: FAB, second sub-button, WishSearchActivity: search, tap a result, add it from the detail dialog. */
    @Test
    public void discoverAndAddWish() throws Exception {
        String[] c = couple();
        // The second partner holds this searchable wish. Its thumbnail URL points at the
        // replacement server's /ext path.
        call("PUT", "/api/v2/wish", "access_token", c[1], "title", "Interstellar night", "description", "d", "view", "true",
                "local", "en", "thumbnail_url", System.getProperty("couplete.server") + "/ext/images.example/wish_jeju_s.jpg");
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_WISHBOX);
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_expand_2_button).performClick();
        final WishSearchActivity search = (WishSearchActivity) follow(main);
        final StaggeredGridView grid = (StaggeredGridView) search.findViewById(R.id.wishbox_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        final ListAdapter newest = grid.getAdapter();
        // The first item in Newest order is fixed by the server's data, not by anything this test
        // added.
        assertEquals("Matching couple rings", ((Wish) newest.getItem(0)).title);
        // All shown: the grid asks for the next page, which is empty; what is shown stays.
        settle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        search.findViewById(R.id.wishbox_button_sort).performClick();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter() != newest);
        assertEquals("See the Golden Gate Bridge", ((Wish) grid.getAdapter().getItem(0)).title);
        settle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Back to Newest with no next page: the newest list shows, and its rows open their own wish.
        search.findViewById(R.id.wishbox_button_sort).performClick();
        settle();
        // Returning to Newest must reuse the very adapter shown first, not reload it.
        assertSame(newest, grid.getAdapter());
        assertTrue(clickText(grid, "Matching couple rings"));
        idle();
        assertEquals("Matching couple rings",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_wish_detail_title)).getText().toString());
        ((TextView) search.findViewById(R.id.wishbox_search_edittext)).setText("Interstellar");
        search.findViewById(R.id.wishbox_button_search).performClick();
        waitFor(() -> grid.getAdapter() != newest && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The search hit must not include the wish the couple already holds.
            assertFalse("held once: left out", "Interstellar night".equals(((Wish) grid.getAdapter().getItem(i)).title));
        }
        assertTrue(clickText(grid, "Interstellar"));
        idle();
        WishDetailDialog dialog = (WishDetailDialog) ShadowDialog.getLatestDialog();
        // A wish opened from search is not in the couple's box, so the dialog hides its delete
        // button.
        assertEquals(View.GONE, dialog.findViewById(R.id.popup_wish_detail_btn_delete).getVisibility());
        dialog.findViewById(R.id.popup_wish_detail_button_succex).performClick();
        // Both the server holding the wish and the dialog closing arrive asynchronously, so each
        // is waited on.
        waitFor(() -> holds(c[0], "Interstellar"));
        waitFor(() -> !dialog.isShowing());
    }

    /** Taps the grid item with the title and adds it from the detail dialog. */
    static void addFrom(View grid, String title) {
        // Callers wait for the result, because the add is sent without waiting here.
        assertTrue(clickText(grid, title));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_wish_detail_button_succex).performClick();
    }

    /** D4: the event page fills with curations; a curation row opens WishCurationActivity, whose wish is added;
     *  an event's button counts down its goal of 2 as wishes are added. */
    @Test
    public void addWishFromCuration() throws Exception {
        String[] c = couple();
        BaseActivity main = tab(c[0], BaseActivity.FRAGMENT_WISHBOX);
        // Switches the wishbox to its event page, which has its own list.
        main.findViewById(R.id.wishbox_radio_event).performClick();
        final ExpandableListView events = ((PullToRefreshAnimatedExpandableListView) main.findViewById(R.id.wishbox_event_list))
                .getRefreshableView();
        waitFor(() -> events.getExpandableListAdapter() != null);
        // The event page has two groups with one curation row each: row 0 of group 0 opens the
        // ring event, and row 0 of group 1 opens the plain curation.
        assertEquals(1, events.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, events.getExpandableListAdapter().getChildrenCount(1));
        row(events, 0, 0).performClick();
        WishCurationActivity ring = (WishCurationActivity) follow(main);
        assertEquals("curation_event_ring", ring.getIntent().getStringExtra("id"));
        final TextView button = (TextView) ring.findViewById(R.id.wishbox_curation_event_button);
        final StaggeredGridView rings = (StaggeredGridView) ring.findViewById(R.id.wishbox_curation_grid);
        waitFor(() -> rings.getAdapter() != null);
        // The event's goal is 2. Each added wish lowers the count by one: "2 more", then "1 more",
        // then the completion text.
        assertEquals("2 more people needed", button.getText().toString());
        addFrom(rings, "커플링 맞추기");
        waitFor(() -> button.getText().toString().equals("1 more people needed"));
        addFrom(rings, "Matching couple rings");
        waitFor(() -> button.getText().toString().equals(ring.getString(R.string.wish_event_complete)));
        row(events, 1, 0).performClick();
        WishCurationActivity cur = (WishCurationActivity) follow(main);
        final StaggeredGridView grid = (StaggeredGridView) cur.findViewById(R.id.wishbox_curation_grid);
        waitFor(() -> grid.getAdapter() != null);
        // The plain curation shows three wishes. findViewById returns the first view with that id
        // in the grid, its header title.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("서울 데이트 코스", ((TextView) grid.findViewById(R.id.wishbox_curation_title)).getText().toString());
        addFrom(grid, "한강 치맥");
        waitFor(() -> holds(c[0], "한강 치맥"));
    }

    /** D5: detail dialog, edit, WishAddActivity in edit mode: the change is saved on the same wish. */
    @Test
    public void editWish() throws Exception {
        String[] c = couple();
        WishDetailDialog dialog = openDetail(c[0], "Museum");
        Activity main = lastMain;
        dialog.findViewById(R.id.popup_wish_detail_btn_edit).performClick();
        idle();
        final WishAddActivity edit = (WishAddActivity) follow(main);
        // Edit mode is marked by the boolean "Edit" extra, and the form comes prefilled with the
        // wish.
        assertTrue(edit.getIntent().getBooleanExtra("Edit", false));
        assertEquals("Museum", ((TextView) edit.findViewById(R.id.wish_add_edit_title)).getText().toString());
        ((TextView) edit.findViewById(R.id.wish_add_edit_description)).setText("modern art");
        edit.findViewById(R.id.wish_add_send).performClick();
        waitFor(edit::isFinishing);
        JSONArray w = wishes(c[0]);
        // Still exactly one wish on the server, so the edit changed the existing wish instead of
        // adding one.
        assertEquals(1, w.length());
        assertEquals("Museum", w.getJSONObject(0).getString("title"));
        assertEquals("modern art", w.getJSONObject(0).getString("description"));
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.wish_edited)));
    }

    /** D6: detail dialog, complete: the wish is done on the server and the completion dialog shows its title. */
    @Test
    public void completeWish() throws Exception {
        String[] c = couple();
        WishDetailDialog dialog = openDetail(c[0], "Bungee jump");
        dialog.findViewById(R.id.popup_wish_detail_button_succex).performClick();
        // The completion dialog opens only after the server answers, so the test waits on the
        // latest dialog's type.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WishCompleteDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Bungee jump", ((TextView) done.findViewById(R.id.popup_wishbox_succex_title)).getText().toString());
        assertTrue(wishes(c[0]).getJSONObject(0).getBoolean("done"));
        done.findViewById(R.id.popup_wishbox_succex_btn_confirm).performClick();
        assertFalse(done.isShowing());
    }

    /** D7: detail dialog, delete, confirm: the wish is gone from the server and from the list. */
    @Test
    public void deleteWish() throws Exception {
        String[] c = couple();
        WishDetailDialog dialog = openDetail(c[0], "Cooking class");
        Activity main = lastMain;
        dialog.findViewById(R.id.popup_wish_detail_btn_delete).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message begins with the title in angle brackets, e.g. "<Cooking class>".
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("<Cooking class>"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> wishes(c[0]).length() == 0);
        final ExpandableListView list = myList(main).getRefreshableView();
        // After the delete, the list must drop the row and show its empty view.
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wishbox_empty).getVisibility());
    }
}
