// Stand-in for Google Analytics of Google Play services (not served): hits are built and dropped.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers product-action parameters under their hit keys; build() hands back a copy, which
 * HitBuilder.build merges into the hit.
 */
public class ProductAction {
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> map = new HashMap<>();

    public ProductAction(String action) {
        map.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        map.put("&ti", transactionId);
        return this;
    }

    public ProductAction setProductActionList(String productActionList) {
        map.put("&pal", productActionList);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        map.put("&tr", Double.toString(revenue));
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        map.put("&ta", affiliation);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
