/*
 * Shows a spinner's adapter in a plain ListView that fills a themed Dialog. The caller sets the
 * adapter and click listener, then shows the dialog. Nothing here dismisses it on a click.
 */
package com.draviria.apple1.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

/**
 * A dialog listing a spinner's choices.
 */
public class SpinnerDialog extends Dialog {

	private final ListView list;

	public SpinnerDialog(Context context, int themeResId) {
		super(context, themeResId);
		list = new ListView(context);
		setContentView(list);
	}

	public void setAdapter(SpinnerAdapter adapter) {
		// The cast only holds for adapters that also implement ListAdapter. Any other
		// SpinnerAdapter throws ClassCastException here.
		list.setAdapter((ListAdapter) adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(listener);
	}
}
