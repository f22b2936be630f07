/*
 * Abstract base for grid screens of content items. A subclass supplies the layout, title, screen
 * type, banner placement, extra view setup and adapter. This class inflates the layout, wires the
 * grid, progress bar and banner, and logs that the screen was opened. It is also the ListCallback
 * for loads: onLoaded or onEmpty hide the progress bar, and onLoaded shows the list through the
 * subclass adapter and marks the screen's data as seen. A tap logs the clicked item and opens its
 * link.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.ListCallback;
import com.draviria.apple1.model.BaseItem.DataType;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;

import java.util.List;

public abstract class GridListFragment extends AdBannerFragment implements AdapterView.OnItemClickListener, ListCallback<ContentItem> {

	protected GridView gridView;
	private ProgressBar progressBar;
	protected List<ContentItem> items;
	protected AppRepository repository;
	protected Context context;

	protected abstract ArrayAdapter<ContentItem> createAdapter(Context context,
	                                                           List<ContentItem> items);

	protected abstract int getLayoutId();

	protected abstract DataType getScreen();

	protected abstract void setupViews();

	protected abstract String getTitle();

	protected abstract AdPlacement getBannerType();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the application context is stored, so onCreateView and the adapters built in
		// onLoaded use it rather than the activity. onAttach runs before onCreateView, so it is
		// set in time.
		this.context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(getLayoutId(), container, false);
		gridView = (GridView) layout.findViewById(R.id.content_list);
		gridView.setOnItemClickListener(this);
		progressBar = (ProgressBar) layout.findViewById(R.id.loading_progress);
		// onLoaded calls repository, so results must not be delivered before the view is created.
		repository = ((RemoteApplication) context.getApplicationContext()).getAuthenticator();
		TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);

		if (titleView != null) {
			titleView.setText(getTitle());
		}

		// setupViews runs after gridView, progressBar and repository are assigned, so a subclass
		// can use all three there.
		setupViews();
		setupBanner(layout, getBannerType());
		AnalyticsTracker.logBackendContentOpened(getScreen());

		return layout;
	}

	protected void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideProgress() {
		// INVISIBLE keeps the progress bar's space, so the layout does not jump when loading ends.
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onEmpty() {
		// An empty result only hides progress and leaves items and any earlier adapter as they
		// were.
		hideProgress();
	}

	@Override
	public void onLoaded(List<ContentItem> result) {
		hideProgress();
		// Kept whole for the FAQ filter; onItemClick reads the item from the adapter shown, which
		// may hold a filtered list.
		items = result;
		ArrayAdapter<ContentItem> gridAdapter = createAdapter(context, result);
		gridView.setAdapter(gridAdapter);
		repository.markDataSeen(getScreen());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Until a non-empty list has loaded, taps do nothing.
		if (items != null && !items.isEmpty()) {
			// The item comes from the grid's own adapter, so a filtered adapter still yields the
			// tapped item.
			ContentItem item = (ContentItem) parent.getItemAtPosition(position);
			AnalyticsTracker.logBackendContentClicked(getScreen(), item.title);
			openLink(item.link);
		}
	}

	private void openLink(String link) {
		// A null or empty link is ignored; otherwise ACTION_VIEW asks the system for an activity
		// that can show the URI.
		if (!TextUtils.isEmpty(link)) {
			Intent webIntent =
					new Intent(Intent.ACTION_VIEW, Uri.parse(link));

			startActivity(webIntent);
		}
	}

}
