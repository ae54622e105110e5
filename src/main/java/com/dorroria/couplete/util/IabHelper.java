/*
 * Wraps the store's billing service in a set-up-then-use lifecycle: startSetup must succeed before
 * any purchase, query or consume call, and dispose ends all of them for good. The purchase flow is
 * split across launchPurchaseFlow and handleActivityResult. The first stores the request code,
 * listener and item type, and the second reads them back when the activity result arrives. Queries
 * and consumptions make their service calls on a new thread and post the outcome to the
 * main-thread handler. A single busy flag, set by flagStartAsync and cleared by flagEndAsync,
 * keeps purchase, query and consume calls from overlapping, so each path that finishes an
 * operation has to clear it.
 */
package com.dorroria.couplete.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper (billing API version 3). It talks to the store's billing service,
 * reports each result to the caller's listener on the main thread, and accepts a purchase only
 * when its signature verifies against the app's base64 public key. The queries and consumptions
 * run on a worker thread; only one such operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * getResponseDesc names the service codes 0 to 8 and reports any other non-negative code as
     * unknown.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Base of the helper's own codes: getResponseDesc indexes its second message table by how far
     * a code lies below this value, so -1003 maps to entry 3.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Bundle and intent extra keys that the billing service reads and writes; they must match the
     * service's names exactly.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Item type strings passed to the service and stored on each Purchase; consume accepts only
     * ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so setup and the query and consume callbacks run on the main
     * thread whichever thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in startSetup and null until then, which is why the operations check mSetupDone
     * first.
     */
    private InAppBillingService mService;

    /**
     * Set to true only after the service reports in-app support; dispose clears it and sets
     * mDisposed, which nothing resets, so a disposed helper has to be replaced with a new one.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set during setup; false makes subscription purchases fail at once and makes queryInventory
     * skip subscriptions.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Read and written only inside the synchronized flag methods; the operation name appears in
     * the error when a second operation is refused.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow waiting for its activity result.
    private int mRequestCode;
    /**
     * Set just before the buy screen starts; the listener is cleared once its result is handled or
     * on dispose, so a later result gets no callback.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context's package name identifies this app in every service call; the
        // context itself is not kept.
        mPackageName = ctx.getApplicationContext().getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Connects to the billing service and checks that it supports API version 3 (and whether it
     * supports subscriptions). The listener is called on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws instead of reconnecting.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        // Posted to the main handler, so the service checks run after this call returns and the
        // listener is never called from inside startSetup.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // dispose may run before this posted task does; setup is then skipped and the
                // listener is never called.
                if (mDisposed) return;
                mService = new InAppBillingService();
                int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                // Without in-app support, setup fails and mSetupDone stays false, so every later
                // operation throws.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Subscription support is optional: a failed check only leaves
                // mSubscriptionsSupported false, and setup still succeeds.
                response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS);
                mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Asks the service for the store's buy screen and starts it. The outcome comes back through
     * the activity's onActivityResult, which must pass it to handleActivityResult. When the
     * service refuses at once, the listener is told here.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The busy flag is taken before the checks below, so each early exit must call
        // flagEndAsync; otherwise every later operation would be refused.
        flagStartAsync("launchPurchaseFlow");

        // For example, a subs purchase on a service whose subs check failed during setup ends here
        // with -1009, without asking the service.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, itemType, "");
        // A bundle without a response code counts as OK.
        int response = getResponseCodeFromBundle(buyIntentBundle);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Utils.LOG(TAG, "Unable to buy item " + sku + ", response: " + getResponseDesc(response));
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        // Saved before the buy screen starts because the outcome only arrives later through
        // handleActivityResult, which needs the listener and needs the item type to build the
        // Purchase.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        try {
            // When the screen starts, the busy flag stays set until handleActivityResult clears
            // it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when the result does not belong to the purchase flow in progress. Otherwise
     * it reads the store's answer, verifies the purchase's signature and tells the purchase
     * listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller and do not touch the busy flag.
        if (requestCode != mRequestCode) return false;

        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The purchase flow ends here whatever the outcome, freeing the helper for the next
        // operation.
        flagEndAsync();

        // The listener is taken and cleared first, so a repeated result for the same request code
        // gets no second callback.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) return true;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Only an OK activity result together with an OK service code can carry a purchase; the
        // other branches map the failure to a code, for example RESULT_CANCELED gives -1005.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            // The signature is checked before parsing, so an unverified purchase never reaches the
            // listener.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                return true;
            }
            Purchase purchase;
            try {
                // mPurchasingItemType still holds the type from launchPurchaseFlow, so a
                // subscription comes back with type subs.
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned items and, when querySkuDetails is set, the details of the owned SKUs and
     * of moreSkus (for both item types). The listener is called on the main thread; on failure
     * the inventory is null.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Taken on the calling thread, so a second operation started before the worker runs is
        // refused at once.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // The blocking service calls run here, off the main thread.
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // Cleared before the callback is posted, so the listener may start another
                // operation.
                flagEndAsync();

                final IabResult resultF = result;
                final Inventory invF = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after dispose are dropped.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(resultF, invF);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes an owned in-app item so it can be bought again. The listener is called on the
     * main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // consume throws for anything but a successful consume, so reaching the next
                    // line means success.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                flagEndAsync();

                final IabResult resultF = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, resultF);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the query worker thread. Owned items of a type are loaded before that type's details
     * because querySkuDetails asks for every owned SKU. Any failing step throws, so the caller
     * never gets a partial inventory.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        try {
            Inventory inv = new Inventory();
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            // Without subscription support, the inventory holds only in-app purchases and details.
            if (mSubscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        } catch (JSONException e) {
            // Raised by the Purchase or SkuDetails constructors when the service sends JSON that
            // does not parse.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Adds the owned items of the type whose signature verifies. Any item that fails the check
     * is left out and the query reports IABHELPER_VERIFICATION_FAILED.
     */
    private int queryPurchases(Inventory inv, String itemType) throws JSONException {
        Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, itemType, null);
        int response = getResponseCodeFromBundle(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;

        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // Both lists are needed; a bundle missing either one is treated as a bad response.
        if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;

        boolean verificationFailed = false;
        // The two lists are read in step: the signature at index i belongs to the purchase data at
        // index i.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            String purchaseData = purchaseDataList.get(i);
            if (verifyPurchase(mSignatureBase64, purchaseData, signatureList.get(i))) {
                inv.addPurchase(new Purchase(itemType, purchaseData));
            } else {
                Utils.LOG(TAG, "Purchase signature verification FAILED, item not added: " + purchaseData);
                // The loop goes on, so verified items are still added, but the non-OK code makes
                // queryInventory throw and discard the whole inventory.
                verificationFailed = true;
            }
        }
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws JSONException {
        // Owned SKUs come first, then any extra SKUs not already present; for example, owned [a]
        // with moreSkus [a, b] asks for [a, b].
        ArrayList<String> skuList = new ArrayList<>(inv.getAllOwnedSkus(itemType));
        // The same moreSkus list is sent for both item types.
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to ask about, the service is not called.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, itemType, querySkus);
        // With no details list, a non-OK code is passed on, while an OK or missing code becomes
        // -1002 because the answer cannot be used.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void consume(Purchase purchase) throws IabException {
        // Subscriptions cannot be consumed; this check runs before any service call.
        if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // The service consumes by token; an empty token fails here before the service is asked.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        int response = mService.consumePurchase(API_VERSION, mPackageName, token);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    /**
     * True only when the signature is an SHA1withRSA signature of signedData by the key. A key
     * or signature that cannot be read never verifies.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input returns false at once and never reaches the crypto code.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key text must decode to X.509-encoded RSA public key bytes.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The string is encoded with the platform default charset; these bytes must match the
            // ones the store signed.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Utils.LOG(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A missing code means OK. The store may send it as an Integer or a Long.
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle is treated like one without a code.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // The long value is cast down to int.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type is thrown as an unchecked exception rather than mapped to a code.
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    static String getResponseDesc(int code) {
        // Each entry is "code:text" and the tables are split on '/'; service codes index the first
        // table directly, so 7 gives "7:Item Already Owned".
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // For example, -1002 gives index 2, "-1002:Bad response received", while -1011 gives index
        // 11, past the 11 entries, so the result is "-1011:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            return index < iabHelperMsgs.length ? iabHelperMsgs[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes from -999 to -1, and codes 9 and above, have no entry; for example, 9 gives
        // "9:Unknown".
        return code < 0 || code >= iabMsgs.length ? code + ":Unknown" : iabMsgs[code];
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized together with flagEndAsync because the flag is cleared on worker threads and
     * set on the caller's thread.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Carries an IabResult out of the worker-side helpers so the async wrappers can hand it
     * straight to the listener.
     */
    private static class IabException extends Exception {
        private final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            // The message is kept both on the exception and in the result, where IabResult appends
            // the code's description.
            mResult = new IabResult(response, message);
        }

        IabResult getResult() {
            return mResult;
        }
    }
}
