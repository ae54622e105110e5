/*
 * Stand-in of Google Play's in-app billing service (the IInAppBillingService interface, API
 * version 3) for builds and runs without the Play Store. It is not Google's code.
 *
 * It answers as a store where nothing has been paid: it owns no purchases, it lists the details
 * of the SKUs it knows, and every purchase flow ends without payment (getBuyIntent answers
 * USER_CANCELED).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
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
     * No payment can be made here: every purchase ends as cancelled by the user.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, new ArrayList<String>());
        bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>());
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
