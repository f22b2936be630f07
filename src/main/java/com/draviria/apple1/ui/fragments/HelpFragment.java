/*
 * Help screen built on GridListFragment: it shows progress, loads the video list through the
 * repository with itself as callback, and displays the items with a VideoAdapter under the help
 * title, layout and banner placement.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.model.BaseItem.DataType;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.VideoAdapter;

import java.util.List;

public class HelpFragment extends GridListFragment {

	public HelpFragment(Context context) {
		this.context = context;
	}

	public HelpFragment() {

	}

	@Override
	protected ArrayAdapter<ContentItem> createAdapter(Context context, List<ContentItem> items) {
		// Each item list handed over by the base class gets its own VideoAdapter.
		return new VideoAdapter(context, 0, items);
	}

	@Override
	protected void setupViews() {
		showProgress();
		repository.loadVideoList(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.help_fragment;
	}

	@Override
	protected DataType getScreen() {
		return DataType.TYPE_VIDEO;
	}

	@Override
	protected AdPlacement getBannerType() {
		return AdPlacement.HELP_SCREEN_BANNER;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.settings_help_title);
	}
}
