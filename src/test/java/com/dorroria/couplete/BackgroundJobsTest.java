/*
 * Exercises the app's background entry points and checks their effects through Robolectric's
 * shadows. Data pushes reach GCMBroadcastReceiver as ordered broadcasts, widget actions go
 * straight to the widget providers' onReceive, and the install referrer goes to ReferrerReceiver.
 * Most tests first open the main screen with his token from couple(), so the app has a partner.
 * Results are read from posted notifications and the intents inside their PendingIntents, from
 * activities and services the application was asked to start, and from toasts, logs and the
 * SOGMAUM preferences. Between a trigger and its checks the tests call waitFor or
 * ShopJobsTest.idle.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.couplete.appwidget.CoupleteWidget1x1;
import com.dorroria.couplete.appwidget.CoupleteWidget;
import com.dorroria.couplete.receiver.GCMBroadcastReceiver;
import com.dorroria.couplete.receiver.ReferrerReceiver;
import com.dorroria.couplete.secret.SecretDetailActivity;
import com.dorroria.couplete.secret.SecretItem;
import com.dorroria.couplete.util.AppCache;
import com.google.android.gms.analytics.CampaignTrackingService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** K1-K7: pushes, push registration, push ads, pokes, widgets and the install referrer. */
public class BackgroundJobsTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        // The shadow records what was posted, so size() and getNotification(id) read the app's
        // notifications.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Called after opening the main screen so notifications from start-up do not count toward the
     * sizes checked later.
     */
    private static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Delivers a data push as the push service does. */
    private static void push(String... extras) {
        // The action the push service uses for incoming messages. Extras come as key, value pairs;
        // an odd trailing key is ignored.
        Intent it = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i + 1 < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
        // The explicit class makes the app's own receiver the target.
        it.setClass(app(), GCMBroadcastReceiver.class);
        app().sendOrderedBroadcast(it, null);
        ShopJobsTest.idle();
    }

    private static Intent contentIntent(Notification n) {
        // The intent the PendingIntent was built with, so target and extras can be checked without
        // firing it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Intent nextStarted() {
        Intent last = null;
        // Drains every queued started-activity intent and returns only the last, or null if none.
        // Callers also use it once to throw away screens started during set-up.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** K1: a partner's new wish is announced; tapping opens the wish tab. */
    @Test
    public void wishPushShowsNotification() throws Exception {
        openMain(couple()[0]);
        clearNotifications();
        push("type", "wish_add", "id", "w1", "message", "Paris trip");
        // Exactly one notification: this push alone.
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().contains("Paris trip"));
        assertEquals(BaseActivity.class.getName(), contentIntent(n).getComponent().getClassName());
        // The "redirect" extra picks the tab that BaseActivity opens.
        assertEquals(BaseActivity.FRAGMENT_WISHBOX, contentIntent(n).getIntExtra("redirect", -1));
    }

    /** K1: a new story is looked up, then announced; tapping opens it on the home tab. */
    @Test
    public void storyPushShowsNotification() throws Exception {
        openMain(couple()[0]);
        clearNotifications();
        push("type", "moment_add", "moment_id", "m404", "message", "Picnic");
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        // The push's message appears in double quotes in the text.
        assertTrue(shadowOf(n).getContentText().toString().contains("\"Picnic\""));
        assertEquals("m404", contentIntent(n).getStringExtra("moment_id"));
        assertEquals(BaseActivity.FRAGMENT_HOME, contentIntent(n).getIntExtra("redirect", -1));
    }

    /** K1: with notifications off, pushes are silent, but a board comment is still announced. */
    @Test
    public void notificationsOffSilenceAllButBoardComments() throws Exception {
        openMain(couple()[0]);
        // Turns notifications off after start-up, before any push arrives.
        AppCache.getInstance().getSharedPreferences().edit().putBoolean("settings_notification", false).commit();
        clearNotifications();
        push("type", "wish_add", "id", "w2", "message", "Quiet wish");
        // A push of a type the app does not know must stay silent as well.
        push("type", "unknown_type", "message", "?");
        push("type", "community_new_comment", "object_id", "p9", "body", "nice");
        waitFor(() -> notifications().size() > 0);
        // Waits for the first notification, then idles once more so any late one from the earlier
        // pushes shows up before the count.
        ShopJobsTest.idle();
        assertEquals(1, notifications().size());
        // The board comment is posted under id 69.
        Notification n = notifications().getNotification(69);
        Intent open = contentIntent(n);
        assertEquals(SecretDetailActivity.class.getName(), open.getComponent().getClassName());
        // The target receives the post as a serializable SecretItem whose id is the push's
        // object_id.
        assertEquals("p9", ((SecretItem) open.getSerializableExtra("item")).id);
    }

    /** K1: a profile_modified push reloads the partner's profile. */
    @Test
    public void profilePushReloadsPartner() throws Exception {
        String[] c = couple();
        openMain(c[0]);
        // Waits until the original nickname is cached first, so the later change can only come
        // from the push.
        waitFor(() -> "Juliet".equals(AppCache.getInstance().getPartner().nickname));
        // Changed on the server only; the app learns of it through the push below.
        call("PUT", "/api/v2/user", "access_token", c[1], "nickname", "Jules");
        push("type", "profile_modified");
        waitFor(() -> "Jules".equals(AppCache.getInstance().getPartner().nickname));
    }

    /** K2: the main screen registers for push; the id is kept once the server took it. */
    @Test
    public void mainScreenRegistersForPush() throws Exception {
        openMain(couple()[0]);
        // The id the messaging library gives here must equal the one stored once the server took
        // it.
        final String regId = GoogleCloudMessaging.getInstance(app()).register("x");
        waitFor(() -> regId.equals(app().getSharedPreferences("SOGMAUM", 0).getString("registration_id", null)));

        // A new id from the push service arrives as a broadcast and is posted again.
        push("registration_id", "new-id-" + System.nanoTime());
        // nanoTime makes the new id differ from the first, so the check on the prefix proves it
        // was replaced.
        waitFor(() -> app().getSharedPreferences("SOGMAUM", 0).getString("registration_id", "").startsWith("new-id-"));
    }

    /** K3: a push ad for this language is shown once; a tap opens its page. */
    @Test
    public void pushAdShownAndOpened() throws Exception {
        openMain(couple()[0]);
        clearNotifications();
        // The icon is fetched from the test server's /ext/ path.
        String icon = System.getProperty("couplete.server") + "/ext/static.couple-service.example/notice/icon.png";
        push("type", "push_ad", "local", "en", "version", "v7", "title", "Sale", "description", "Stickers",
                "detail_url", "https://notice.example/sale.html", "icon_url", icon);
        // The push ad is posted under id 88.
        waitFor(() -> notifications().getNotification(88) != null);
        Intent open = contentIntent(notifications().getNotification(88));
        // The shown version is stored in global_push_previous; a later push with the same version
        // is then skipped.
        assertEquals("v7", app().getSharedPreferences("SOGMAUM", 0).getString("global_push_previous", null));

        // Runs the notification's target directly with its saved intent; it must start a VIEW
        // intent for detail_url and finish.
        PushClickActivity click = Robolectric.buildActivity(PushClickActivity.class, open).setup().get();
        assertTrue(click.isFinishing());
        Intent page = shadowOf(click).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://notice.example/sale.html", page.getDataString());
    }

    /** K3: no push ad for another language, a repeated version, or after the ad removal was bought. */
    @Test
    public void pushAdSkipped() throws Exception {
        openMain(couple()[0]);
        clearNotifications();
        String icon = System.getProperty("couplete.server") + "/ext/static.couple-service.example/notice/icon.png";
        // Three pushes, each breaking one rule: a "ko" ad, then v8 again after v8 is marked as
        // shown, then v9 after ad_block_purchased is set.
        push("type", "push_ad", "local", "ko", "version", "v8", "title", "T", "description", "D", "icon_url", icon);
        app().getSharedPreferences("SOGMAUM", 0).edit().putString("global_push_previous", "v8").commit();
        push("type", "push_ad", "local", "en", "version", "v8", "title", "T", "description", "D", "icon_url", icon);
        app().getSharedPreferences("SOGMAUM", 0).edit().putBoolean("ad_block_purchased", true).commit();
        push("type", "push_ad", "local", "en", "version", "v9", "title", "T", "description", "D", "icon_url", icon);
        // No notification should appear, so there is nothing to wait for: 20 rounds of idling and
        // 20 ms sleeps give late work time before the absence is asserted.
        for (int i = 0; i < 20; i++) {
            ShopJobsTest.idle();
            Thread.sleep(20);
        }
        assertNull(notifications().getNotification(88));
    }

    /** K4: a poke push pops up the poke screen; a second poke counts up; Go opens the app. */
    @Test
    public void pokePushOpensPokeScreen() throws Exception {
        openMain(couple()[0]);
        // Waits until the partner's nickname is stored, since the poke screen shows it.
        waitFor(() -> app().getSharedPreferences("SOGMAUM", 0).contains("partner_nickname"));
        // Clears screens started during set-up, so the next intent is the push's.
        nextStarted();
        push("type", "nudge");
        // The nudge push starts PokeActivity itself, with no notification.
        Intent popup = nextStarted();
        assertEquals(PokeActivity.class.getName(), popup.getComponent().getClassName());

        ActivityController<PokeActivity> pc = Robolectric.buildActivity(PokeActivity.class, popup).setup();
        PokeActivity poke = pc.get();
        // The text is the partner's nickname followed by the poke_received string.
        assertEquals("Juliet" + poke.getText(R.string.poke_received),
                ((TextView) poke.findViewById(R.id.poked_text)).getText().toString());
        // Delivering the same intent again, as a second poke would, raises the count to 2.
        pc.newIntent(popup);
        assertEquals("2", ((TextView) poke.findViewById(R.id.poked_count)).getText().toString());
        // Go must start BaseActivity and finish the poke screen.
        poke.findViewById(R.id.popup_button_go).performClick();
        assertEquals(BaseActivity.class.getName(), shadowOf(poke).getNextStartedActivity().getComponent().getClassName());
        assertTrue(poke.isFinishing());
    }

    /** K5/K6: the widgets' buttons open chat, the wish tab, poke, or call the partner. */
    @Test
    public void widgetButtons() throws Exception {
        openMain(couple()[0]);
        waitFor(() -> app().getSharedPreferences("SOGMAUM", 0).contains("partner_nickname"));
        nextStarted();
        // Both widget sizes must handle the MESSAGE action the same way.
        new CoupleteWidget().onReceive(app(), new Intent("com.dorroria.couplete.widget.MESSAGE"));
        assertEquals(ChattingActivity.class.getName(), nextStarted().getComponent().getClassName());
        new CoupleteWidget1x1().onReceive(app(), new Intent("com.dorroria.couplete.widget.MESSAGE"));
        assertEquals(ChattingActivity.class.getName(), nextStarted().getComponent().getClassName());

        new CoupleteWidget().onReceive(app(), new Intent("com.dorroria.couplete.widget.WISH"));
        Intent wish = nextStarted();
        assertEquals(BaseActivity.class.getName(), wish.getComponent().getClassName());
        assertEquals(BaseActivity.FRAGMENT_WISHBOX, wish.getIntExtra("redirect", -1));

        new CoupleteWidget().onReceive(app(), new Intent("com.dorroria.couplete.widget.CALL"));
        assertNull(nextStarted()); // no phone number stored for the partner
        // The failed call is reported with the call_error toast.
        assertEquals(app().getString(R.string.call_error), ShadowToast.getTextOfLatestToast());

        new CoupleteWidget().onReceive(app(), new Intent("com.dorroria.couplete.widget.POKE"));
        // A poke from the widget toasts the partner's nickname followed by home_poke_done.
        assertEquals("Juliet" + app().getText(R.string.home_poke_done), ShadowToast.getTextOfLatestToast());
    }

    /** K5: the 4x1 widget shows the partner's photo and its buttons send the widget's actions. */
    @Test
    public void widgetUpdateWiresButtons() throws Exception {
        String[] c = couple();
        // The partner's photo is served by the test server, so the widget can load it.
        call("PUT", "/api/v2/user", "access_token", c[1], "profile_pic",
                System.getProperty("couplete.server") + "/ext/static.couple-service.example/notice/icon.png");
        openMain(c[0]);
        // The widget reads the photo from the cached partner, so it must be loaded first.
        waitFor(() -> AppCache.getInstance().getPartner().profile_pic != null);
        nextStarted();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // createWidget runs the provider's update for a new widget with the 4x1 layout; getViewFor
        // gives its inflated views.
        int id = shadowOf(manager).createWidget(CoupleteWidget.class, R.layout.widget_4x1);
        final ImageView photo = (ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_4x1_profile);
        // The photo loads asynchronously; a BitmapDrawable means it arrived.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // The message button's broadcast, as the launcher sends it on a tap.
        PendingIntent tap = PendingIntent.getBroadcast(app(), 0,
                new Intent("com.dorroria.couplete.widget.MESSAGE"), PendingIntent.FLAG_NO_CREATE);
        // With FLAG_NO_CREATE the lookup returns null unless a matching PendingIntent exists, so
        // non-null proves the widget registered the MESSAGE broadcast.
        assertNotNull(tap);
        // Sending it stands in for the launcher delivering a tap.
        tap.send();
        ShopJobsTest.idle();
        assertEquals(ChattingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without a partner photo the buttons are wired all the same.
        AppCache.getInstance().getPartner().profile_pic = null;
        // A second widget, updated while the cached partner has no photo.
        int bare = shadowOf(manager).createWidget(CoupleteWidget.class, R.layout.widget_4x1);
        // Waits until the message button has a click handler even without a photo.
        waitFor(() -> shadowOf(manager).getViewFor(bare).findViewById(R.id.widget_4x1_button_message).hasOnClickListeners());
    }

    /** K7: the install referrer is passed on to Analytics' campaign tracking. */
    @Test
    public void installReferrerForwarded() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend");
        new ReferrerReceiver().onReceive(app(), referrer);
        // No log line may report the tracking service as unregistered.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("CampaignTrackingService not registered")));
        // The referrer must be handed on as a started CampaignTrackingService with the same
        // referrer extra.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(CampaignTrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals("utm_source=friend", service.getStringExtra("referrer"));
    }
}
