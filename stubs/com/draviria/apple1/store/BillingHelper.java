/* Stand-in for the Play in-app billing helper (billing is a service that is not rebuilt here):
 * set-up succeeds and every answer is unpaid, at once on the caller's thread. Only a test's own
 * call to setPurchasedForTest makes a SKU answer as bought. */
package com.draviria.apple1.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

    private static final Set<String> purchased = new HashSet<>();

    private boolean setUp;

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the stand-in answer sku as bought (or not). */
    public static void setPurchasedForTest(String sku, boolean bought) {
        if (bought) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }

    public void startSetup(SetupListener listener) {
        setUp = true;
        listener.onSetupFinished(new BillingResult(BillingResult.OK));
    }

    public void queryInventoryAsync(InventoryListener listener) {
        checkSetUp();
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK), new Inventory(new HashSet<>(purchased)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData) {
        checkSetUp();
        if (purchased.contains(sku)) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK), new Purchase(sku));
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setUp = false;
    }

    private void checkSetUp() {
        if (!setUp) {
            throw new IllegalStateException("billing is not set up");
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
