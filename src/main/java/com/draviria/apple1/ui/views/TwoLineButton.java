/*
 * Builds a clickable vertical LinearLayout holding two TextViews, a larger title above a smaller
 * description, whose texts callers set from string resources.
 */
package com.draviria.apple1.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button with a title line and a smaller description line below it.
 */
public class TwoLineButton extends LinearLayout {

	private final TextView title;
	private final TextView description;

	public TwoLineButton(Context context) {
		this(context, null);
	}

	public TwoLineButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// A LinearLayout does not take clicks by default, so without this it would not act as a
		// button.
		setClickable(true);
		title = new TextView(context);
		// Sizes are in scaled pixels, so both lines follow the user's font size setting, with 18
		// sp over 13 sp setting the title apart.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		description = new TextView(context);
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// The order in which the views are added is their vertical order, title first.
		addView(title);
		addView(description);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setDescription(int resId) {
		description.setText(resId);
	}
}
