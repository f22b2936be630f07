/*
 * Turns touches into pan gestures, long-press dim toggles and idle and wake events for a
 * ScreenListener. ACTION_DOWN records the start point and arms the long-press runnable, and moving
 * past touchSlop disarms it. ACTION_UP classifies the movement with panFor unless the long press
 * already fired. The idle timer restarts after each touch and when the pad becomes visible, but
 * never in dim mode. Hiding the pad cancels both timers and resets the dim and idle state.
 */
package com.draviria.apple1.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch pad for the TV: a swipe up or down switches the channel, right or left changes the
 * volume. A long press turns dim mode on and off. Without a touch for IDLE_TIME the pad reports
 * idle, and the next touch wakes it up.
 */
public class MultiTouchPanel extends View {

	public static final int PAN_UP = 0;
	public static final int PAN_DOWN = 1;
	public static final int PAN_RIGHT = 2;
	public static final int PAN_LEFT = 3;

	private static final int IDLE_TIME = 5000;

	/**
	 * Optional; every callback site checks it for null.
	 */
	private ScreenListener gestureHandler;
	private final int touchSlop;
	private float startX;
	private float startY;
	/**
	 * The idle timer sets idle, and the next touch or hiding the pad clears it. Each long press
	 * flips dimMode.
	 */
	private boolean idle;
	private boolean dimMode;
	private boolean longPressed;

	private final Runnable idleTimer = new Runnable() {
		@Override
		public void run() {
			idle = true;
			if (gestureHandler != null) {
				gestureHandler.onIdle();
			}
		}
	};

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			dimMode = !dimMode;
			if (gestureHandler != null) {
				if (dimMode) {
					gestureHandler.onDimModeEnabled();
				} else {
					gestureHandler.onDimModeDisabled();
				}
			}
		}
	};

	public MultiTouchPanel(Context context) {
		this(context, null);
	}

	public MultiTouchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Four times the platform touch slop, so only a deliberate swipe counts as a pan or
		// cancels a long press.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	public void setGestureHandler(ScreenListener handler) {
		gestureHandler = handler;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Visibility changes of ancestors are ignored; only this view's own changes start or stop
		// the handler.
		if (gestureHandler == null || changedView != this) {
			return;
		}
		if (visibility == VISIBLE) {
			gestureHandler.onStart();
			restartIdleTimer();
		} else {
			removeCallbacks(idleTimer);
			removeCallbacks(longPress);
			// Leaving the pad gives the screen its own brightness back.
			dimMode = false;
			idle = false;
			gestureHandler.onDimModeDisabled();
			gestureHandler.onStop();
		}
	}

	private void restartIdleTimer() {
		removeCallbacks(idleTimer);
		// No idle timer runs in dim mode, so the pad never reports idle while dimmed.
		if (!dimMode) {
			postDelayed(idleTimer, IDLE_TIME);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (idle) {
					idle = false;
					// Waking is reported only outside dim mode, though idle is cleared either way.
					if (gestureHandler != null && !dimMode) {
						gestureHandler.onWakeUp();
					}
				}
				removeCallbacks(idleTimer);
				startX = event.getX();
				startY = event.getY();
				longPressed = false;
				// If this fires before ACTION_UP, longPressed suppresses the pan on release.
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - startX) > touchSlop || Math.abs(event.getY() - startY) > touchSlop) {
					removeCallbacks(longPress);
				}
				return true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(longPress);
				if (!longPressed) {
					int pan = panFor(event.getX() - startX, event.getY() - startY);
					if (pan >= 0 && gestureHandler != null) {
						gestureHandler.onGesture(pan);
					}
				}
				restartIdleTimer();
				return true;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPress);
				restartIdleTimer();
				return true;
			default:
				return true;
		}
	}

	private int panFor(float dx, float dy) {
		// For example, with touchSlop 32, dx 50 and dy -120 give PAN_UP, because y grows downward
		// and vertical wins ties. A movement under touchSlop in both directions is a tap and
		// yields -1.
		if (Math.max(Math.abs(dx), Math.abs(dy)) < touchSlop) {
			return -1;
		}
		if (Math.abs(dy) >= Math.abs(dx)) {
			return dy < 0 ? PAN_UP : PAN_DOWN;
		}
		return dx > 0 ? PAN_RIGHT : PAN_LEFT;
	}
}
