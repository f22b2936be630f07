/*
 * Keeps one app-wide panel of three swipeable key pads over the main remote screen. attach must
 * run first for each activity: it inflates the hidden panel, places it, builds the pads and sets
 * up the pager. Until then, show does nothing. show and hide switch the panel's visibility and
 * record the mode, which canDismiss checks. The scroll listener dims the panel while a list
 * scrolls beneath it.
 */
package com.draviria.apple1.ui.overlay;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.SmartPadPagerAdapter;
import com.draviria.apple1.ui.fragments.MediaControlFragment;
import com.draviria.apple1.ui.fragments.NumPadFragment;
import com.draviria.apple1.ui.fragments.SmartPadFragment;

import java.util.ArrayList;

/**
 * The panel of key pads over the main remote screen: the number pad, the smart pad and the media
 * pad, one page each. show(mode) opens it at page mode (-1 keeps the last page). A panel opened
 * at the smart pad to walk a menu the TV shows (mode 1) stays up when another screen opens; only
 * the user closes it.
 */
public class OverlayManager {

	public static final int PAGE_NUMBERS = 0;
	public static final int PAGE_SMART = 1;
	public static final int PAGE_MEDIA = 2;

	/**
	 * Single instance for the whole process. It keeps the views of the last attached activity, so
	 * attach must run again after an activity is re-created.
	 */
	private static OverlayManager instance;

	private View panel;
	private ViewPager pager;
	private NumPadFragment numPad;
	/**
	 * -1 means no mode was chosen or the panel is hidden; otherwise it holds the mode passed to
	 * show.
	 */
	private int shownMode = -1;

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The panel gives way while the channel grid scrolls underneath it.
			if (panel != null && panel.getVisibility() == View.VISIBLE) {
				// 0.2 while the list scrolls or flings, and fully opaque again once it is idle. A
				// hidden panel is left alone.
				panel.setAlpha(scrollState == SCROLL_STATE_IDLE ? 1f : 0.2f);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private OverlayManager() {
	}

	/**
	 * context is not used. synchronized so that two first calls cannot create two instances.
	 */
	public static synchronized OverlayManager getInstance(Context context) {
		if (instance == null) {
			instance = new OverlayManager();
		}
		return instance;
	}

	/**
	 * Adds the panel, hidden, right over the screen's main layout, so what the screen lays over
	 * that layout (the dim and the gesture pad) also covers the panel.
	 */
	public void attach(FragmentActivity activity) {
		// Inflated without a parent, so its layout params are supplied at addView.
		panel = activity.getLayoutInflater().inflate(R.layout.overlay_panel, null);
		panel.setVisibility(View.GONE);
		View mainLayout = activity.findViewById(R.id.main_layout);
		ViewGroup screen = (ViewGroup) mainLayout.getParent();
		// Index plus one puts the panel directly above main_layout in drawing order, and below any
		// later siblings.
		screen.addView(panel, screen.indexOfChild(mainLayout) + 1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ArrayList<Fragment> pads = new ArrayList<Fragment>();
		numPad = new NumPadFragment(activity);
		pads.add(numPad);
		pads.add(new SmartPadFragment(activity));
		pads.add(new MediaControlFragment(activity));
		// Pads the framework brings back after a re-creation have no service; these take their place.
		FragmentManager fragments = activity.getSupportFragmentManager();
		FragmentTransaction restored = fragments.beginTransaction();
		// Removes fragments left in the pager container by an earlier instance. commitNow applies
		// the removal before setAdapter adds the new pads.
		for (Fragment pad : fragments.getFragments()) {
			if (pad.getId() == R.id.overlay_pager) {
				restored.remove(pad);
			}
		}
		restored.commitNow();
		pager = (ViewPager) panel.findViewById(R.id.overlay_pager);
		pager.setAdapter(new SmartPadPagerAdapter(fragments, pads, activity));
		// The pager starts on the smart pad, and resetting shownMode lets the fresh panel be
		// dismissed.
		pager.setCurrentItem(PAGE_SMART);
		shownMode = -1;
	}

	public AbsListView.OnScrollListener getScrollListener() {
		return scrollListener;
	}

	public void show(int mode) {
		if (panel == null) {
			return;
		}
		shownMode = mode;
		// Text can't be typed to an infrared device.
		numPad.updateButtons();
		// Out-of-range modes such as -1 keep the current page, so show(-1) reopens the panel at
		// the page last seen.
		if (mode >= 0 && mode < pager.getAdapter().getCount()) {
			pager.setCurrentItem(mode);
		}
		// Alpha is reset because the scroll listener may have left it at 0.2.
		panel.setAlpha(1f);
		panel.setVisibility(View.VISIBLE);
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(200);
		panel.startAnimation(fadeIn);
	}

	public void hide() {
		if (panel != null) {
			// Clearing the animation first stops a running fade-in from drawing the panel after it
			// is hidden.
			panel.clearAnimation();
			panel.setVisibility(View.GONE);
		}
		shownMode = -1;
	}

	public boolean canDismiss() {
		// Only the smart pad mode blocks dismissal. After hide, shownMode is -1, so this returns
		// true.
		return shownMode != PAGE_SMART;
	}
}
