/*
 * A LinearLayout that keeps at most one RadioButton checked, counting buttons nested at any depth
 * inside it. addView walks each added subtree, gives id-less buttons an ID and hooks every button
 * to this layout's listener, while checkedId records the one checked button. When a button
 * changes, the previous one is unchecked with callbacks suppressed, and registered listeners are
 * told only about checks.
 */
package com.draviria.apple1.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class CustomRadioButtonLayout extends LinearLayout implements OnCheckedChangeListener {

	private List<OnCheckedChangeListener> listeners;
	/**
	 * View.NO_ID means nothing is checked.
	 */
	private int checkedId = View.NO_ID;
	/**
	 * Set while this class unchecks a button itself, so the resulting onCheckedChanged call is
	 * ignored.
	 */
	private boolean suppressCallbacks;

	public CustomRadioButtonLayout(Context context) {
		super(context);
		initListeners();
	}

	public CustomRadioButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	/**
	 * findViewById searches this layout's subtree; a missing view or a non-RadioButton is skipped.
	 */
	private void setCheckedById(int id, boolean value) {
		View match = findViewById(id);
		if ((match != null) && (match instanceof RadioButton)) {
			((RadioButton) match).setChecked(value);
		}
	}

	/**
	 * Only buttons present when the subtree is added are found; children are visited last to
	 * first.
	 */
	private void checkRadioButtonsIn(ViewGroup viewGroup) {
		for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				checkRadioButtonsIn((ViewGroup) child);
			} else if (child instanceof RadioButton) {
				registerRadioButton((RadioButton) child);
			}
		}
	}

	private void registerRadioButton(RadioButton radio) {

		// Gives id-less buttons an ID so checkedId can find them again through findViewById.
		if (radio.getId() == View.NO_ID) {
			radio.setId(radio.hashCode());
		}

		radio.setOnCheckedChangeListener(this);

		// A button added already checked takes over: if A is checked and B arrives checked, A is
		// unchecked silently and checkedId becomes B's ID.
		if (radio.isChecked()) {
			suppressCallbacks = true;
			if (checkedId != View.NO_ID) {
				setCheckedById(checkedId, false);
			}
			suppressCallbacks = false;
			setChecked(radio);
		}
	}

	private void initListeners() {
		if (listeners == null) {
			listeners = new ArrayList<OnCheckedChangeListener>();
		}
	}

	private void setChecked(CompoundButton checked) {
		checkedId = checked.getId();
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void addListener(OnCheckedChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof ViewGroup) {
			checkRadioButtonsIn((ViewGroup) child);
		} else if (child instanceof RadioButton) {
			registerRadioButton((RadioButton) child);
		}
		super.addView(child, index, params);
	}

	/**
	 * Unchecks the current button without notifying listeners and resets checkedId to NO_ID.
	 */
	public void clearChecked() {
		suppressCallbacks = true;
		if (checkedId != View.NO_ID) {
			setCheckedById(checkedId, false);
			checkedId = View.NO_ID;
		}
		suppressCallbacks = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (!suppressCallbacks) {

			suppressCallbacks = true;
			if (checkedId != View.NO_ID) {
				setCheckedById(checkedId, false);
			}
			suppressCallbacks = false;

			// checkedId follows the changed button whether it was checked or unchecked.
			setChecked(buttonView);

			// For B tapped while A is checked: A is unchecked silently, checkedId becomes B's ID,
			// and listeners get (B, true).
			if (isChecked) {
				for (OnCheckedChangeListener l : listeners) {
					l.onCheckedChanged(buttonView, isChecked);
				}
			}
		}
	}

}
