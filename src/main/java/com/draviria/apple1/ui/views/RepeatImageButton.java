/*
 * Fires performClick when touched, again after 500 ms, and then every 150 ms while the button is
 * held. It does this by reposting the repeater runnable until release or cancel removes it and
 * notifies the listener.
 */
package com.draviria.apple1.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that clicks once when touched and then keeps clicking while it is held. Its
 * listener hears when the touch ends.
 */
public class RepeatImageButton extends ImageButton {

	private static final int FIRST_REPEAT_DELAY = 500;
	private static final int REPEAT_INTERVAL = 150;

	private OnRepeatTouchFinishedListener repeatTouchFinishedListener;

	/**
	 * Reposts itself, so a single removeCallbacks stops the whole chain.
	 */
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			performClick();
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public RepeatImageButton(Context context) {
		super(context);
	}

	public RepeatImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRepeatTouchFinishedListener(OnRepeatTouchFinishedListener listener) {
		repeatTouchFinishedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button gets the default handling: no clicks, no repeats and no finish
		// callback.
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				performClick();
				// For example, holding for one second clicks at 0, 500, 650, 800 and 950 ms.
				postDelayed(repeater, FIRST_REPEAT_DELAY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				removeCallbacks(repeater);
				if (repeatTouchFinishedListener != null) {
					repeatTouchFinishedListener.onRepeatTouchFinished();
				}
				return true;
			default:
				return true;
		}
	}
}
