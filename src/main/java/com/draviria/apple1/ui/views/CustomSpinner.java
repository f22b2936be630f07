/*
 * A Spinner that replaces its default popup with a SpinnerDialog showing the same adapter;
 * choosing an item there sets the selection and closes the dialog.
 */
package com.draviria.apple1.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Spinner;

import com.draviria.apple1.phone.R;

public class CustomSpinner extends Spinner implements OnItemClickListener {

	/**
	 * Non-null only while a dialog opened by performClick is waiting for a choice.
	 */
	private SpinnerDialog dialog;
	/**
	 * -1 keeps the dialog window's default width; other values are in pixels.
	 */
	private int dialogWidth = -1;

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The null check ignores clicks once the dialog has been dismissed.
		if (dialog != null) {
			setSelection(position);
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean performClick() {
		Context context = getContext();
		// A new dialog is built on each click; super.performClick is not called, so the default
		// popup never opens.
		dialog = new SpinnerDialog(context, R.style.SpinnerDialogTheme);
		dialog.setAdapter(getAdapter());
		dialog.setOnItemClickListener(this);
		if (dialogWidth != -1) {
			dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialog.show();
		return true;
	}

	public void setDialogWidth(int dialogWidth) {
		this.dialogWidth = dialogWidth;
	}
}
