/*
 * Wraps one product-details JSON string with its item type, parsing only productId as the SKU and
 * keeping the text itself unchanged.
 */
package com.lorvorix.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

// One entry of DETAILS_LIST; toString() gives back the JSON as received.
public class SkuDetails {
    private final String mItemType;
    private final String mJson;
    private final String mSku;

    public SkuDetails(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mJson = json;
        // Bad JSON throws; a missing productId gives an empty SKU.
        mSku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
