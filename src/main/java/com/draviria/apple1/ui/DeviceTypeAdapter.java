/*
 * Spinner adapter of plain strings that uses the platform spinner item layout whenever the caller
 * passes 0 as the resource.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The choices of a spinner (TV series, Tasker sources and commands). Callers pass no item layout
 * (0), so the closed spinner shows each choice in the platform's spinner item.
 */
public class DeviceTypeAdapter extends ArrayAdapter<String> {

	public DeviceTypeAdapter(Context context, int resource, String[] items) {
		super(context, resource != 0 ? resource : android.R.layout.simple_spinner_item, items);
	}
}
