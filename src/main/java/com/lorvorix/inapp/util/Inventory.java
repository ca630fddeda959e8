/*
 * Holds what one inventory query collected: purchases in the order added and SKU details keyed by
 * SKU. Only this package can create or fill it, and the getters return fresh list copies, leaving
 * the stored data unchanged.
 */
package com.lorvorix.inapp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Owned purchases and SKU details gathered by IabHelper.queryInventoryAsync.
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    Inventory() {
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    public List<SkuDetails> getAllSkus() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
