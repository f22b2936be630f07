/*
 * Hosts a slide-out panel, the first child, that moves sideways as its left margin changes between
 * minus its measured width (hidden) and zero (fully shown). The layout's own width follows
 * currentWidth: a thin closeTouchArea strip while closed, and the panel width plus openTouchArea
 * while opening or open, so the touch surface grows with the panel. A touch drags the panel
 * directly, and on release SlideAnimation snaps it open or closed; open and close animate the same
 * way. During a slide the panel is swapped for a bitmap snapshot, which is restored when the
 * animation ends.
 */
package com.draviria.apple1.ui.smartbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Smart Bar Layout. 
 * 
 */
public class SmartActionBarLayout extends RelativeLayout implements AnimationListener {

	/**
	 * Settled states accept a new touch-down; the transition states are entered on touch-down and
	 * held until the snap animation ends.
	 */
	public enum SlideState {
		STATE_CLOSED, STATE_OPEN_TRANSITION, STATE_CLOSE_TRANSITION, STATE_OPEN
	}

	private static class SlideAnimation extends Animation {
		private View view;
		private float targetMargin;

		public SlideAnimation(View view) {
			this.view = view;
		}

		private void setTargetMargin(float targetMargin) {
			this.targetMargin = targetMargin;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Each frame moves from the margin the previous frame left, not from a fixed start, so
			// the motion slows near the target and lands on it exactly at time 1. For example,
			// from -200 towards 0 at time 0.5 the margin becomes (int)(200 * 0.5) - 200 = -100.
			layoutParams.leftMargin = (int) ((targetMargin - layoutParams.leftMargin) * interpolatedTime)
					+ layoutParams.leftMargin;

			view.setLayoutParams(layoutParams);
		}
	}

	private SlideState state = SlideState.STATE_CLOSED;
	private int currentWidth;

	private boolean opened;
	private AtomicBoolean backgroundCaptured = new AtomicBoolean();
	private View firstChild;
	private boolean initialized;
	private AnimationListener userAnimationListener;
	private int touchStartX;
	private SlideAnimation slideAnimation;
	private int openTouchArea;
	private int closeTouchArea;

	public SmartActionBarLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SmartActionBarLayout, 0, 0);
		if (styledAttrs != null) {
			try {
				// getDimension returns pixels, and the defaults 20 and 50 are used as raw pixels
				// when the attributes are unset.
				openTouchArea = (int) styledAttrs.getDimension(R.styleable.SmartActionBarLayout_openTouchArea, 20);
				closeTouchArea = (int) styledAttrs.getDimension(R.styleable.SmartActionBarLayout_closeTouchArea, 50);
			} finally {
				styledAttrs.recycle();
			}
		}
	}

	private int measureWidth(final int measureSpec) {
		return resolveWidth(measureSpec, currentWidth);
	}

	/**
	 * EXACTLY takes the parent's size, AT_MOST caps the content width by it, and UNSPECIFIED keeps
	 * the content width. For example, content 50 under AT_MOST 300 gives 50.
	 */
	private int resolveWidth(final int measureSpec, final int contentWidth) {
		int result = contentWidth;
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(contentWidth, specSize);
			break;
		}
		return result;
	}

	private void setChildrenVisibility(final ViewGroup parent, final int visibility) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View childView = parent.getChildAt(i);
			childView.setVisibility(visibility);
		}
	}

	private void slideTo(final boolean open) {
		clearAnimation();
		opened = open;
		final float targetMargin = open ? getOpenMarginLeft() : getCloseMarginLeft();
		if (slideAnimation != null) {
			slideAnimation.setTargetMargin(targetMargin);
			startAnimation(slideAnimation);
		}
	}

	/**
	 * Runs once, on the first measure after super.onMeasure, so the panel already has a measured
	 * width; the panel starts hidden at minus that width.
	 */
	private void setupSlide() {
		if (!initialized) {
			currentWidth = closeTouchArea;
			View firstChild = getFirstChild();
			slideAnimation = new SlideAnimation(firstChild);
			slideAnimation.setDuration(300);
			slideAnimation.setAnimationListener(this);
			LayoutParams layoutParams = (LayoutParams) firstChild.getLayoutParams();
			layoutParams.leftMargin = getCloseMarginLeft();
			firstChild.setLayoutParams(layoutParams);
			initialized = true;
		}
	}

	/**
	 * Replaces the panel's children by a snapshot bitmap of the panel while it slides.
	 */
	private void captureBackground() {
		// getAndSet makes a slide take only one snapshot, and if no bitmap can be made the flag is
		// reset so a later call tries again.
		if (!backgroundCaptured.getAndSet(true)) {
			if (firstChild == null) {
				firstChild = getFirstChild();
			}
			Bitmap bitmap = ImageLoader.viewToBitmap(firstChild);
			boolean hasBgr = false;
			if (bitmap != null) {
				// setBackground exists from Jelly Bean on; older releases use
				// setBackgroundDrawable.
				if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					firstChild.setBackground(new BitmapDrawable(getResources(), bitmap));
					hasBgr = true;
				} else {
					firstChild.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
					hasBgr = true;
				}
			}
			if (hasBgr) {
				setChildrenVisibility((ViewGroup) firstChild, View.GONE);
			} else {
				backgroundCaptured.set(false);
			}
		}
	}

	private void restoreBackground() {
		if (backgroundCaptured.getAndSet(false)) {
			if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				firstChild.setBackground(null);
			} else {
				firstChild.setBackgroundDrawable(null);
			}
			setChildrenVisibility((ViewGroup) firstChild, View.VISIBLE);
		}
	}

	private void prepareOpen() {
		currentWidth = getFirstChild().getMeasuredWidth() + openTouchArea;
		invalidate();
	}

	private void prepareClose() {
		currentWidth = closeTouchArea;
		invalidate();
	}

	private int getCloseMarginLeft() {
		int firstChildWidth = getFirstChild().getMeasuredWidth();
		return -firstChildWidth;
	}

	private View getFirstChild() {
		if (firstChild == null) {
			firstChild = getChildAt(0);
		}
		return firstChild;
	}

	private int getOpenMarginLeft() {
		return 0;
	}

	public void open() {
		if (!opened) {
			captureBackground();
			prepareOpen();
			slideTo(true);
		}
	}

	public void close(AnimationListener userAnimationListener) {
		if (opened) {
			// The listener is held until the animation ends, called once there, then cleared.
			this.userAnimationListener = userAnimationListener;
			captureBackground();
			slideTo(false);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// opened already holds the target chosen in slideTo, so it tells which way the animation
		// went.
		if (opened) {
			state = SlideState.STATE_OPEN;
		} else {
			state = SlideState.STATE_CLOSED;
			prepareClose();
		}
		restoreBackground();
		if (userAnimationListener != null) {
			userAnimationListener.onAnimationEnd(animation);
			userAnimationListener = null;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setupSlide();

		int width = measureWidth(widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		// Raw screen coordinates keep the drag reference steady even though the panel under the
		// finger is moving.
		int x = (int) event.getRawX();
		if (isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touch-down is taken only in a settled state, so a press during a snap animation
				// is ignored until onAnimationEnd settles the state.
				if (SlideState.STATE_CLOSED.equals(state) || SlideState.STATE_OPEN.equals(state)) {
					if (getFirstChild() != null) {
						touchStartX = x;
						captureBackground();
					}
					if (SlideState.STATE_CLOSED.equals(state)) {
						state = SlideState.STATE_OPEN_TRANSITION;
						prepareOpen();
					} else if (SlideState.STATE_OPEN.equals(state)) {
						state = SlideState.STATE_CLOSE_TRANSITION;
					}
					result = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (SlideState.STATE_OPEN_TRANSITION.equals(state) || SlideState.STATE_CLOSE_TRANSITION.equals(state)) {
					View firstChild = getFirstChild();
					if (firstChild != null) {
						LayoutParams layoutParams = (LayoutParams) firstChild.getLayoutParams();
						if (SlideState.STATE_OPEN_TRANSITION.equals(state)) {
							// Opening measures the drag from the hidden position. With a 200-pixel
							// panel, a 50-pixel drag right gives -150, clamped into -200..0.
							int offset = x - touchStartX + getCloseMarginLeft();
							layoutParams.leftMargin = Math.max(Math.min(offset, getOpenMarginLeft()),
									getCloseMarginLeft());
						} else if (SlideState.STATE_CLOSE_TRANSITION.equals(state)) {
							// Closing starts from fully shown, so the drag itself is the margin:
							// an 80-pixel drag left gives -80, clamped the same way.
							int offset = x - touchStartX;
							layoutParams.leftMargin = Math.min(Math.max(offset, getCloseMarginLeft()),
									getOpenMarginLeft());
						}
						firstChild.setLayoutParams(layoutParams);
						invalidate();
					}
				}
				result = true;
				break;
			case MotionEvent.ACTION_UP:
				if (SlideState.STATE_OPEN_TRANSITION.equals(state) || SlideState.STATE_CLOSE_TRANSITION.equals(state)) {
					LayoutParams layoutParams = (LayoutParams) getFirstChild().getLayoutParams();
					// Opens when at least half of the panel is visible, closes otherwise.
					slideTo(layoutParams.leftMargin >= -getChildAt(0).getMeasuredWidth() / 2);
					result = true;
				}
				break;
			default:
				break;
			}
		}
		return result;
	}
}
