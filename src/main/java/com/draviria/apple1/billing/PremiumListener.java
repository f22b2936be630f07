/*
 * Receives premium and feature grant or revocation events from PremiumManager, each tagged with a
 * SKU string.
 */
package com.draviria.apple1.billing;

public interface PremiumListener {

	void onPremiumGranted(String signature);

	void onPremiumRevoked(String signature);

	void onFeatureGranted(String signature);

	void onFeatureRevoked(String signature);

}
