// Stand-in for the billing service (in-app billing helper): the owned items a query found.
package com.ixtafen.guoj.canvas.utils.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The purchase of {@code sku}, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory{owned=" + purchases.keySet() + "}";
    }
}
