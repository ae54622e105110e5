/*
 * Stand-in of Google Play's in-app billing service (the IInAppBillingService interface, API
 * version 3) for builds and runs without the Play Store. It is not Google's code.
 *
 * It answers as a store where nothing has been paid: it owns no purchases, it lists the details
 * of the SKUs it knows, and every purchase flow ends without payment (getBuyIntent answers
 * USER_CANCELED). Only a test can record a paid purchase, through the package-private hook
 * setPaid, which no app code reaches.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // productId, type, price, title, description
    private static final String[][] CATALOGUE = {
            {"heart_new_50", ITEM_TYPE_INAPP, "$0.99", "50 hearts", "50 hearts"},
            {"heart_new_200", ITEM_TYPE_INAPP, "$2.99", "200 hearts", "200 hearts"},
            {"heart_new_500", ITEM_TYPE_INAPP, "$4.99", "500 hearts", "500 hearts"},
            {"heart_new_1000", ITEM_TYPE_INAPP, "$8.99", "1000 hearts", "1000 hearts"},
            {"heart_new_10000", ITEM_TYPE_INAPP, "$79.99", "10000 hearts", "10000 hearts"},
            {"heart_new_50000", ITEM_TYPE_INAPP, "$349.99", "50000 hearts", "50000 hearts"},
            // AdBlockDialog shows the description struck through as the former price.
            {"ad_subscription", ITEM_TYPE_SUBS, "$0.99", "No ads", "$1.99"},
    };

    // Each entry: item type, purchase data (JSON), signature. Empty unless a test calls setPaid.
    private static final List<String[]> paid = new ArrayList<>();

    /**
     * Test hook: records a paid purchase (purchase data as Google Play sends it, with productId
     * and purchaseToken, and its signature). Package-private, so only tests in this package reach
     * it; no app code calls it.
     */
    static synchronized void setPaid(String itemType, String purchaseData, String signature) {
        paid.add(new String[]{itemType, purchaseData, signature});
    }

    /**
     * Test hook: forgets every purchase recorded by setPaid.
     */
    static synchronized void clearPaid() {
        paid.clear();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList(GET_SKU_DETAILS_ITEM_LIST);
        ArrayList<String> details = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (item[1].equals(type) && skus != null && skus.contains(item[0])) {
                try {
                    details.add(new JSONObject()
                            .put("productId", item[0])
                            .put("type", item[1])
                            .put("price", item[2])
                            .put("title", item[3])
                            .put("description", item[4])
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, details);
        return bundle;
    }

    /**
     * No payment can be made here: an item recorded as paid is already owned, any other purchase
     * ends as cancelled by the user.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, findPaid(sku) != null
                ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED);
        return bundle;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : paid) {
            if (purchase[0].equals(type)) {
                items.add(field(purchase[1], "productId"));
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, items);
        bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : paid) {
            if (purchase[0].equals(ITEM_TYPE_INAPP) && purchaseToken.equals(field(purchase[1], "purchaseToken"))) {
                paid.remove(purchase);
                return BILLING_RESPONSE_RESULT_OK;
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private static String[] findPaid(String sku) {
        for (String[] purchase : paid) {
            if (sku.equals(field(purchase[1], "productId"))) {
                return purchase;
            }
        }
        return null;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
