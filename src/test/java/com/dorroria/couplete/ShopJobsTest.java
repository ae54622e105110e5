/*
 * Robolectric tests that drive the heart shop, sticker shop, quest list and ad screens through
 * their UI, then check the app's local state (the "SOGMAUM" preferences, AppConstants.AD_ON, view
 * visibility) against the server's records read back with call. Most tests start from couple() and
 * use its first element as the access token. Screens are reached either by clicking the More
 * page's grid through openFromMore or by building the activity directly. idle drains the main
 * looper so posted work and dialog callbacks run before an assertion, while waitFor covers results
 * that arrive asynchronously. ShadowPaidBilling replaces the billing service's purchase query in
 * one test.
 */
package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.dorroria.couplete.dialogs.AdBlockDialog;
import com.dorroria.couplete.dialogs.ExitAdDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** I1-I6: hearts, shops, quests and ads. */
public class ShopJobsTest extends AppTestBase {

    /**
     * Runs every task already queued on the paused main looper, so clicks that post work, page
     * changes and dialog dismissals take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the More tab (tab 4) and returns its grid. */
    static GridView moreGrid(BaseActivity main) {
        // Swiped there, as a user does: the tab's banners are set when it becomes visible.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(BaseActivity.FRAGMENT_SETTINGS);
        // Idling after each page change lets the pager create and attach that page before moving
        // on.
        idle();
        // findViewById returns the first match in the activity's whole hierarchy, so this is the
        // More page's grid only while no other attached view uses that id.
        return (GridView) main.findViewById(R.id.gridView);
    }

    /** Clicks the More grid item that opens the given screen and starts that screen. */
    static Activity openFromMore(BaseActivity main, Class<?> target) {
        GridView grid = moreGrid(main);
        // Drains intents already recorded for main, such as those from openMain, so the next
        // started activity is the one the grid click starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are compared by identity with the Class object, so the adapter's items must be
            // activity classes; openFromMore(main, ShopHeartActivity.class) clicks the position
            // whose item is ShopHeartActivity.class.
            if (grid.getAdapter().getItem(i) == target) {
                // A null view and id 0 are enough to invoke the grid's item-click listener for
                // position i.
                grid.performItemClick(null, i, 0);
                return follow(main);
            }
        }
        // Reached only when no adapter item equals target, failing the test with the class name.
        throw new AssertionError("no grid item for " + target.getSimpleName());
    }

    static JSONObject user(String token) throws Exception {
        // The tests read heart_count and the quests object from this nested user object.
        return call("GET", "/api/v2/user", "access_token", token).getJSONObject("user");
    }

    /** I1: without payment (the stand-in cancels every buy screen) no hearts arrive. */
    @Test
    public void heartPurchaseWithoutPaymentGivesNoHearts() throws Exception {
        // c[0] is used as the access token; the heart tests expect a new user to start with 0
        // hearts.
        String[] c = couple();
        final ShopHeartActivity shop = (ShopHeartActivity) openFromMore(openMain(c[0]), ShopHeartActivity.class);
        final ListView list = (ListView) shop.findViewById(R.id.shop_heart_list);
        // Both conditions are needed because the final checks read the heart_count preference as
        // well as the list.
        waitFor(() -> list.getAdapter() != null && shop.getSharedPreferences("SOGMAUM", 0).contains("heart_count"));
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("$0.99", ((TextView) row.findViewById(R.id.shop_heart_item_cost)).getText().toString());

        // After the click and idle, a loading dialog may have been shown but must no longer be
        // showing, so the purchase flow has ended rather than hanging.
        list.performItemClick(null, 0, 0);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());
        assertEquals(0, user(c[0]).getInt("heart_count"));
        // The default of -1 makes a missing key fail the check instead of passing as 0.
        assertEquals(0, shop.getSharedPreferences("SOGMAUM", 0).getInt("heart_count", -1));
        assertEquals("0", ((TextView) shop.findViewById(R.id.heart_count)).getText().toString());
    }

    /** Test-only: Play's answer for an account that has paid for a heart pack; the stand-in itself owns nothing. */
    @Implements(InAppBillingService.class)
    public static class ShadowPaidBilling {
        /**
         * Robolectric calls this in place of the real getPurchases for tests configured with this
         * shadow.
         */
        @Implementation
        protected Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Only the in-app item type gets the purchase; any other type still gets an OK
            // response code but three empty lists.
            boolean inapp = InAppBillingService.ITEM_TYPE_INAPP.equals(type);
            Bundle bundle = new Bundle();
            bundle.putInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
            // The item, purchase-data and signature lists are parallel, so index 0 of each
            // describes the same purchase and they must stay the same length.
            bundle.putStringArrayList(InAppBillingService.RESPONSE_INAPP_ITEM_LIST, list(inapp, "heart_new_50"));
            bundle.putStringArrayList(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST,
                    list(inapp, "{\"productId\":\"heart_new_50\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0}"));
            bundle.putStringArrayList(InAppBillingService.RESPONSE_INAPP_SIGNATURE_LIST, list(inapp, "c2ln"));
            return bundle;
        }

        /**
         * Returns a one-element list holding item when with is true, otherwise an empty list.
         */
        private static ArrayList<String> list(boolean with, String item) {
            ArrayList<String> l = new ArrayList<>();
            if (with) l.add(item);
            return l;
        }
    }

    /** I1: a paid purchase whose signature does not verify with the app's key is not credited. */
    @Test
    @Config(shadows = ShadowPaidBilling.class, instrumentedPackages = "com.android.vending.billing")
    public void unverifiedPurchaseIsNotCredited() throws Exception {
        String[] c = couple();
        openMain(c[0]);
        final ShopHeartActivity shop = Robolectric.buildActivity(ShopHeartActivity.class).setup().get();
        final View progress = shop.findViewById(R.id.shop_heart_progress);
        // The progress view turning GONE marks the end of loading; the test then expects the list
        // never to receive an adapter.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertNull(((ListView) shop.findViewById(R.id.shop_heart_list)).getAdapter());
        // Lets any remaining posted work run before the server is read, so a late credit would
        // still be caught.
        idle();
        assertEquals(0, user(c[0]).getInt("heart_count"));
    }

    /** I2: the offerwall reports no points, so nothing is charged; its button is for ko only. */
    @Test
    @Config(qualifiers = "ko")
    public void offerwallWithoutPointsChargesNothing() throws Exception {
        String[] c = couple();
        openMain(c[0]);
        ShopHeartActivity shop = Robolectric.buildActivity(ShopHeartActivity.class).setup().get();
        View free = shop.findViewById(R.id.heart_free);
        // The button is visible only under the ko qualifier set on this test;
        // offerwallButtonHiddenOutsideKo checks the default locale.
        assertEquals(View.VISIBLE, free.getVisibility());
        free.performClick();
        // Simulates the shop regaining focus after the offerwall, when the test expects any reward
        // to be looked up.
        shop.onWindowFocusChanged(true);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());
        assertEquals(0, user(c[0]).getInt("heart_count"));
    }

    @Test
    public void offerwallButtonHiddenOutsideKo() throws Exception {
        loginAs(couple()[0]);
        ShopHeartActivity shop = Robolectric.buildActivity(ShopHeartActivity.class).setup().get();
        assertEquals(View.GONE, shop.findViewById(R.id.heart_free).getVisibility());
    }

    /** I3: the ad-removal dialog from the More banner; without payment the ads stay on. */
    @Test
    public void adRemovalWithoutPaymentKeepsAds() throws Exception {
        String[] c = couple();
        BaseActivity main = openMain(c[0]);
        // Called only to bring the More page on screen so its banner gets set.
        moreGrid(main);
        View banner = main.findViewById(R.id.banner_plus);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The cast fails if the latest dialog is not an AdBlockDialog, so the banner click must
        // show it synchronously.
        final AdBlockDialog dialog = (AdBlockDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView price = (TextView) dialog.findViewById(R.id.ad_block_price);
        // The price text is filled in asynchronously, hence the wait before pressing the buy
        // button.
        waitFor(() -> "$0.99".equals(price.getText().toString()));

        dialog.findViewById(R.id.popup_button_edit).performClick();
        idle();
        assertTrue(AppConstants.AD_ON);
        // Ads are checked in four places: the static flag, this preference (default false), the
        // server's ad result and the banner.
        assertFalse(main.getSharedPreferences("SOGMAUM", 0).getBoolean("ad_block_purchased", false));
        assertTrue(call("GET", "/api/v2/ad", "access_token", c[0]).getBoolean("result"));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** I4: a sticker pack bought with hearts from the More grid's shop; the free pack is owned, not for sale. */
    @Test
    public void buyStickerPackWithHearts() throws Exception {
        String[] c = couple();
        // Sets exactly 30 hearts, the second pack's price, so a successful purchase leaves 0.
        call("PUT", "/api/v2/user", "access_token", c[0], "heart_count", "30");
        final ShopStickerActivity shop = (ShopStickerActivity) openFromMore(openMain(c[0]), ShopStickerActivity.class);
        final ListView list = (ListView) shop.findViewById(R.id.shop_sticker_list);
        final TextView hearts = (TextView) shop.findViewById(R.id.shop_sticker_heart_count);
        // Waiting for the counter to read 30 shows the shop has loaded the server's value.
        waitFor(() -> list.getAdapter() != null && "30".equals(hearts.getText().toString()));
        assertEquals(3, list.getAdapter().getCount());
        View basic = list.getAdapter().getView(0, null, list); // Basic, free
        assertEquals(shop.getString(R.string.shop_sticker_owned), ((TextView) basic.findViewById(R.id.shop_sticker_item_cost)).getText().toString());
        // Comparing the count of shown dialogs before and after the click proves that clicking the
        // owned pack opens no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        list.performItemClick(null, 0, 0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        list.performItemClick(null, 1, 0); // Bear couple, 30 hearts
        // The confirmation alert's positive button confirms spending the hearts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On success the shop finishes itself and starts the chat screen with from_sticker set.
        waitFor(() -> shop.isFinishing());
        Intent chat = shadowOf(shop).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("from_sticker", false));
        assertEquals(0, user(c[0]).getInt("heart_count"));
        JSONArray owned = call("GET", "/api/v2/items/emoticons", "access_token", c[0]).getJSONArray("emoticons");
        // Ownership is checked by searching the serialized array for the pack id rather than
        // parsing each entry.
        assertTrue(owned.toString().contains("pack_bear"));
    }

    /** I4: the chat's sticker panel also leads to the shop. */
    @Test
    public void stickerShopFromChatPanel() throws Exception {
        openMain(couple()[0]);
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        // Drains intents the chat screen may have started during setup, so the next one read comes
        // from the shop button.
        while (shadowOf(chat).getNextStartedActivity() != null) { }
        chat.findViewById(R.id.chatting_emoji_shop).performClick();
        assertEquals(ShopStickerActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** I4: short of hearts, the heart shop is offered and nothing is bought. */
    @Test
    public void stickerPackShortOfHeartsOffersHeartShop() throws Exception {
        String[] c = couple();
        // No hearts are set, so the user holds the starting 0 hearts, fewer than the third pack's
        // 50.
        loginAs(c[0]);
        final ShopStickerActivity shop = Robolectric.buildActivity(ShopStickerActivity.class).setup().get();
        final ListView list = (ListView) shop.findViewById(R.id.shop_sticker_list);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 2, 0); // Bunny love, 50 hearts
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first positive button confirmed the purchase; the latest alert is now the offer to
        // open the heart shop.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ShopHeartActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        assertFalse(call("GET", "/api/v2/items/emoticons", "access_token", c[0]).toString().contains("pack_bunny"));
    }

    /** I5: a quest from the More grid's event item earns its reward. */
    @Test
    public void facebookPageQuestEarnsHearts() throws Exception {
        String[] c = couple();
        QuestListActivity quests = (QuestListActivity) openFromMore(openMain(c[0]), QuestListActivity.class);
        final ViewPager pager = (ViewPager) quests.findViewById(R.id.quest_pager);
        waitFor(() -> pager.getAdapter() != null);
        // Four pages in the default locale; index 3 is the last one.
        assertEquals(4, pager.getAdapter().getCount()); // the KakaoStory quest is for ko only
        pager.setCurrentItem(3);
        idle();
        // instantiateItem is used to reach the page's fragment so its views can be found.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
        ViewGroup buttons = (ViewGroup) f.getView().findViewById(R.id.button_layout);
        buttons.getChildAt(0).performClick();
        // The first button of the quest's button layout opens the quest's page, and the intent's
        // data is checked against that page's address.
        Intent page = shadowOf(quests).getNextStartedActivity();
        assertEquals("https://www.facebook.com/couplete", page.getDataString());
        final String token = c[0];
        // The reward is credited asynchronously; 0 starting hearts plus a 10-heart reward gives
        // 10.
        waitFor(() -> user(token).getInt("heart_count") == 10);
        // The quest's key in the user's quests object is expected to hold 1 once it is done.
        assertEquals(1, user(token).getJSONObject("quests").getInt("FACEBOOK_PAGE"));
    }

    /** I6: with ads on, back at home asks through the exit-ad dialog; confirming closes the app. */
    @Test
    public void exitAdDialogOnBackAtHome() throws Exception {
        BaseActivity main = openMain(couple()[0]);
        // The main screen opens on the home page, and a new couple has ads on, so back should
        // bring up the exit-ad dialog.
        main.onBackPressed();
        ExitAdDialog exit = exitDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.confirm).performClick();
        // After confirm and idle, the activity must be finishing.
        idle();
        assertTrue(main.isFinishing());
    }

    /** I6: a couple whose ads are off (getAdCriteria false) gets no banners and no exit ad. */
    @Test
    public void adsOffForCoupleWithoutAds() throws Exception {
        String[] c = couple();
        // Ads are turned off on the server before main opens, so its first ad check already sees
        // show_ad false.
        call("PUT", "/api/v2/couple", "access_token", c[0], "show_ad", "false");
        final BaseActivity main = openMain(c[0]);
        // The default of true keeps the wait going until the preference is actually written as
        // false.
        waitFor(() -> !main.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getBoolean("ad_on", true));
        assertFalse(AppConstants.AD_ON);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        moreGrid(main);
        assertEquals(View.GONE, main.findViewById(R.id.banner_plus).getVisibility());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(BaseActivity.FRAGMENT_HOME);
        idle();
        main.onBackPressed();
        assertNull(exitDialog());
        // With ads off, the first back press shows the exit toast instead of a dialog and leaves
        // the activity running.
        assertEquals(main.getString(R.string.action_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    /**
     * Returns the first ExitAdDialog among every dialog shown so far, including ones already
     * dismissed, or null if none was shown.
     */
    private static ExitAdDialog exitDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ExitAdDialog) return (ExitAdDialog) d;
        }
        return null;
    }
}
