/*
 * Robolectric tests that drive the home tab through its own screens against the server named by
 * the couplete.server property, and check both the views and the server's JSON. Each test makes a
 * couple with couple(), seeds stories through the REST API with call(), opens the main screen, and
 * acts by clicks, menu items and dialog buttons. follow() gets the screen an action started, and
 * waitFor or waitTimed block until the asynchronous answer shows up. Photos live under
 * /couplete/<key> on the same server, which s3Put, s3Status and s3Size reach directly.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.fragments.StoryFragment;
import com.dorroria.couplete.models.Notification;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.StateIconCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** B1–B14: the home tab's timeline, stories, photos, comments, cover, mood, poke, call, event box, notifications. */
public class StoryJobsTest extends AppTestBase {

    /** Like waitFor, but also lets the main looper's clock run on, for posts with a delay. */
    static void waitTimed(Callable<Boolean> cond) throws Exception {
        // Each poll first moves the main looper's clock 100 ms forward and runs whatever falls
        // due, so runnables posted with a delay can fire before cond is checked again.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.call();
        });
    }

    /** Stories the timeline list shows now (its adapter without header and footer). */
    static List<Story> shown(Activity main) {
        // The adapter can hold header and footer rows besides the stories; the instanceof check
        // keeps only Story items, so index 0 of the result is the first story and not a header.
        ListAdapter a = ((ListView) main.findViewById(R.id.story_listview)).getAdapter();
        List<Story> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof Story) out.add((Story) a.getItem(i));
        return out;
    }

    /**
     * Tests read the couple's stories with either partner's token and treat this array as what the
     * server holds.
     */
    static JSONArray moments(String token) throws Exception {
        return call("GET", "/api/v2/moment", "access_token", token).getJSONArray("couple");
    }

    /**
     * The server gets description title + " text", so "Picnic" is stored with "Picnic text".
     * photos is a comma-separated key list, and "" gives a story with no photos. The returned
     * object carries the new story's id and its photos with their ids.
     */
    static JSONObject addMoment(String token, String title, String date, String photos) throws Exception {
        return call("PUT", "/api/v2/moment", "access_token", token, "title", title, "description", title + " text",
                "date", date, "photos", photos);
    }

    /** B1: the timeline shows the couple's stories, newest first, from the server. */
    @Test
    public void timelineShowsStories() throws Exception {
        // c[0] and c[1] are the two partners' tokens. Posting one story from each puts both
        // authors in the same timeline.
        String[] c = couple();
        addMoment(c[1], "Picnic", "2025-05-01", "p1.jpg,p2.jpg,p3.jpg,p4.jpg,p5.jpg,p6.jpg,p7.jpg");
        addMoment(c[0], "Cinema", "2025-06-01", "q1.jpg,q2.jpg,q3.jpg,q4.jpg,q5.jpg,q6.jpg");
        // June's Cinema is newer than May's Picnic, so it must come first, even though it was
        // added second.
        final BaseActivity main = openMain(c[0]);
        waitFor(() -> shown(main).size() == 2);
        assertEquals("Cinema", shown(main).get(0).title);
        assertEquals("Picnic", shown(main).get(1).title);
        // The photo grid gives each month whole rows of six, and its header counts the month's photos.
        main.findViewById(R.id.story_button_sort).performClick();
        // After the sort toggle the list wraps the photo grid adapter in a HeaderViewListAdapter.
        // Unwrapping it counts only the grid rows.
        ListView list = (ListView) main.findViewById(R.id.story_listview);
        ListAdapter grid = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // June has 6 photos, which fill one row, and May has 7, which take two rows (6 + 1), so 1
        // + 2 = 3.
        assertEquals(3, grid.getCount());
        // Row 1 is May's first row, and its count label must read 7, the whole month, not the 6 in
        // that row.
        TextView may = (TextView) grid.getView(1, null, list).findViewById(R.id.story_item_photo_count);
        assertEquals("7", may.getText().toString());
        // the notice banner leads to the More tab
        main.findViewById(R.id.notice_layout).performClick();
        // The banner's click does its work through the main looper, so the looper is idled before
        // the pager's page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseActivity.FRAGMENT_SETTINGS, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /** A real image file the platform picker hands back. */
    static Uri image() throws Exception {
        // nanoTime in the name gives each call a fresh file, so one test can take several images
        // without overwriting any.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot" + System.nanoTime() + ".jpg");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A file: URI, so callers can get the real path back with getPath() and read or copy the
        // bytes.
        return Uri.fromFile(f);
    }

    /** Answers the platform picker that the picker screen opened with the given image. */
    static void pick(Activity from, Uri uri) {
        // The given screen must have started the picker screen, which in turn must have asked for
        // ACTION_GET_CONTENT for a result.
        Activity picker = follow(from);
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        // Sends the image back as the chosen content, then idles so the picker's result handling
        // runs before the caller goes on.
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int s3Status(String key) throws Exception {
        // A HEAD request on the stored object. Tests take 200 as present and 404 as gone. key is
        // appended as is, so URL-encoded keys from the server are decoded first.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("couplete.server") + "/couplete/" + key).openConnection();
        c.setRequestMethod("HEAD");
        return c.getResponseCode();
    }

    static boolean menu(Activity a, int id) {
        // Calls the activity's item handler directly with a fake item of this id, without
        // inflating a menu. The result is what the handler returns, and tests assert it is true.
        return a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** B2: the FAB opens the composer; a picked photo is uploaded to S3 and the story lands on the server. */
    @Test
    public void postStoryWithPhoto() throws Exception {
        String[] c = couple();
        BaseActivity main = openMain(c[0]);
        main.findViewById(R.id.fab).performClick();
        // follow must yield the composer itself; the assert checks the FAB led there.
        Activity compose = follow(main);
        assertEquals(StoryComposeActivity.class, compose.getClass());
        ((EditText) compose.findViewById(R.id.story_item_text)).setText("Sea walk");
        compose.findViewById(R.id.compose_button_photo).performClick();
        pick(compose, image());
        assertTrue(menu(compose, R.id.action_confirm));
        // The composer finishes only after the save is done, so its finishing is the signal that
        // the server now has the story.
        waitFor(() -> compose.isFinishing());
        // Reading with the partner's token shows the story is stored for the couple, not only for
        // its author.
        JSONArray m = moments(c[1]);
        assertEquals(1, m.length());
        assertEquals("Sea walk", m.getJSONObject(0).getString("description"));
        // image_url comes back URL-encoded, and it is decoded so that s3Status asks for the real
        // key.
        String key = URLDecoder.decode(m.getJSONObject(0).getJSONArray("photos").getJSONObject(0).getString("image_url"), "UTF-8");
        assertEquals(200, s3Status(key));
        // under the author's folder, where the photo screen's rotate stores it again
        assertTrue(key.startsWith(call("GET", "/api/v2/user", "access_token", c[0]).getJSONObject("user").getString("username") + "/"));
    }

    /** The row view the timeline list shows for story i (built by its own adapter). */
    static View row(Activity main, int i) {
        ListView lv = main.findViewById(R.id.story_listview);
        // Adapter positions count the header rows first, so story i sits at getHeaderViewsCount()
        // + i. A fresh view is built, with no convertView to recycle.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    /** Opens story i of the timeline by tapping its row. */
    static StoryActivity openStory(Activity main, int i) {
        // The row is not attached to the list, so only the click listener that the adapter set on
        // the row view can open the story.
        row(main, i).performClick();
        return (StoryActivity) follow(main);
    }

    static BaseActivity mainWith(String token, int stories) throws Exception {
        // openMain's screen is not ready at once. Waiting for both the exact story count and the
        // partner's nickname means stories and header data have both loaded before a test taps
        // anything.
        final BaseActivity main = openMain(token);
        // The header names the partner once the home info (user, partner, couple) has arrived.
        final TextView partner = (TextView) main.findViewById(R.id.profile_nickname_partner);
        waitFor(() -> shown(main).size() == stories && partner.getText().length() > 0);
        return main;
    }

    static void yes() {
        // Presses the positive button of the most recent alert dialog, then idles so the work its
        // click posts runs before the test checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** B5: tapping a timeline row opens the story with its text. */
    @Test
    public void openStoryShowsIt() throws Exception {
        String[] c = couple();
        // c[1] is the author, so the story screen must name that partner, Juliet, as author.
        addMoment(c[1], "Picnic", "2025-05-01", "p1.jpg");
        StoryActivity story = openStory(mainWith(c[0], 1), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The text view shows the title followed by the description, here "Picnic" and "Picnic
        // text".
        assertEquals("Picnic Picnic text", ((TextView) story.findViewById(R.id.story_item_text)).getText().toString());
        assertEquals("Juliet", ((TextView) story.findViewById(R.id.story_author_nickname)).getText().toString());
    }

    /** B3: the story's more-menu edit opens the composer on it; saving changes the story on the server. */
    @Test
    public void editStory() throws Exception {
        String[] c = couple();
        addMoment(c[1], "Picnic", "2025-05-01", "p1.jpg");
        StoryActivity story = openStory(mainWith(c[0], 1), 0);
        // The edit item, handled by the story screen, must start the composer, which follow then
        // returns.
        assertTrue(menu(story, R.id.action_edit));
        Activity compose = follow(story);
        EditText text = compose.findViewById(R.id.story_item_text);
        assertTrue(text.getText().toString().contains("Picnic text"));
        text.setText("Picnic by the lake");
        assertTrue(menu(compose, R.id.action_confirm));
        waitFor(() -> compose.isFinishing());
        JSONObject m = moments(c[1]).getJSONObject(0);
        assertEquals("Picnic by the lake", m.getString("description"));
        // Editing changes only the text; the story's one photo must still be p1.jpg.
        assertEquals("p1.jpg", m.getJSONArray("photos").getJSONObject(0).getString("image_url"));
    }

    /** B4: delete from the story's more-menu, confirmed: gone on the server and from the timeline. */
    @Test
    public void deleteStory() throws Exception {
        String[] c = couple();
        // Empty photo lists keep these stories free of photo loads.
        addMoment(c[1], "Picnic", "2025-05-01", "");
        addMoment(c[1], "Cinema", "2025-06-01", "");
        final BaseActivity main = mainWith(c[0], 2);
        // Row 0 is Cinema, the newer story, so after the delete only Picnic must remain on the
        // server and in the timeline.
        final StoryActivity story = openStory(main, 0);
        assertTrue(menu(story, R.id.action_remove));
        yes();
        waitFor(() -> story.isFinishing());
        assertEquals(1, moments(c[1]).length());
        assertEquals("Picnic", moments(c[1]).getJSONObject(0).getString("title"));
        waitFor(() -> shown(main).size() == 1);
    }

    /** B6: a comment typed under a story is posted, listed, and deleted by a long press. */
    @Test
    public void commentOnStory() throws Exception {
        String[] c = couple();
        String id = addMoment(c[1], "Picnic", "2025-05-01", "").getString("id");
        StoryActivity story = openStory(mainWith(c[0], 1), 0);
        // Sending with an empty field must be refused by a toast before any request goes out.
        story.findViewById(R.id.comment_button_submit).performClick();
        assertEquals(story.getString(R.string.comment_please_enter_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) story.findViewById(R.id.comment_edit)).setText("Lovely day");
        story.findViewById(R.id.comment_button_submit).performClick();
        final ListView list = (ListView) story.findViewById(R.id.comment_listview);
        // The list gets its adapter only once comments have loaded, so both checks are needed to
        // avoid a null adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        JSONArray cs = call("GET", "/api/v2/moment/" + id + "/comments", "access_token", c[1]).getJSONArray("comments");
        assertEquals("Lovely day", cs.getJSONObject(0).getString("body"));
        // Calls the long-press listener directly for position 0, the only comment. yes() then
        // confirms the delete dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        yes();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, call("GET", "/api/v2/moment/" + id + "/comments", "access_token", c[1]).getJSONArray("comments").length());
    }

    static void s3Put(String key, byte[] body) throws Exception {
        // Stores body as the object under key by a raw PUT, and fails the test unless the server
        // answers 200.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("couplete.server") + "/couplete/" + key).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        assertEquals(200, c.getResponseCode());
    }

    /** Opens the full-screen photos by tapping photo i in the story's grid. */
    static StoryPhotoViewActivity openPhoto(StoryActivity story, int i) {
        GridView grid = (GridView) story.findViewById(R.id.story_photo_grid);
        // Clicks grid position i with no view. The grid's item listener must start the photo
        // screen.
        grid.performItemClick(null, i, 0);
        return (StoryPhotoViewActivity) follow(story);
    }

    /** The size of the picture stored in S3 under key, e.g. "40x30". */
    static String s3Size(String key) throws Exception {
        // Decodes the stored object with ImageIO. The 40x30 image from image() reads "40x30", and
        // a quarter turn makes it "30x40".
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new URL(System.getProperty("couplete.server") + "/couplete/" + key));
        return img.getWidth() + "x" + img.getHeight();
    }

    /** B7: a photo tap in the story opens the full-screen pager on the story's photos; a finger's long press on the shown photo offers the photo menu, whose rotate stores the turned picture. */
    @Test
    public void viewPhotosFullScreen() throws Exception {
        String[] c = couple();
        String key = "juliet/p1.jpg";
        // Stores a real JPEG under the key the story names, so the photo can load and be rotated.
        // p2.jpg has no stored object.
        s3Put(key, Files.readAllBytes(new File(image().getPath()).toPath()));
        addMoment(c[1], "Picnic", "2025-05-01", key + ",p2.jpg");
        StoryPhotoViewActivity photos = openPhoto(openStory(mainWith(c[0], 1), 0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The label counts from 1 over the story's photos: first of two gives "1 / 2".
        assertEquals("1 / 2", ((TextView) photos.findViewById(R.id.story_view_description)).getText().toString());
        ViewPager pager = (ViewPager) photos.findViewById(R.id.story_view_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Waits until the image loader has the picture on disk under its resolved URL, so the
        // page's image can be set.
        waitFor(() -> com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiscCache()
                .get(com.dorroria.couplete.util.ImageUrlCache.getInstance().getImageUrl(key)).exists());
        // Finds page 0's view by its tag, the page position, and waits for its drawable before
        // pressing.
        final View shown = pager.findViewWithTag(0);
        waitFor(() -> ((android.widget.ImageView) shown).getDrawable() != null);
        long down = android.os.SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moves the clock past the long-press and tap timeouts plus 100 ms, so the pending
        // long-press callback fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        shown.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 4 of the photo menu must be rotate; clicking it by position would pick the wrong
        // action if the order changed.
        assertEquals(photos.getText(R.string.photo_rotate), menu.getListView().getAdapter().getItem(4).toString());
        menu.getListView().performItemClick(null, 4, 0);
        // The turned picture is stored again under the same key, so 40x30 becoming 30x40 shows the
        // rotation reached storage.
        waitFor(() -> s3Size(key).equals("30x40"));
    }

    /** B8: removing the shown photo deletes it on the server and in S3; the pager shows the rest. */
    @Test
    public void deleteOnePhoto() throws Exception {
        String[] c = couple();
        // Three bytes are enough to make the object exist, so its later 404 shows the app removed
        // it.
        s3Put("p1.jpg", new byte[] {1, 2, 3});
        addMoment(c[1], "Picnic", "2025-05-01", "p1.jpg,p2.jpg");
        final StoryPhotoViewActivity photos = openPhoto(openStory(mainWith(c[0], 1), 0), 0);
        photos.findViewById(R.id.button_remove).performClick();
        yes();
        // Paging on before the server answers still removes the photo that was deleted.
        ((ViewPager) photos.findViewById(R.id.story_view_pager)).setCurrentItem(1);
        final TextView label = (TextView) photos.findViewById(R.id.story_view_description);
        // waitTimed also runs delayed posts, which the pager's update after the delete may use. It
        // waits for "/ 1", and the assert then checks "1 / 1".
        waitTimed(() -> label.getText().toString().endsWith("/ 1"));
        assertEquals("1 / 1", label.getText().toString());
        JSONArray left = moments(c[1]).getJSONObject(0).getJSONArray("photos");
        assertEquals(1, left.length());
        assertEquals("p2.jpg", left.getJSONObject(0).getString("image_url"));
        String id = moments(c[1]).getJSONObject(0).getString("id");
        // The local story database must match the server: its first photo is now p2.jpg.
        assertEquals("p2.jpg", StoryDbAdapter.getInstance().getStory(id).photos.get(0).url);
        // The object is deleted after the server answer, so its 404 is awaited rather than checked
        // once.
        waitFor(() -> s3Status("p1.jpg") == 404);
    }

    /** B11: the header's poke button nudges the partner and says so. */
    @Test
    public void pokePartner() throws Exception {
        String[] c = couple();
        BaseActivity main = mainWith(c[0], 0);
        main.findViewById(R.id.button_poke).performClick();
        // The toast reads the partner's nickname followed by the poke-done string.
        final String done = "Juliet" + main.getText(R.string.home_poke_done);
        waitFor(() -> ShadowToast.showedToast(done));
    }

    /** B12: the call button dials the partner's number, or refuses when there is none. */
    @Test
    public void callPartner() throws Exception {
        String[] c = couple();
        BaseActivity main = mainWith(c[0], 0);
        main.findViewById(R.id.button_call).performClick();
        // Before the partner has a number, the tap must give the call-error toast and start
        // nothing.
        assertEquals(main.getString(R.string.call_error), ShadowToast.getTextOfLatestToast());
        // The partner sets a phone number on the server; a new main screen is opened so the header
        // reads it afresh.
        call("PUT", "/api/v2/user", "access_token", c[1], "phone_number", "010-1234-5678");
        main = mainWith(c[0], 0);
        main.findViewById(R.id.button_call).performClick();
        // The dial intent goes straight to ACTION_CALL with a tel: URI of the number as stored.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:010-1234-5678", dial.getDataString());
    }

    /** B14: the toolbar's notification item lists what the partner did; a story row opens that story. */
    @Test
    public void notificationListOpensStory() throws Exception {
        String[] c = couple();
        addMoment(c[1], "Picnic", "2025-05-01", "");
        BaseActivity main = mainWith(c[0], 1);
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_noti)));
        // The notification item shows a dialog; its pull-to-refresh list gets an adapter only once
        // notifications have loaded.
        final Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> ((PullToRefreshListView) d.findViewById(R.id.popup_notification_list))
                .getRefreshableView().getAdapter() != null);
        ListView list = ((PullToRefreshListView) d.findViewById(R.id.popup_notification_list)).getRefreshableView();
        int row = -1;
        // Keeps the last row of type story-added, since the loop overwrites row on each match. row
        // > 0 requires that match to lie past position 0.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object n = list.getAdapter().getItem(i);
            if (n instanceof Notification
                    && ((Notification) n).getType() == Notification.TYPE_STORY_ADD) row = i;
        }
        assertTrue(row > 0);
        list.performItemClick(null, row, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        // The started intent carries the story as a parcelable under "Moment", so its title names
        // the story opened.
        assertEquals("Picnic", ((Story) open.getParcelableExtra("Moment")).title);
    }

    static String coverUrl(String token) throws Exception {
        // A PUT with only the token is used here to read the couple back. A JSON null cover_url
        // gives null; any other value is URL-decoded.
        JSONObject couple = call("PUT", "/api/v2/couple", "access_token", token).getJSONObject("couple");
        return couple.isNull("cover_url") ? null : URLDecoder.decode(couple.getString("cover_url"), "UTF-8");
    }

    /** B9: the header's change-cover button: pick, crop, upload to S3; the couple's cover_url names it. */
    @Test
    public void changeCover() throws Exception {
        String[] c = couple();
        BaseActivity main = mainWith(c[0], 0);
        // Gives ACTION_CHOOSER a resolving activity in the shadow package manager, so a lookup for
        // a chooser finds one instead of none.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        chooser.activityInfo.applicationInfo = new ApplicationInfo();
        chooser.activityInfo.applicationInfo.packageName = "android";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        main.findViewById(R.id.button_change_cover).performClick();
        final Activity cover = follow(main);
        assertEquals(ChangeCoverActivity.class, cover.getClass());
        // The cover screen asks first for a picked image, answered with a real JPEG, then for a
        // crop.
        Intent pick = shadowOf(cover).getNextStartedActivityForResult().intent;
        shadowOf(cover).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image()));
        Intent crop = shadowOf(cover).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop names the file it should write through EXTRA_OUTPUT; a real JPEG is copied
        // there before the crop result is sent back.
        Files.copy(new File(image().getPath()).toPath(), new File(out.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(cover).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        waitFor(() -> cover.isFinishing());
        String key = coverUrl(c[1]);
        // The stored key must sit in the author's folder, as username/cover_<...>.jpg, and must
        // exist in storage.
        assertTrue(key, key.startsWith(call("GET", "/api/v2/user", "access_token", c[0]).getJSONObject("user").getString("username") + "/cover_") && key.endsWith(".jpg"));
        assertEquals(200, s3Status(key));
        // The app's cached couple must carry the same key, not only the server.
        assertEquals(key, AppCache.getInstance().getCouple().cover_url);
    }

    /** B9: with a cover set, the list's delete sends the EXPIRED sentinel and clears the cached cover. */
    @Test
    public void deleteCover() throws Exception {
        String[] c = couple();
        // Sets a cover first, so the cover screen has one to delete.
        call("PUT", "/api/v2/couple", "access_token", c[1], "cover_url", "cover_1.jpg");
        BaseActivity main = mainWith(c[0], 0);
        // Stores a chatting_background path before the delete; the test then expects AppCache's
        // cover image path to be null.
        main.getSharedPreferences("SOGMAUM", 0).edit().putString("chatting_background", "/sdcard/Couplete/cover").commit();
        main.findViewById(R.id.button_change_cover).performClick();
        final Activity cover = follow(main);
        // Item 1 of the cover screen's list dialog is delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> cover.isFinishing());
        // Deleting does not null the field on the server; it stores the string "EXPIRED".
        assertEquals("EXPIRED", coverUrl(c[1]));
        assertEquals(null, AppCache.getInstance().getCoverImagePath());
        assertEquals(null, AppCache.getInstance().getCouple().cover_url);
    }

    /** B10: the header's mood icon opens the feeling list; a pick sets my state icon on the server. */
    @Test
    public void setMood() throws Exception {
        String[] c = couple();
        BaseActivity main = mainWith(c[0], 0);
        main.findViewById(R.id.profile_state_icon).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PopupDialog);
        // Needs at least two feelings, because position 1 is picked.
        ListView list = (ListView) d.findViewById(R.id.dialog_feeling_list);
        assertTrue(list.getAdapter().getCount() > 1);
        // The id is read from StateIconCache at the same position 1, so the list is expected to
        // follow that cache's order.
        final String id = StateIconCache.getInstance().stateIconList.get(1).id;
        list.performItemClick(null, 1, 0);
        // The cached user updates only once the server has accepted the pick, so waiting on it
        // comes before reading the server.
        waitFor(() -> id.equals(AppCache.getInstance().getUser().state_icon));
        assertEquals(id, call("GET", "/api/v2/user", "access_token", c[0]).getJSONObject("user").getString("state_icon"));
    }

    /** B13: in Korean with ads on, the header's event box shows the server's event; a tap opens it. */
    @Test
    public void eventBox() throws Exception {
        Locale before = Locale.getDefault();
        // The event box is expected only in Korean, so the locale is switched and restored in
        // finally, keeping other tests in this JVM on the old default.
        Locale.setDefault(Locale.KOREAN);
        try {
            String[] c = couple();
            // The expected event is read from the server's popup answer, so the test holds
            // whatever event it returns.
            JSONObject ev = call("GET", "/api/v2/popup", "access_token", c[0]).getJSONObject("result").getJSONObject("button_popup");
            BaseActivity main = mainWith(c[0], 0);
            final TextView text = (TextView) main.findViewById(R.id.cover_event_text);
            waitFor(() -> ev.getString("description").equals(text.getText().toString()));
            assertEquals(View.VISIBLE, main.findViewById(R.id.cover_event_layout).getVisibility());
            text.performClick();
            // The tap must start EventActivity with the event's detail_url as "url".
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(ev.getString("detail_url"), open.getStringExtra("url"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** B1: the first load takes 40 stories; reaching the bottom loads the rest; a pull from the top reloads. */
    @Test
    public void timelinePaging() throws Exception {
        String[] c = couple();
        // Days run (i % 28) + 1, so every date stays within 01 to 28: i = 27 gives 28 and i = 28
        // gives 01 again. All 45 are valid January dates.
        for (int i = 1; i <= 45; i++) addMoment(c[1], "S" + i, String.format("2025-01-%02d", (i % 28) + 1), "");
        // The first load must stop at 40 of the 45 stories.
        final BaseActivity main = mainWith(c[0], 40);
        StoryFragment f = StoryFragment.getInstance();
        // Calls the refresh listener for a pull from the bottom directly; it must load the other
        // 5.
        f.mSwipyRefreshLayout.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> shown(main).size() == 45);
        addMoment(c[1], "Newest", "2026-01-01", "");
        // A pull from the top reloads from the start, so the story dated 2026 comes first.
        f.mSwipyRefreshLayout.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> !shown(main).isEmpty() && "Newest".equals(shown(main).get(0).title));
    }

    /** B2: an empty text is refused; leaving with text keeps a draft, which the next compose offers back. */
    @Test
    public void composeRefusesEmptyAndKeepsDraft() throws Exception {
        String[] c = couple();
        BaseActivity main = mainWith(c[0], 0);
        main.findViewById(R.id.fab).performClick();
        Activity compose = follow(main);
        // With an empty text, confirm is handled but refused by a toast, and nothing is posted.
        assertTrue(menu(compose, R.id.action_confirm));
        assertEquals(compose.getString(R.string.error_input_text), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.story_item_text)).setText("  Half a thought ");
        // Backing out with text finishes the composer without posting: the server still has no
        // story.
        compose.onBackPressed();
        assertTrue(compose.isFinishing());
        assertEquals(0, moments(c[0]).length());
        main.findViewById(R.id.fab).performClick();
        Activity again = follow(main);
        // The next compose offers the draft back in a dialog, and yes() accepts it.
        yes();
        // The draft comes back trimmed: "  Half a thought " returns as "Half a thought".
        assertEquals("Half a thought", ((EditText) again.findViewById(R.id.story_item_text)).getText().toString());
    }

    /** B6: a comment in the full-screen photo's panel goes to that photo; its count shows it. */
    @Test
    public void commentOnPhoto() throws Exception {
        String[] c = couple();
        // The id of the story's first photo, the one openPhoto(…, 0) shows, is taken from the
        // creation answer.
        String pid = addMoment(c[1], "Picnic", "2025-05-01", "p1.jpg,p2.jpg").getJSONArray("photos").getJSONObject(0).getString("id");
        StoryPhotoViewActivity photos = openPhoto(openStory(mainWith(c[0], 1), 0), 0);
        ((EditText) photos.findViewById(R.id.comment_edit)).setText("Nice hat");
        photos.findViewById(R.id.comment_button_submit).performClick();
        final TextView count = (TextView) photos.findViewById(R.id.story_view_comment_count);
        // The count label turning to 1 shows the comment was posted and counted for the shown
        // photo.
        waitFor(() -> "1".equals(count.getText().toString()));
        // The comment is read from that photo's comments, not the story's, which shows where it
        // was filed.
        JSONArray cs = call("GET", "/api/v2/photo/" + pid + "/comments", "access_token", c[1]).getJSONArray("comments");
        assertEquals("Nice hat", cs.getJSONObject(0).getString("body"));
    }
}
