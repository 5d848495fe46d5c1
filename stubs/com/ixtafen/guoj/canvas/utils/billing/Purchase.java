// Stand-in for the billing service (in-app billing helper): one owned item.
package com.ixtafen.guoj.canvas.utils.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + "}";
    }
}
