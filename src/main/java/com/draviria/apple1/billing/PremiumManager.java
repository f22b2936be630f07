/*
 * Tracks whether the premium in-app purchase is owned, keeps that flag in default shared
 * preferences and reports changes to registered listeners. initBilling builds the BillingHelper
 * with a key decoded by XorBase64Codec, and its setup callback starts an inventory query. If the
 * purchase is found, the query saves the flag and uploads the user profile; otherwise it asks the
 * cloud repository, which answers through onUserAppTypeChecked. startPurchase and onActivityResult
 * drive the purchase flow, whose result also saves the flag. release disposes the helper, and
 * every billing callback checks billing for null, so callbacks that arrive afterwards do nothing.
 */
package com.draviria.apple1.billing;

import android.Manifest;
import android.accounts.AccountsException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AccountUtils;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.AuthCallback;
import com.draviria.apple1.permission.PermissionCallback;
import com.draviria.apple1.permission.PermissionManager;
import com.draviria.apple1.store.BillingHelper;
import com.draviria.apple1.store.BillingResult;
import com.draviria.apple1.store.Inventory;
import com.draviria.apple1.store.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PremiumManager implements AuthCallback {

	/**
	 * The context given on the first getInstance call is kept for good and later contexts are
	 * ignored; whether it is an Activity decides if a purchase asks for the accounts permission.
	 */
	private static PremiumManager instance;
	private Context context;
	private BillingHelper billing;
	private AppRepository cloudSync;
	/**
	 * Every add, remove and notify synchronizes on this list, so registration and dispatch never
	 * interleave across threads.
	 */
	private final List<PremiumListener> listeners;

	private PremiumManager(Context context) {
		this.context = context;
		listeners = new ArrayList<PremiumListener>();
	}

	public static PremiumManager getInstance(Context context) {
		if (instance == null)
			instance = new PremiumManager(context);
		return instance;
	}

	/**
	 * Iterates the list directly while holding its lock, so listeners must not add or remove
	 * listeners from inside these callbacks.
	 */
	private void notifyPremium(boolean purchased, String sku) {
		synchronized (listeners) {
			for (PremiumListener listener : listeners) {
				if (purchased)
					listener.onPremiumGranted(sku);
				else
					listener.onPremiumRevoked(sku);
			}
		}
	}

	private boolean isPurchaseValid(Purchase p) { return true; }

	@SuppressLint("CommitPrefEdits")
	private void savePremium(boolean purchased) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("feature_premium_app", purchased);
		editor.commit();
	}

	/**
	 * Same dispatch as notifyPremium but for the feature callbacks; it serves the setup-failure,
	 * inventory and cloud app-type paths, while notifyPremium only follows a purchase.
	 */
	private void notifyFeature(boolean purchased, String sku) {
		synchronized (listeners) {
			for (PremiumListener listener : listeners) {
				if (purchased)
					listener.onFeatureGranted(sku);
				else
					listener.onFeatureRevoked(sku);
			}
		}
	}

	/*
	 * AuthCallback methods
	 */

	@Override
	public void onUserAppTypeChecked(boolean premium) {
		// Reached after checkUserAppType in the inventory path; the cloud answer overwrites the
		// local flag in either direction, so a false answer revokes premium stored earlier.
		savePremium(premium);
		notifyFeature(premium, "feature_premium_app");
	}

	@Override
	public void onSuccess() { }

	@Override
	public void onFailure() { }

	/*
	 * Public methods
	 */

	public void startPurchase(Activity activity) {
		// Skipped when premium is already stored, or when there is no helper (before initBilling
		// or after release). 12233 is the request code, so the activity must forward that result
		// to onActivityResult; an IllegalStateException while launching is swallowed and no
		// listener hears of it.
		if (!isPremium() && billing != null)
			try {
				billing.launchPurchaseFlow(activity, "feature_premium_app", 12233, purchaseListener, "");
			} catch (IllegalStateException e) { }
	}

	/**
	 * A listener already registered (by equals) is not added again, so each one is called at most
	 * once per event.
	 */
	public void addListener(PremiumListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Hands the result to the helper and returns its answer; returns false when there is no
	 * helper, before initBilling or after release.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null)
			return billing.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	public void removeListener(PremiumListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Does nothing while a helper exists; after release it builds a fresh one. The application
	 * context must be a BaseApplication or the cast throws ClassCastException.
	 */
	public void initBilling() {
		if (billing == null) {
			// cloudSync is assigned only here, so the purchase and inventory callbacks depend on
			// initBilling having run first.
			cloudSync = ((BaseApplication) context.getApplicationContext()).getAuthenticator();
			// The helper key is XOR-decoded at runtime from two string resources: the encoded
			// value first, then the mask.
			billing = new BillingHelper(
					context,
					XorBase64Codec.decode(context.getString(R.string.iap_app_key), context.getString(R.string.iap_key)));
			billing.startSetup(new BillingHelper.SetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {
					// A failed setup, or a release during setup, reports the feature as revoked
					// without changing the stored flag; success continues with the inventory
					// query.
					if (!result.isSuccess() || billing == null)
						notifyFeature(false, "feature_premium_app");
					else
						billing.queryInventoryAsync(inventoryListener);
				}
			});
		}
	}

	/**
	 * Reads only the stored flag, false by default, so it shows the last saved purchase, inventory
	 * or cloud answer and never queries billing live.
	 */
	public boolean isPremium() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean value = settings.getBoolean("feature_premium_app", false);
		return value;
	}

	/*
	 * Inner classes
	 */

	private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

		// Ends the flow started by startPurchase; failures and results that arrive after release
		// are dropped without notifying anyone.
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase p) {
			if (billing == null || result.isFailure())
				return;

			if (!isPurchaseValid(p))
				return;

			// flag and signature stay false and null unless the premium SKU was bought, so any
			// other SKU or a null purchase produces onPremiumRevoked(null).
			boolean flag = false;
			String signature = null;
			if (p != null && "feature_premium_app".equals(p.getSku())) {
				savePremium(true);
				flag = true;
				signature = "feature_premium_app";
				// With an Activity context, GET_ACCOUNTS is requested first and the profile is
				// uploaded only when it is granted; a denial leaves the purchase saved locally but
				// not uploaded. Any other context uploads at once.
				if (context instanceof Activity) {
					PermissionManager.getInstance().requestPermission(
							(Activity) context,
							Manifest.permission.GET_ACCOUNTS,
							133,
							new PermissionCallback() {
								
								@Override
								public void onGranted(int requestCode) {
									// Grants for other request codes are ignored, because this
									// callback belongs to request 133.
									if (133 != requestCode)
										return;
									
									// An AccountsException skips the upload silently; the local
									// flag was already saved above.
									try {
										String username = AccountUtils.getAccountKey(context);
										cloudSync.saveUserProfile(username, AppUtils.getAppType(context));
									} catch (AccountsException e) { }									
								}
								
								@Override
								public void onDenied(int requestCode) { }
								
							});
				}
				else
					try {
						String username = AccountUtils.getAccountKey(context);
						cloudSync.saveUserProfile(username, AppUtils.getAppType(context));
					} catch (AccountsException e) { }
			}

			// Listeners are told after the flag is saved, possibly before the permission-gated
			// upload has happened.
			notifyPremium(flag, signature);
		}
	};

	private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		// Runs only after a successful setup in initBilling.
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			if (billing == null || result.isFailure())
				return;

			Purchase p = inv.getPurchase("feature_premium_app");
			boolean premium = p != null && isPurchaseValid(p);
			String username = null;
			// If no account is found, username stays null and is still passed to the repository
			// below.
			try {
				username = AccountUtils.getAccountKey(context);
			} catch (AccountsException e) { }

			// Owned: save, notify and upload. Not owned: the local flag is left alone here and the
			// decision goes to the cloud, which calls onUserAppTypeChecked on this singleton.
			if (premium) {
				savePremium(premium);
				notifyFeature(premium, "feature_premium_app");
				cloudSync.saveUserProfile(username, AppUtils.getAppType(context));
			}
			else
				cloudSync.checkUserAppType(username, instance, AppUtils.getAppType(context));
		}
	};

	/**
	 * Nulling billing makes pending callbacks return early; an IllegalArgumentException from
	 * dispose is swallowed. Listeners and cloudSync are kept, and initBilling may be called again.
	 */
	public void release() {
		if (billing != null) {
			try {
				billing.dispose();
			} catch (IllegalArgumentException e) { }
			billing = null;
		}
	}
}
