/* Stand-in for the Play in-app billing helper's inventory (see BillingHelper): the SKUs bought. */
package com.draviria.apple1.store;

import java.util.Set;

public class Inventory {

    private final Set<String> purchased;

    Inventory(Set<String> purchased) {
        this.purchased = purchased;
    }

    public Purchase getPurchase(String sku) {
        return purchased.contains(sku) ? new Purchase(sku) : null;
    }
}
