/*
 * A ViewPager applies this to each tutorial page on every scroll step. It fades each page by its
 * distance from the centre and slides any phone pictures the page contains.
 */
package com.draviria.apple1.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.draviria.apple1.phone.R;

/**
 * Fades the tutorial pages in and out while they are swiped, and moves the phone pictures a bit
 * faster than the rest of the page.
 */
public class TutorialPageTransformer implements ViewPager.PageTransformer {

	private static final int[] PHONE_IMAGES = {R.id.tutorial_start_phone_image, R.id.tutorial_mid_phone_image,
			R.id.tutorial_end_phone_image};

	@Override
	public void transformPage(View page, float position) {
		// Pages a full width or more away are made fully transparent and left unmoved.
		if (position <= -1f || position >= 1f) {
			page.setAlpha(0f);
			return;
		}
		// For example, position 0.25 gives alpha 0.75 and shifts the phone pictures by an eighth
		// of the page width, toward the side the page is on.
		page.setAlpha(1f - Math.abs(position));
		for (int id : PHONE_IMAGES) {
			View image = page.findViewById(id);
			if (image != null) {
				image.setTranslationX(position * page.getWidth() / 2f);
			}
		}
	}
}
