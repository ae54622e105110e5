package com.dorroria.couplete.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (its purchase data JSON), after IabHelper has
 * verified the signature.
 */
public class Purchase {
    private String mItemType;
    private String mSku;
    private int mPurchaseState;
    private String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // 0 purchased, 1 cancelled, 2 refunded
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }
}
