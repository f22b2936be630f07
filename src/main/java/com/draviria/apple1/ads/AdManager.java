/*
 * Shows Google Mobile Ads interstitials and banners only when two checks pass: the user is not
 * premium, and the cloud repository enables the given placement under the ads prefix resource.
 * Interstitials are cached statically, one per placement. preloadInterstitial creates one and
 * starts loading it. showInterstitial shows it once it has loaded and then drops it, so the next
 * preload makes a fresh one.
 */
package com.draviria.apple1.ads;

import android.content.Context;
import android.view.View;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.billing.PremiumManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

public class AdManager {
    
    /**
     * Shared across all callers and contexts, with at most one entry per placement.
     */
    private static HashMap<AdPlacement, InterstitialAd> interstitials = new HashMap<>();

    private static AdRequest newAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * For premium users this returns before clearing, so any cached interstitials stay in place.
     */
    public static void releaseAds(Context context) {
        if (isPremium(context))
            return;
        interstitials.clear();
    }

    public static void preloadInterstitial(Context context, int unit, AdPlacement placement) {
        if (isPremium(context))
            return;
        if (!(((BaseApplication) context.getApplicationContext()).getAuthenticator().isEnabledFor(placement, context.getString(R.string.ads_prefix))))
            return;
        InterstitialAd interstitial = interstitials.get(placement);
        // An existing entry for the placement, loaded or not, blocks a new request.
        if (interstitial != null)
            return;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getResources().getString(unit));
        interstitial.loadAd(newAdRequest());
        interstitials.put(placement, interstitial);
    }

    public static void showInterstitial(Context context, AdPlacement placement) {
        if (isPremium(context))
            return;
        InterstitialAd interstitial = interstitials.get(placement);
        // An ad that is still loading stays cached and is neither shown nor removed; once loaded
        // it is removed even when the placement is now disabled and nothing is shown.
        if (interstitial != null && interstitial.isLoaded()) {
            if (((BaseApplication) context.getApplicationContext()).getAuthenticator()
                    .isEnabledFor(placement, context.getString(R.string.ads_prefix)))
                interstitial.show();
            interstitials.remove(placement);
        }
    }

    public static void bindBanner(Context context, AdView bannerView, AdPlacement placement) {
        if (isPremium(context))
            bannerView.setVisibility(View.GONE);
        else if (((BaseApplication) context.getApplicationContext()).getAuthenticator()
                .isEnabledFor(placement, context.getString(R.string.ads_prefix)))
            loadBanner(bannerView);
        else
            bannerView.setVisibility(View.GONE);
    }

    private static void loadBanner(AdView bannerView) {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.loadAd(newAdRequest());
    }

    private static boolean isPremium(Context context) {
        return PremiumManager.getInstance(context).isPremium();
    }

}
