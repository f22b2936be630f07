/*
 * FAQ screen built on GridListFragment. It loads the FAQ list through the repository and filters
 * it live as the user types in the search field. Each text change builds a new list of the items
 * whose title or description contains the typed text, ignoring case, and sets a fresh FaqAdapter
 * on the grid. Filtering always starts from the inherited items, so each keystroke filters the
 * full list rather than the previous result.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.model.BaseItem.DataType;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FaqAdapter;
import com.draviria.apple1.account.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends GridListFragment implements TextWatcher {

	public FaqFragment(Context context) {
		this.context = context;
	}

	public FaqFragment() {

	}

	/**
	 * Returns an empty list while items has not been loaded yet.
	 */
	private ArrayList<ContentItem> filterItems(String constraint) {
		ArrayList<ContentItem> filteredList = new ArrayList<ContentItem>();
		if (items != null) {
			for (ContentItem item : items) {
				String title = item.getTitle();
				String description = item.getDescription();
				// An item matches if either its title or its description contains the constraint.
				if (AppUtils.containsIgnoreCase(title, constraint) || AppUtils.containsIgnoreCase(description, constraint)) {
					filteredList.add(item);
				}
			}
		}
		return filteredList;
	}

	@Override
	protected ArrayAdapter<ContentItem> createAdapter(Context context, List<ContentItem> items) {
		return new FaqAdapter(context, 0, items);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// ignored
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// ignored
	}

	@Override
	protected void setupViews() {
		showProgress();
		// Shows progress, then passes this fragment as the callback for the FAQ list load.
		repository.loadFaqList(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.faq_fragment;
	}

	@Override
	protected DataType getScreen() {
		return DataType.TYPE_FAQ;
	}

	@Override
	protected AdPlacement getBannerType() {
		return AdPlacement.FAQ_SCREEN_BANNER;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.settings_faq_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		// The search listener is attached only when the base class returned a layout.
		if (layout != null) {
			EditText searchText = (EditText) layout.findViewById(R.id.search_faq);
			searchText.addTextChangedListener(this);
		}
		return layout;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		List<ContentItem> newItems = filterItems(s.toString());
		// A new adapter is created on each change rather than updating the old one; it uses the
		// fragment's context field.
		ArrayAdapter<ContentItem> adapter = createAdapter(context, newItems);
		gridView.setAdapter(adapter);
	}
}
