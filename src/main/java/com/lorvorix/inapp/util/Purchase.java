/*
 * Parses one purchase's JSON once, in the constructor, into final fields, and keeps the raw JSON
 * and the signature beside them so they can be handed on unchanged. The getters only return what
 * was stored, and toString() shows the item type and raw JSON rather than the parsed values.
 */
package com.lorvorix.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase as reported by INAPP_PURCHASE_DATA, with its signature.
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    // Set by the caller when a failed consumption should be reported again.
    public boolean isReTry;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException here, so no Purchase is built for it; missing keys
        // do not throw, because each opt call gives an empty string or 0 instead.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Takes "token" if present and otherwise falls back to "purchaseToken"; with both keys
        // absent the token is the empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
