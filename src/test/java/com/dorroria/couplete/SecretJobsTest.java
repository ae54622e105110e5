/*
 * Robolectric tests drive the anonymous board screens against a live server. The server's data is
 * read back through call(). boardMember() creates a board profile directly on the server and
 * stores its token, id and nickname in the default shared preferences. It must run before a board
 * screen is built, so the screen finds a profile. refused() temporarily swaps the stored token for
 * "expired" to exercise each screen's refusal path. Tests make posts, comments and profiles
 * through the HTTP API, then tap the real views and poll with waitFor until the server or the
 * screen shows the expected state.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorroria.couplete.secret.ProfileActivity;
import com.dorroria.couplete.secret.SecretActivity;
import com.dorroria.couplete.secret.SecretComposeActivity;
import com.dorroria.couplete.secret.SecretDetailActivity;
import com.dorroria.couplete.secret.SecretItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1-J4: the anonymous board, offered in the More tab for the ko locale. */
@Config(qualifiers = "ko")
public class SecretJobsTest extends AppTestBase {

    /**
     * The board's token, id and nickname are kept in the default preferences; push registration is
     * checked in the separate "SOGMAUM" file instead.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the app as a couple member with a board profile made on the server; returns the board token. */
    private static String boardMember() throws Exception {
        // The first member of a fresh couple; openMain signs the app in as that member before the
        // board profile is made.
        String token = couple()[0];
        openMain(token);
        String id = ShopJobsTest.user(token).getString("id");
        // The board server accepts "couplete_" plus the couple user's id as an access token; the
        // nanoTime suffix keeps the nickname unique across runs, since taken nicknames are
        // refused.
        JSONObject su = call("PUT", "/secret/v1/user", "access_token", "couplete_" + id,
                "nickname", "anon" + System.nanoTime()).getJSONObject("result");
        // commit() writes synchronously, so the values are stored before any board activity is
        // built afterwards.
        prefs().edit().putString("secret_token", su.getString("token")).putString("secret_id", su.getString("_id"))
                .putString("secret_nickname", su.getString("nickname")).commit();
        return su.getString("token");
    }

    /** Does a step with an expired board token, waits for the refusal's toast, then restores the token. */
    private static void refused(Runnable step) throws Exception {
        String token = prefs().getString("secret_token", null);
        prefs().edit().putString("secret_token", "expired").commit();
        // The toast count is taken before the step, so only a toast shown by this step ends the
        // wait; any toast text satisfies it.
        final int toasts = ShadowToast.shownToastCount();
        step.run();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The saved token is put back so that later steps in the same test succeed again.
        prefs().edit().putString("secret_token", token).commit();
    }

    private static JSONObject post(String board, String id) throws Exception {
        // Passing hit "0" is meant to let tests read a post's counters repeatedly; the hits
        // assertion in readLikeAndCommentPost relies on it.
        return call("GET", "/secret/v1/board/" + id, "access_token", board, "hit", "0").getJSONObject("result");
    }

    /** J2: the More grid's board item opens the board, which first asks for an anonymous profile. */
    @Test
    public void boardFromMoreAsksForProfileFirst() throws Exception {
        BaseActivity main = openMain(couple()[0]);
        Activity board = ShopJobsTest.openFromMore(main, SecretActivity.class);
        assertEquals(SecretActivity.class, board.getClass());
        // No board profile is stored in this test, so the board's first started screen is the
        // profile form.
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "en")
    public void boardNotOfferedOutsideKo() throws Exception {
        GridView grid = ShopJobsTest.moreGrid(openMain(couple()[0]));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are compared by reference to the class object, so the board must be
            // absent from every position.
            assertFalse(grid.getAdapter().getItem(i) == SecretActivity.class);
        }
    }

    /** J2: with a profile, the board lists the posts and the pinned notice, and registers for its pushes. */
    @Test
    public void boardListsPostsAndNotice() throws Exception {
        String board = boardMember();
        String title = "hello " + System.nanoTime();
        call("POST", "/secret/v1/board", "access_token", board, "title", title, "body", "first post");
        // The profile and the post already exist on the server, so setup() loads them without
        // redirecting to the profile form (checked just below).
        final SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The list's adapter is set only once the asynchronous load completes, so it is polled
        // rather than read at once.
        waitFor(() -> list.getAdapter() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Row 0 is expected to be the post just made, which assumes the list is ordered newest
        // first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A post listed without its creation time shows the rest of its line.
        ((SecretItem) list.getAdapter().getItem(0)).dateTime = null;
        row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().contains(" | 조회 "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinned_layout).getVisibility());
        final SharedPreferences sogmaum = activity.getSharedPreferences("SOGMAUM", 0);
        // Push registration completes asynchronously and stores its id in the "SOGMAUM"
        // preferences.
        waitFor(() -> sogmaum.getString("registration_id_secret", null) != null);
    }

    /** J2: the last row of a full page (100 rows) loads the next page. */
    @Test
    public void boardLoadsNextPage() throws Exception {
        String board = boardMember();
        // 101 posts is one more than the page size of 100, so a second page exists on the server.
        for (int i = 0; i < 101; i++) {
            call("POST", "/secret/v1/board", "access_token", board, "title", "p" + i, "body", "b");
        }
        final SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(100, list.getAdapter().getCount());
        // Rendering row 99, the last of a full first page, is what triggers the next page's
        // request; the count then rises past 100.
        list.getAdapter().getView(99, null, list);
        waitFor(() -> list.getAdapter().getCount() > 100);
    }

    /** J1: the anonymous profile is made on the board's server and its token kept. */
    @Test
    public void createAnonymousProfile() throws Exception {
        openMain(couple()[0]);
        // The member is signed in but has no board profile, as on a first visit.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        String nick = "anon" + System.nanoTime();
        ((EditText) profile.findViewById(R.id.nickname)).setText(nick);
        ((RadioButton) profile.findViewById(R.id.gender_male)).setChecked(true);
        profile.findViewById(R.id.submit).performClick();
        // The token appears only after the server has accepted the profile, so the wait also
        // covers the network call.
        waitFor(() -> prefs().getString("secret_token", null) != null);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(SecretActivity.class.getName(), next.getComponent().getClassName());
        // The extra "refresh" is set to true on the board intent started after the profile is
        // saved.
        assertTrue(next.getBooleanExtra("refresh", false));
        JSONObject su = call("GET", "/secret/v1/user", "access_token", prefs().getString("secret_token", null)).getJSONObject("result");
        assertEquals(nick, su.getString("nickname"));
        assertEquals("male", su.getString("gender"));
    }

    /** J1: a blank nickname is refused; a taken one is told; the first-time form cannot be left with back. */
    @Test
    public void profileFormRules() throws Exception {
        // The partner's account takes the nickname first, so it already exists on the server when
        // the member tries it.
        String taken = ShopJobsTest.user(couple()[1]).getString("id");
        String nick = "taken" + System.nanoTime();
        call("PUT", "/secret/v1/user", "access_token", "couplete_" + taken, "nickname", nick);
        openMain(couple()[0]);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((RadioButton) profile.findViewById(R.id.gender_female)).setChecked(true);
        ((EditText) profile.findViewById(R.id.nickname)).setText("   ");
        profile.findViewById(R.id.submit).performClick();
        assertEquals("익명 프로필을 입력해 주세요.", ShadowToast.getTextOfLatestToast());

        ((EditText) profile.findViewById(R.id.nickname)).setText(nick.toUpperCase());
        profile.findViewById(R.id.submit).performClick();
        waitFor(() -> "이미 존재하는 닉네임 입니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs().getString("secret_token", null));
        // On the first-time form, back is ignored and the activity does not finish.
        profile.onBackPressed();
        assertFalse(profile.isFinishing());
    }

    /** J3: the board's FAB opens the composer; the post lands on the server. Empty fields are refused. */
    @Test
    public void writePost() throws Exception {
        final String board = boardMember();
        // The controller is kept so that the composer's intent can later be delivered to this same
        // instance.
        ActivityController<SecretActivity> list = Robolectric.buildActivity(SecretActivity.class).setup();
        SecretActivity activity = list.get();
        activity.findViewById(R.id.fab).performClick();
        final SecretComposeActivity compose = (SecretComposeActivity) follow(activity);
        // Both fields are empty here, so the refusal toast is immediate.
        compose.findViewById(R.id.fab).performClick();
        assertEquals("제목과 내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        final String title = "post " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.title)).setText(title);
        ((EditText) compose.findViewById(R.id.content)).setText("a secret");
        // A refused post (here an expired board token) keeps the screen and says so.
        refused(() -> compose.findViewById(R.id.fab).performClick());
        assertFalse(compose.isFinishing());
        compose.findViewById(R.id.fab).performClick();
        // A successful post finishes the composer; the server list's first entry must then be this
        // title.
        waitFor(() -> compose.isFinishing());
        JSONArray posts = call("GET", "/secret/v1/board", "access_token", board).getJSONArray("result");
        assertEquals(title, posts.getJSONObject(0).getString("title"));

        // The list is a single task: the composer's intent reaches it and reloads it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, SecretActivity.class), 0).launchMode);
        // newIntent hands the composer's started intent to the existing list instance, as a
        // single-task launch would, and the wait below proves it reloads.
        list.newIntent(shadowOf(compose).getNextStartedActivity());
        final ListView rows = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && title.equals(((SecretItem) rows.getAdapter().getItem(0)).title));
    }

    /** J4: a post opened from the list; like and comment reach the server. */
    @Test
    public void readLikeAndCommentPost() throws Exception {
        final String board = boardMember();
        final String id = call("POST", "/secret/v1/board", "access_token", board, "title", "t" + System.nanoTime(), "body", "the body")
                .getJSONObject("result").getString("_id");
        SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Clicking row 0 opens the detail screen for the only post.
        list.performItemClick(null, 0, 0);
        final SecretDetailActivity detail = (SecretDetailActivity) follow(activity);
        final TextView content = (TextView) detail.findViewById(R.id.content);
        waitFor(() -> "the body".equals(content.getText().toString()));
        // Opening the detail counted exactly one view on the server.
        assertEquals(1, post(board, id).getInt("hits"));
        // The post's owner is the viewing profile, so the delete button is shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete).getVisibility());

        detail.findViewById(R.id.btn_up).performClick();
        // Like and comment counts are polled on the server, since the screen sends them
        // asynchronously.
        waitFor(() -> post(board, id).getInt("like_count") == 1);

        detail.findViewById(R.id.fab).performClick();
        final EditText comment = (EditText) detail.findViewById(R.id.comment_edit);
        comment.setText("me too");
        // A refused comment stays in the box.
        refused(() -> detail.findViewById(R.id.fab).performClick());
        assertEquals("me too", comment.getText().toString());
        // Two presses are made here, and comment_count must end at exactly 1, so only one of them
        // sends the comment.
        detail.findViewById(R.id.fab).performClick();
        detail.findViewById(R.id.fab).performClick();
        waitFor(() -> post(board, id).getInt("comment_count") == 1);
        assertEquals("me too", post(board, id).getJSONArray("comments").getJSONObject(0).getString("body"));
    }

    /** J4: an own post with comments cannot be deleted; without comments it is, after confirming. */
    @Test
    public void deleteOwnPost() throws Exception {
        final String board = boardMember();
        // The same board member runs both cases, first with a comment and then without.
        for (boolean commented : new boolean[] {true, false}) {
            final String id = call("POST", "/secret/v1/board", "access_token", board, "title", "del", "body", "gone soon")
                    .getJSONObject("result").getString("_id");
            // The comment is added directly through the API, so the detail screen loads it with
            // the post.
            if (commented) call("PUT", "/secret/v1/board/" + id + "/comment", "access_token", board, "body", "hi");
            // The detail screen is built from a hand-made item holding only the id and an ownerId
            // equal to the stored secret_id, so it treats the post as the member's own.
            SecretItem si = new SecretItem();
            si.id = id;
            si.ownerId = prefs().getString("secret_id", null);
            final SecretDetailActivity detail = Robolectric.buildActivity(SecretDetailActivity.class,
                    new Intent().putExtra("item", si)).setup().get();
            final TextView content = (TextView) detail.findViewById(R.id.content);
            waitFor(() -> "gone soon".equals(content.getText().toString()));
            detail.findViewById(R.id.delete).performClick();
            if (commented) {
                // The refusal is a synchronous toast, and the post still exists on the server
                // afterwards.
                assertEquals("댓글이 달린 글을 삭제하실 수 없어요.", ShadowToast.getTextOfLatestToast());
                assertEquals(id, post(board, id).getString("_id"));
            } else {
                // A refused delete keeps the post open.
                refused(() -> ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick());
                assertFalse(detail.isFinishing());
                // The earlier dialog was used by the refused attempt, so delete is pressed again
                // to show a new confirmation.
                detail.findViewById(R.id.delete).performClick();
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> detail.isFinishing());
                // Once deleted, fetching the post by id returns an error object instead of a
                // result.
                assertTrue(call("GET", "/secret/v1/board/" + id, "access_token", board).has("error"));
            }
        }
    }
}
