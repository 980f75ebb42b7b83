package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The tests' hand on the billing stand-in's state, which the app's build cannot reach: a
 * purchase the store holds, billing unavailable, and back to a store with billing and no purchase.
 */
public final class StoreState {
    private StoreState() {
    }

    /** The store now holds a purchase of sku under itemType. */
    public static void own(String packageName, String itemType, String sku) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", "subs".equals(itemType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (InAppBillingService.class) {
            Map<String, String> items = InAppBillingService.owned.get(itemType);
            if (items == null) {
                items = new LinkedHashMap<>();
                InAppBillingService.owned.put(itemType, items);
            }
            items.put(sku, json.toString());
        }
    }

    public static void setBillingSupported(boolean supported) {
        synchronized (InAppBillingService.class) {
            InAppBillingService.billingSupported = supported;
        }
    }

    public static void reset() {
        synchronized (InAppBillingService.class) {
            InAppBillingService.owned.clear();
            InAppBillingService.billingSupported = true;
        }
    }
}
