/*
 * Holds the purchases BillingHelper loads, keyed by each purchase's SKU. hasPurchase is a key
 * lookup, and adding a second purchase with the same SKU replaces the first.
 */
package com.lorrelio.manly_pro.utils.showme;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String,Object> skuMap= new HashMap<String,Object>();
    Map<String,Purchase> purchaseMap = new HashMap<String,Purchase>();

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public void addPurchase(Purchase p){
        purchaseMap.put(p.getSku(), p);
    }

    @Override
    public String toString() {
        return "Inventory{" +
                "mSkuMap=" + skuMap +
                ", mPurchaseMap=" + purchaseMap +
                '}';
    }
}
