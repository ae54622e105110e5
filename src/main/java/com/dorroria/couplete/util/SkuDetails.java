/*
 * Parses one product entry from the billing service's details JSON into its SKU, price and
 * description, which Inventory indexes by SKU.
 */
package com.dorroria.couplete.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service lists it (its details JSON).
 */
public class SkuDetails {
    private String mSku;
    private String mPrice;
    private String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // optString gives an empty string for a missing field, so only JSON that does not parse
        // throws.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
