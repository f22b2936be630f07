/* Stand-in for the Play in-app billing helper's purchase (see BillingHelper). */
package com.draviria.apple1.store;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
