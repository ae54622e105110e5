/*
 * Robolectric tests drive the chat the way a user would: from the main screen's chat button
 * through ChattingActivity, its settings screens, the photo grid and viewer, the MQTT service and
 * a push broadcast. Each result is checked both on screen and on the server, which is reached
 * through call(). Every test creates a fresh couple with couple(). One member sends with say() or
 * through the UI, and the test polls with waitFor until the server or the local
 * StateMessageDbAdapter shows the effect. The static helpers read the chat list's adapter, query
 * the server's chat, write real image files with ImageIO, and tap preference rows and list dialogs
 * as a finger would. The tests that flip BaseApplication.isConnected or isLocked restore them in
 * finally blocks.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.StateIconCache;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs C1-C11: the chat, through ChattingActivity, its settings screens, MQTT and the GCM receiver. */
public class ChatJobsTest extends AppTestBase {

    // ---- fixtures ----

    /** Opens the main screen as the given member and the chat from its chat button. */
    static ChattingActivity openChat(String token) throws Exception {
        BaseActivity main = openMain(token);
        // follow(main) yields the activity the click started, so the assertion fails if the chat
        // button led anywhere other than the chat.
        main.findViewById(R.id.fab_chat).performClick();
        Activity chat = follow(main);
        assertTrue(chat instanceof ChattingActivity);
        return (ChattingActivity) chat;
    }

    /** As openChat, keeping the chat's lifecycle in the test's hands. */
    static ActivityController<ChattingActivity> chatController(String token) throws Exception {
        BaseActivity main = openMain(token);
        main.findViewById(R.id.fab_chat).performClick();
        // Builds the intent the click started into a controller and runs it through setup, so the
        // test can later pause, stop, restart and resume the chat itself, as the C8 and C10 tests
        // do while a settings screen is on top.
        return Robolectric.buildActivity(ChattingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static void putObject(String key) throws Exception {
        // Uploads a blank 40x30 JPEG to the storage server named by the couplete.server system
        // property, under /couplete/<key>, so that chat messages can refer to a photo key that
        // exists; any status but 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("couplete.server") + "/couplete/" + key).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", c.getOutputStream());
        assertEquals(200, c.getResponseCode());
    }

    static String read(File f) throws Exception {
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            // Each line is appended with a newline, so the export's text can be searched with
            // contains, whatever line endings the file used.
            for (String l; (l = r.readLine()) != null; ) b.append(l).append('\n');
        }
        return b.toString();
    }

    static ListView list(Activity chat) {
        // The pull-to-refresh widget wraps the real ListView, and that inner list's adapter is
        // what the helpers below inspect.
        return ((PullToRefreshListView) chat.findViewById(R.id.chatting_listview)).getRefreshableView();
    }

    /** The messages the chat list shows, with their list positions. */
    static List<StateMessage> shown(Activity chat) {
        List<StateMessage> out = new ArrayList<>();
        Adapter a = list(chat).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Adapter items of other types are skipped, so the result holds only messages, in list
            // order.
            if (a.getItem(i) instanceof StateMessage) out.add((StateMessage) a.getItem(i));
        }
        return out;
    }

    static StateMessage shownWith(Activity chat, String text) {
        // Matches on a fragment of the text and skips messages whose text is null; the first match
        // in list order wins.
        for (StateMessage m : shown(chat)) if (m.msg != null && m.msg.contains(text)) return m;
        return null;
    }

    static int positionOf(Activity chat, StateMessage m) {
        Adapter a = list(chat).getAdapter();
        // Compares by identity, so the argument must be the very object the adapter holds; a copy
        // loaded from the database would give -1.
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) == m) return i;
        return -1;
    }

    /** The chat as the server holds it, newest first. */
    static JSONArray serverChat(String token) throws Exception {
        // Asks for up to 50 messages from the start; the tests send only a few, so the result
        // covers the whole chat.
        return call("GET", "/api/v2/state-message/0/more", "access_token", token, "limit", "50").getJSONArray("couple");
    }

    static JSONObject serverMessage(String token, String startsWith) throws Exception {
        JSONArray a = serverChat(token);
        // optString gives an empty string for an entry without a message, so such entries never
        // match instead of throwing.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("message").startsWith(startsWith)) return a.getJSONObject(i);
        return null;
    }

    static void say(String token, String text) throws Exception {
        // Sends plain text as that member straight through the server API, without the app, so in
        // the other member's chat it arrives as the partner's message.
        call("PUT", "/api/v2/state-message", "access_token", token, "message", text);
    }

    static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Only the response code is read; a 200 for a storage URL shows the object exists.
        return c.getResponseCode();
    }

    /** A real PNG file, as a camera or gallery app would hand over. */
    static File picture(String name) throws Exception {
        // The file goes in the app's files directory and is overwritten when the same name is used
        // again.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Sets a single pixel at (3,4) on the otherwise black 64x48 image before writing it as
        // PNG.
        img.setRGB(3, 4, 0xff0000);
        ImageIO.write(img, "png", f);
        return f;
    }

    static void menu(Activity activity, int id) {
        // A PopupMenu's Menu serves as an empty menu for the activity's onCreateOptionsMenu to
        // fill; the item found by id is then passed to onOptionsItemSelected as a toolbar tap
        // would be. If the activity adds no item with that id, findItem returns null.
        Menu m = new android.widget.PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(m);
        activity.onOptionsItemSelected(m.findItem(id));
    }

    static void idleFor(int ms) {
        // Advances the main looper's clock by the given milliseconds and runs the posts that come
        // due, such as the chat's delayed read mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static PreferenceFragment prefs(Activity settings) {
        // Settings screens host their PreferenceFragment in android.R.id.content, which is where
        // it is looked up.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference row of a settings screen, as the user does. */
    static void tap(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        // Finds the row whose adapter item is that very Preference object and clicks it through
        // the ListView, so the preference's own click handling runs: it opens its dialog or starts
        // its screen. A key not shown on the screen ends in an AssertionError.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == p) {
                lv.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Picks an entry of the list preference's dialog now shown. */
    static void choose(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Clicks the entry's row view at that position, with the index passed as the item id as
        // well.
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        // The preference then dismisses its dialog by a post to the dialog's decor view, which
        // Robolectric does not run for a dialog window: dismiss it as that post would.
        if (dialog.isShowing()) dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- C1 open the chat and read its history ----

    @Test
    public void c1_chatButtonShowsHistoryAndMarksItRead() throws Exception {
        String[] c = couple();
        say(c[1], "Hello from Juliet");
        final ChattingActivity chat = openChat(c[0]);
        // The chat loads its history asynchronously, so the test polls until the partner's message
        // appears.
        waitFor(() -> shownWith(chat, "Hello from Juliet") != null);
        StateMessage m = shownWith(chat, "Hello from Juliet");
        // A message sent by the other member is marked PARTNER.
        assertEquals(StateMessage.PARTNER, m.who);
        // the row shows the text in the partner's bubble
        View row = list(chat).getAdapter().getView(positionOf(chat, m), null, list(chat));
        assertEquals("Hello from Juliet", ((TextView) row.findViewById(R.id.chatting_item_text)).getText().toString());
        // kept locally for the next visit
        assertNotNull(StateMessageDbAdapter.getInstance().getMessage(m.id));
        // the read mark goes out a second after the chat comes to the front
        assertFalse(serverMessage(c[1], "Hello").getBoolean("read"));
        // 1100 ms passes the one-second delay by 100 ms; the server update that follows still runs
        // off the main thread, hence the waitFor.
        idleFor(1100);
        waitFor(() -> serverMessage(c[1], "Hello").getBoolean("read"));
    }

    /** With a lock password the chat asks for it, unless the app was unlocked within 10 s. */
    @Test
    public void c1_lockPasswordGuardsTheChat() throws Exception {
        String[] c = couple();
        BaseActivity main = openMain(c[0]);
        // The lock password is stored under setting_lock_password in the app's shared preference
        // file.
        main.getSharedPreferences("SOGMAUM", 0).edit().putString("setting_lock_password", "1234").commit();
        try {
            // An unlock 11 s ago is past the 10 s grace period, so tapping the chat button must
            // end at PasswordLockActivity.
            AppCache.getInstance().setLastUnlockTime(org.joda.time.DateTime.now().minusSeconds(11));
            main.findViewById(R.id.fab_chat).performClick();
            // The lock screen is the next activity started by the activity that follow(main)
            // returns, so that activity's next started intent is checked.
            Intent lock = shadowOf(follow(main)).getNextStartedActivity();
            assertEquals(PasswordLockActivity.class.getName(), lock.getComponent().getClassName());
            // Resets the static lock flag and records an unlock just now, so the second tap falls
            // within the 10 s and the opened activity starts nothing further.
            BaseApplication.isLocked = false;
            AppCache.getInstance().setLastUnlockTime(org.joda.time.DateTime.now());
            main.findViewById(R.id.fab_chat).performClick();
            assertNull(shadowOf(follow(main)).getNextStartedActivity());
        } finally {
            // Runs even when an assertion fails, so the static flag does not carry over into later
            // tests in the same process.
            BaseApplication.isLocked = false;
        }
    }

    // ---- C2 send a message ----

    @Test
    public void c2_submitSendsTypedText() throws Exception {
        String[] c = couple();
        final ChattingActivity chat = openChat(c[0]);
        EditText edit = (EditText) chat.findViewById(R.id.chatting_edit);
        // The surrounding spaces check trimming: both the shown message and the server's copy must
        // read exactly "Hi Juliet".
        edit.setText("  Hi Juliet  ");
        chat.findViewById(R.id.chatting_button_submit).performClick();
        // The field is emptied at once, before the server answers.
        assertEquals("", edit.getText().toString());
        waitFor(() -> serverMessage(c[1], "Hi Juliet") != null);
        final StateMessage m = shownWith(chat, "Hi Juliet");
        assertEquals("Hi Juliet", m.msg);
        // isSending turns false once the send completes; only after that is the message looked up
        // in the local database.
        waitFor(() -> !m.isSending);
        assertNotNull(StateMessageDbAdapter.getInstance().getMessage(m.id));
    }

    /** Blank input and sending offline send nothing; Enter sends only with the enter-to-send setting. */
    @Test
    public void c2_blankOfflineAndEnterKey() throws Exception {
        String[] c = couple();
        ChattingActivity chat = openChat(c[0]);
        EditText edit = (EditText) chat.findViewById(R.id.chatting_edit);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // A blank text sends nothing; the final server count of one also proves it.
        edit.setText("   ");
        chat.findViewById(R.id.chatting_button_submit).performClick();
        // While offline, the app shows the network error toast and adds no message to the list.
        BaseApplication.isConnected = false;
        try {
            edit.setText("offline");
            chat.findViewById(R.id.chatting_button_submit).performClick();
            assertEquals(chat.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
            assertNull(shownWith(chat, "offline"));
        } finally {
            BaseApplication.isConnected = true;
        }
        edit.setText("not sent by enter");
        // Without the enter-to-send setting, Enter does not send; the single server message at the
        // end proves this text stayed local.
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, enter);
        // with the setting on (as the settings screen writes it), Enter sends
        chat.getSharedPreferences("SOGMAUM", 0).edit().putBoolean("settings_chat_enter_to_send", true).commit();
        // applySettings rereads the preferences, so the changed setting takes effect without
        // reopening the chat.
        chat.applySettings();
        edit.setText("sent by enter");
        // onKeyDown returns true, as the key is consumed by sending.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_ENTER, enter));
        waitFor(() -> serverMessage(c[1], "sent by enter") != null);
        // Exactly one message: the blank text, the offline text and the first Enter text never
        // reached the server.
        assertEquals(1, serverChat(c[1]).length());
    }
    // ---- C3 stickers and feeling icons ----

    @Test
    public void c3_feelingIconAndStickerAreSent() throws Exception {
        String[] c = couple();
        final ChattingActivity chat = openChat(c[0]);
        // The feeling icon list comes from the server, so the grid is used only after the cache
        // holds entries.
        waitFor(() -> !StateIconCache.getInstance().chatStateIconList.isEmpty());
        chat.findViewById(R.id.chatting_button_emoji).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_emoji_layout).getVisibility());
        final GridView grid = (GridView) chat.findViewById(R.id.chatting_emoji_grid);
        ((EditText) chat.findViewById(R.id.chatting_edit)).setText("Sleep well");
        // Tapping the first feeling icon shows a dialog with that icon; tapping its image sends
        // the typed text together with the icon.
        grid.performItemClick(null, 0, 0);
        Dialog icon = ShadowDialog.getLatestDialog();
        icon.findViewById(R.id.sticker_image).performClick();
        // The sent text is the typed text followed by " $description$", and the icon's id goes in
        // icon_id, as the next two assertions check.
        waitFor(() -> serverMessage(c[1], "Sleep well $") != null);
        JSONObject sent = serverMessage(c[1], "Sleep well $");
                assertEquals(StateIconCache.getInstance().chatStateIconList.get(0).id, sent.getString("icon_id"));
        assertTrue(sent.getString("message").contains(" $" + StateIconCache.getInstance().chatStateIconList.get(0).description + "$"));

        // the built-in sticker tab: pick a sticker, then tap its preview to send it
        RadioGroup tabs = (RadioGroup) chat.findViewById(R.id.chatting_emoji_select_radio);
        // Switching to the second tab replaces the grid's adapter, so the test waits for a sticker
        // adapter of the built-in type before picking.
        tabs.check(tabs.getChildAt(1).getId());
        waitFor(() -> grid.getAdapter() instanceof ChattingStickerAdapter && ((ChattingStickerAdapter) grid.getAdapter()).getType() == ChattingStickerAdapter.TYPE_MAKA_SHIRU);
        // Picking a sticker first shows a preview; the test waits until the preview's tag is set
        // and only then taps it to send.
        grid.performItemClick(null, 2, 0);
        final View preview = chat.findViewById(R.id.chatting_sticker_preview_image);
        waitFor(() -> preview.getTag() != null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_sticker_preview_layout).getVisibility());
        preview.performClick();
        // The sticker message is found by its '&' marker; the server's copy refers to an emoticon,
        // and the shown one is typed TYPE_BIG_STICKER.
        waitFor(() -> serverMessage(c[1], "&") != null);
        assertTrue(serverMessage(c[1], "&").getString("message").contains("emoticon"));
        StateMessage shown = shownWith(chat, "&");
        waitFor(() -> !shown.isSending);
        assertEquals(StateMessage.TYPE_BIG_STICKER, shown.type);
    }

    // ---- C4 photos ----

    @Test
    public void c4_pickedPhotoIsUploadedAndSent() throws Exception {
        String[] c = couple();
        final ChattingActivity chat = openChat(c[0]);
        File png = picture("beach");
        // The picture button leads to an intermediate activity, which asks another app for content
        // with ACTION_GET_CONTENT; the test answers that request with the PNG's file Uri.
        chat.findViewById(R.id.chatting_button_picture).performClick();
        Activity picker = follow(chat);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> serverMessage(c[1], "&chat/") != null);
        // A photo message's text has the form "&<key>&", so splitting on '&' gives the key at
        // index 1. The key ends in .jpg even though a PNG was picked.
        String key = serverMessage(c[1], "&chat/").getString("message").split("&")[1];
        assertTrue(key.endsWith(".jpg"));
        // A 200 from the storage server shows the uploaded object exists.
        assertEquals(200, status(System.getProperty("couplete.server") + "/couplete/" + key));
        waitFor(() -> shownWith(chat, "&chat/") != null && !shownWith(chat, "&chat/").isSending);
        StateMessage shown = shownWith(chat, "&chat/");
        // The shown message is a photo, and its extra field holds the same storage key.
        assertEquals(StateMessage.TYPE_PHOTO, shown.type);
        assertEquals(key, shown.extra);
    }

    // ---- C5 share into the chat ----

    @Test
    public void c5_sharedTextAndImagesAreSent() throws Exception {
        String[] c = couple();
        openMain(c[0]);
        // Shared into a cold app whose stored S3 keys are two days old: they serve until newer ones arrive.
        ServerRequestHelper.accessToken = null;
        BaseApplication.awsS3client = null;
        BaseApplication.awsCredentials = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("SOGMAUM", 0).edit()
                .putLong(AppConstants.PREFERENCE_AWS_KEY_TIMESTAMP, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        // One text share and one share of two images through EXTRA_STREAM; each is first resolved
        // against the app's manifest to prove that ChattingActivity receives it, then launched
        // directly.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(picture("one")));
        uris.add(Uri.fromFile(picture("two")));
        Intent images = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        for (Intent share : new Intent[] {images, text}) {
            share.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(ChattingActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(share, 0).get(0).activityInfo.name);
            Robolectric.buildActivity(ChattingActivity.class, share).setup();
        }
        waitFor(() -> serverMessage(c[1], "look at this") != null);
        waitFor(() -> {
            int photos = 0;
            JSONArray a = serverChat(c[1]);
            for (int i = 0; i < a.length(); i++) {
                String m = a.getJSONObject(i).getString("message");
                if (m.startsWith("&chat/") && StoryJobsTest.s3Status(m.split("&")[1]) == 200) photos++; // "&<key>&"
            }
            // The wait ends only when exactly two photo messages are on the server and s3Status
            // answers 200 for the key of each.
            return photos == 2;
        });
    }

    // ---- C6 copy, delete one message ----

    @Test
    public void c6_longPressCopiesAndDeletes() throws Exception {
        String[] c = couple();
        say(c[1], "Copy me");
        say(c[1], "Delete me");
        final ChattingActivity chat = openChat(c[0]);
        waitFor(() -> shownWith(chat, "Delete me") != null);
        ListView lv = list(chat);
        // The long press opens a list dialog; item 0 copies the text to the clipboard and shows a
        // toast.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, positionOf(chat, shownWith(chat, "Copy me")), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.clipboard), ShadowToast.getTextOfLatestToast());

        StateMessage del = shownWith(chat, "Delete me");
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, positionOf(chat, del), 0);
        // Item 1 asks for confirmation, and the positive button confirms the deletion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the chosen message leaves the list; locally its row stays but is flagged isRemoved.
        assertNull(shownWith(chat, "Delete me"));
        assertNotNull(shownWith(chat, "Copy me"));
        assertTrue(StateMessageDbAdapter.getInstance().getMessage(del.id).isRemoved);
        assertEquals(chat.getString(R.string.remove_message_done), ShadowToast.getTextOfLatestToast());
    }
    // ---- C7 chat photos ----

    @Test
    public void c7_galleryOpensViewerThatSavesPhoto() throws Exception {
        String[] empty = couple();
        // A couple with no photo messages: the gallery menu item only shows a toast and starts
        // nothing.
        ChattingActivity none = openChat(empty[0]);
        menu(none, R.id.action_gallery);
        assertEquals(none.getString(R.string.no_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        freshProcess();
        String[] c = couple();
        // Both photo objects exist in storage before the partner sends the messages that refer to
        // them in the '&key&' form.
        putObject("chat/p1.jpg");
        putObject("chat/p2.jpg");
        say(c[1], "&chat/p1.jpg&");
        say(c[1], "&chat/p2.jpg&");
        final ChattingActivity chat = openChat(c[0]);
        // The gallery reads photo messages from the local database, so the test waits until both
        // are stored.
        waitFor(() -> StateMessageDbAdapter.getInstance().getPhotoMessages().size() == 2);
        menu(chat, R.id.action_gallery);
        Activity grid = follow(chat);
        assertTrue(grid instanceof ChattingPhotoGridviewActivity);
        GridView cells = (GridView) grid.findViewById(R.id.gridView);
        assertEquals(2, cells.getAdapter().getCount());
        // Taps the second cell, and the viewer is expected to show chat/p2.jpg, whose URL is
        // checked below.
        cells.performItemClick(null, 1, 0);
        Activity viewer = follow(grid);
        assertTrue(viewer instanceof ChattingPhotoViewActivity);
        final String url = ImageUrlCache.getInstance().getImageUrl("chat/p2.jpg");
        // Saving is checked only once the image is in the loader's disk cache, so the test waits
        // for the cached file.
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url) != null && ImageLoader.getInstance().getDiskCache().get(url).exists());
        menu(viewer, R.id.action_save);
        assertEquals(viewer.getString(R.string.save_to_couplete), ShadowToast.getTextOfLatestToast());
        // The save lands in a Couplete folder on external storage: exactly one file there, with
        // the same length as the cached image.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Couplete").listFiles();
        assertEquals(1, saved.length);
        assertEquals(ImageLoader.getInstance().getDiskCache().get(url).length(), saved[0].length());
    }

    // ---- C8 chat settings and background ----

    @Test
    public void c8_fontSizeAndBackgroundFromChatSettings() throws Exception {
        String[] c = couple();
        ActivityController<ChattingActivity> ctl = chatController(c[0]);
        ChattingActivity chat = ctl.get();
        // The chat is paused and stopped while the settings screen is on top, so the later restart
        // and resume take the chat through its return path.
        menu(chat, R.id.action_settings);
        ctl.pause().stop();
        Activity settings = follow(chat);
        assertTrue(settings instanceof SettingsActivity);
        PreferenceFragment f = prefs(settings);
        tap(f, "settings_chat_screen_font_size");
        // Entry 2 stores the string "2" under the font-size key.
        choose(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", chat.getSharedPreferences("SOGMAUM", 0).getString("settings_chat_screen_font_size", null));
        ctl.restart().resume();
        // Back in the chat, the list's divider height must be 8 for that font size.
        assertEquals(8, list(chat).getDividerHeight());

        // background from an own picture: pick, crop, stored as the background image
        tap(f, "settings_chat_background_type");
        // Entry 1 of the background type opens ChangeBackgroundActivity, which asks for a picture
        // with ACTION_PICK and then for a crop.
        choose(1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity bg = follow(settings);
        assertTrue(bg instanceof ChangeBackgroundActivity);
        Intent pick = shadowOf(bg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("wall"))));
        Intent crop = shadowOf(bg).getNextStartedActivityForResult().intent;
        // The crop request names its output file in EXTRA_OUTPUT; the test writes a PNG there
        // itself, as a crop app would, before answering RESULT_OK.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picture("cropped").toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(bg).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        assertEquals(Activity.RESULT_OK, shadowOf(bg).getResultCode());
        assertEquals("1", chat.getSharedPreferences("SOGMAUM", 0).getString("settings_chat_background_type", null));
        // The stored background path is a Uri string, and the file it names must have content.
        String path = AppCache.getInstance().getBackgroundImagePath();
        assertNotNull(path);
        assertTrue(new File(Uri.parse(path).getPath()).length() > 0);
    }

    // ---- C9 export, C10 clear, from the chat settings ----

    @Test
    public void c9_exportWritesTheChatLog() throws Exception {
        String[] c = couple();
        // Fetches the first emoji feeling icon for the device language, so the message below
        // carries a real icon id and description.
        JSONObject icon = call("GET", "/api/v2/state-icon", "access_token", c[0], "type", "emoji",
                "local", java.util.Locale.getDefault().getLanguage()).getJSONArray("state-icon").getJSONObject(0);
        String desc = icon.getString("description");
        say(c[1], "Dinner at 8?");
        // Sent as the user, with the "$description$" marker and that icon's id.
        call("PUT", "/api/v2/state-message", "access_token", c[0], "message", "Sure $" + desc + "$ ", "icon_id", icon.getString("id"));
        // A photo message whose key is never uploaded; in the log only the photo-sent text stands
        // for it.
        say(c[1], "&chat/p9.jpg&");
        final ChattingActivity chat = openChat(c[0]);
        // The test waits for all three messages in the local database and for the icon list before
        // exporting.
        waitFor(() -> StateMessageDbAdapter.getInstance().getMessages().size() == 3
                && !StateIconCache.getInstance().chatStateIconList.isEmpty());
        menu(chat, R.id.action_settings);
        Activity settings = follow(chat);
        // The export screen writes the log to a file and hands it on through an ACTION_CHOOSER
        // wrapping an ACTION_SEND, with the file in EXTRA_STREAM; the test reads that file.
        tap(prefs(settings), "settings_chat_export");
        Activity export = follow(settings);
        assertTrue(export instanceof ExportChatActivity);
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String log = read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        // Partner lines start with the partner's name and the user's lines with the chat_log_user
        // string; "$desc$" becomes "(desc)", and a photo is written as the photo-sent text.
        assertTrue(log, log.contains("Juliet: Dinner at 8?"));
        assertTrue(log, log.contains(chat.getString(R.string.chat_log_user) + ": Sure (" + desc + ")"));
        assertTrue(log, log.contains("Juliet: " + chat.getString(R.string.home_photo_sent)));
        // The export screen finishes itself once the share is handed over.
        assertTrue(export.isFinishing());
    }

    @Test
    public void c10_clearHistoryAfterConfirming() throws Exception {
        String[] c = couple();
        say(c[1], "Old news");
        // A controller keeps the chat under the test's control while the settings screen is used,
        // and resumes it at the end.
        ActivityController<ChattingActivity> ctl = chatController(c[0]);
        final ChattingActivity chat = ctl.get();
        waitFor(() -> shownWith(chat, "Old news") != null);
        menu(chat, R.id.action_settings);
        ctl.pause().stop();
        Activity settings = follow(chat);
        // "no" keeps everything
        tap(prefs(settings), "settings_chat_remove");
        Activity remove = follow(settings);
        assertTrue(remove instanceof RemoveChatActivity);
        // Negative answer: the result is RESULT_CANCELED and the stored message keeps isRemoved
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(remove).getResultCode());
        assertFalse(StateMessageDbAdapter.getInstance().getMessages().get(0).isRemoved);
        // "yes" clears it
        tap(prefs(settings), "settings_chat_remove");
        remove = follow(settings);
        // Positive answer: the result is RESULT_OK, a toast confirms, and the stored message is
        // flagged removed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
        assertEquals(remove.getString(R.string.remove_chat_done), ShadowToast.getTextOfLatestToast());
        assertTrue(StateMessageDbAdapter.getInstance().getMessages().get(0).isRemoved);
        // back in the chat the history stays gone, though the server still holds it
        say(c[1], "New news");
        // On resume the chat shows new messages again, while the flagged old one stays hidden.
        ctl.restart().resume();
        waitFor(() -> shownWith(chat, "New news") != null);
        assertNull(shownWith(chat, "Old news"));
    }

    // ---- C11 receive messages ----

    @Test
    public void c11_mqttDeliversMessagesAndReadMarks() throws Exception {
        String[] c = couple();
        final ChattingActivity chat = openChat(c[0]);
        ServiceController<MqttService> svc = Robolectric.buildService(MqttService.class,
                new Intent(chat, MqttService.class).setAction("MqttService.START")).create().startCommand(0, 1);
        try {
            waitFor(MqttService::isRunning);
            say(c[1], "Are you there?");
            // A partner message sent while the chat is open must show without reopening the chat.
            waitFor(() -> shownWith(chat, "Are you there?") != null);
            final String id = shownWith(chat, "Are you there?").id;
            waitFor(() -> StateMessageDbAdapter.getInstance().getMessage(id) != null);

            EditText edit = (EditText) chat.findViewById(R.id.chatting_edit);
            edit.setText("Yes!");
            chat.findViewById(R.id.chatting_button_submit).performClick();
            waitFor(() -> shownWith(chat, "Yes!") != null && !shownWith(chat, "Yes!").isSending);
            // Right after sending, the message is unread; the partner's read call to the server
            // must then flip isRead on the shown object.
            assertFalse(shownWith(chat, "Yes!").isRead);
            call("PUT", "/api/v2/state-message/read", "access_token", c[1]);
            waitFor(() -> shownWith(chat, "Yes!").isRead);
        } finally {
            // The STOP action is sent in finally, so the service does not keep running into later
            // tests.
            svc.get().onStartCommand(new Intent(chat, MqttService.class).setAction("MqttService.STOP"), 0, 2);
        }
    }

    @Test
    public void c11_pushWhileAwayNotifiesAndOpensPopup() throws Exception {
        String[] c = couple();
        BaseActivity main = openMain(c[0]);
        Context app = RuntimeEnvironment.getApplication();
        // away from the chat (AppCache keeps the preferences of an earlier test's chat screen)
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("chatting_foreground", false).commit();
        // With the screen off and the chat marked as not in front, the push must produce both a
        // notification and a popup activity.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // A broadcast in the GCM receive form with the app's category, carrying type
        // state_message, the message id, its text and a send time.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", "state_message").putExtra("id", "push-1").putExtra("message", "Miss you")
                .putExtra("sent_at", "2026-01-02T03:04:05.000Z");
        push.setPackage(app.getPackageName());
        // Sent as an ordered broadcast, so the app's receiver handles it like a real push.
        app.sendOrderedBroadcast(push, null);
        // The receiver stores the pushed message locally as the partner's.
        waitFor(() -> StateMessageDbAdapter.getInstance().getMessage("push-1") != null);
        assertEquals(StateMessage.PARTNER, StateMessageDbAdapter.getInstance().getMessage("push-1").who);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Miss you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The popup is started from the application context; the test builds the popup activity
        // from that intent.
        Intent popupIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessagePopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        final Activity popup = Robolectric.buildActivity(MessagePopupActivity.class, popupIntent).setup().get();
        waitFor(() -> "Miss you".equals(((TextView) popup.findViewById(R.id.preview_text)).getText().toString()));
        // The go button opens the chat with from_popup set.
        popup.findViewById(R.id.popup_button_go).performClick();
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_popup", false));
        // the same push again is not shown twice
        nm.cancelAll();
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
    /** What the push carries decides what the partner is told: a sticker, a photo, or text with a feeling. */
    @Test
    public void c11_pushKindsInTheNotification() throws Exception {
        String[] c = couple();
        BaseActivity main = openMain(c[0]);
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("chatting_foreground", false).commit();
        // Reads a sticker image URL from the server's emoticon set, so the first push refers to a
        // real sticker.
        String sticker = call("GET", "/api/v2/items/emoticons/emoticon/528a535ba742994643000003", "access_token", c[0])
                .getJSONArray("icons").getJSONObject(0).getString("image_url");
        // Each row holds the push id, the message text, the expected stored type and the expected
        // notification text. For example, "So hungry $Hungry$" is stored as type 0 and notified as
        // "So hungry (Hungry)".
        String[][] pushes = {
                {"kind-1", "&" + sticker + "&", "2", main.getString(R.string.home_sticker_sent)},
                {"kind-2", "&chat/20260102123.jpg&", "1", main.getString(R.string.home_photo_sent)},
                {"kind-3", "So hungry $Hungry$", "0", "So hungry (Hungry)"}};
        Context app = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (final String[] p : pushes) {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("type", "state_message").putExtra("id", p[0]).putExtra("message", p[1]);
            push.setPackage(app.getPackageName());
            app.sendOrderedBroadcast(push, null);
            waitFor(() -> StateMessageDbAdapter.getInstance().getMessage(p[0]) != null);
            assertEquals(Integer.parseInt(p[2]), StateMessageDbAdapter.getInstance().getMessage(p[0]).type);
            // Checks the first notification listed; the loop moves on only once its text matches
            // this push's expected text.
            waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty() && p[3].equals(
                    shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        }
    }
}
