/*
 * Owns at most one banner ad view for its subclasses. setupBanner binds the view from the inflated
 * layout, and the pause, resume and destroy overrides then pass each lifecycle step on to it.
 */
package com.draviria.apple1.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.phone.R;
import com.google.android.gms.ads.AdView;

public class AdBannerFragment extends Fragment {
	
	private AdView adView;

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
	}
	
	protected void setupBanner(View parentView, AdPlacement placement) {
		View adContainer = parentView.findViewById(R.id.adView);
		
		// A layout without an AdView under this id leaves adView null, so every lifecycle override
		// above skips the banner.
		if (adContainer != null && adContainer instanceof AdView) {
			adView = (AdView) adContainer;
			AdManager.bindBanner(getActivity(), adView, placement);
		}
	}
	
}
