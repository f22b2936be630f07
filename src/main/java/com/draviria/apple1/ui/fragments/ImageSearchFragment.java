/*
 * Picks a channel icon for the target fragment, either from a web image search or from the device
 * gallery. The view searches at once with the term from the arguments; SearchManager results fill
 * the grid, and tapping one passes its image URL to the target. The gallery button opens a content
 * picker for images, and the returned picture is loaded, scaled and passed to the target as a
 * bitmap. Both paths end by popping the fragment back stack. The target fragment must be a
 * NewChannelFragment, since both paths cast it.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.model.ImageResult;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.SearchCallback;
import com.draviria.apple1.provider.SearchManager;
import com.draviria.apple1.ui.ImageSearchAdapter;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ImageLoader;

import java.util.List;

public class ImageSearchFragment extends Fragment implements OnClickListener, OnItemClickListener, SearchCallback {

	/**
	 * Request code matched in onActivityResult to recognise the gallery pick.
	 */
	private static final int CALLBACK_OPEN_PHOTO = 123;

	/**
	 * Initial term, read from the arguments in onAttach and placed in the search field.
	 */
	private String		  searchTerm;
	private View			resultPanel;
	private GridView		resultGrid;
	private EditText		searchEdit;
	private Button		  openGalleryButton;
	private TextView		engineText;
	/**
	 * Results of the last search. onItemClick indexes this list by grid position, so it must match
	 * what the adapter shows.
	 */
	private List<ImageResult>   imageResults;
	private Context context;

	public ImageSearchFragment(Context context) {
		this.context = context;
	}

	public ImageSearchFragment() {

	}

	private void performSearch() {
		String term = searchEdit.getText().toString();
		// Empty text starts no search.
		if (!TextUtils.isEmpty(term)) {
			searchEdit.clearFocus();
			ImageSearchAdapter adapter = (ImageSearchAdapter) resultGrid.getAdapter();
			if (adapter != null) {
				// Old results are cleared from the grid at once, so they are not shown while the
				// new search runs.
				adapter.setResults(null);
				resultGrid.invalidateViews();
			}
			AppUtils.hideKeyboard(context, searchEdit);
			AnalyticsTracker.logChannelIconSearch();
			SearchManager searchManager = SearchManager.getInstance(getActivity().getApplicationContext());
			// Results come back through onResults, with this fragment as the callback.
			searchManager.search(term, this);
		}
	}

	private void closeScreen() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onEmpty() {

	}

	@Override
	public void onResults(List<ImageResult> results, String provider) {
		// Null results, or results that arrive after the fragment is detached, are dropped.
		if (results != null && isAdded()) {
			imageResults = results;
			ImageSearchAdapter adapter = (ImageSearchAdapter) resultGrid.getAdapter();
			// The first results create the adapter; later results reuse it.
			if (adapter == null) {
				resultGrid.setAdapter(new ImageSearchAdapter(context.getApplicationContext(), imageResults));
			} else {
				adapter.setResults(imageResults);
				resultGrid.invalidateViews();
			}

			// The engine label changes only for a non-empty provider, which is used as the format
			// argument of image_search_engine.
			if (!TextUtils.isEmpty(provider)) {
				engineText.setText(getString(R.string.image_search_engine, provider));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CALLBACK_OPEN_PHOTO:
			// Any result other than OK leaves the icon unchanged but still closes the screen.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						// Load and scale failures, including OutOfMemoryError for a large picture,
						// are caught below and leave the icon unchanged.
						Bitmap original = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
						Bitmap scaled = ImageLoader.scaleBitmap(context, original);
						((NewChannelFragment) getTargetFragment()).setIconBitmap(scaled);
					} catch (Exception e) {
						// ignored
					} catch (OutOfMemoryError e) {

					}
				}
			}
			break;
		}
		// The screen closes after every activity result, whatever the request code.
		closeScreen();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stores the application context, not the activity.
		context = activity.getApplicationContext();
		Bundle args = getArguments();
		if (args != null) {
			// trim() requires extra_search_term to be present whenever arguments exist.
			searchTerm = args.getString("extra_search_term").trim();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intentPhoto = new Intent();
		intentPhoto.setType("image/*");
		intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
		// Any view using this listener opens the picker; only the gallery button registers it.
		startActivityForResult(intentPhoto, CALLBACK_OPEN_PHOTO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.image_serach, container, false);
		resultPanel = layout.findViewById(R.id.search_result_panel);
		resultGrid = (GridView) layout.findViewById(R.id.search_result_grid);
		resultGrid.setOnItemClickListener(this);
		openGalleryButton = (Button) layout.findViewById(R.id.open_gallery_button);
		openGalleryButton.setOnClickListener(this);

		searchEdit = (EditText) layout.findViewById(R.id.search_edit_text);
		searchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// An Enter key-down runs the search and consumes the event; all other key events
				// pass through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					performSearch();
					return true;
				}
				return false;
			}
		});
		searchEdit.setText(searchTerm);

		engineText = (TextView) layout.findViewById(R.id.image_websearch_engine_text);

		// Searches immediately with the term from the arguments; an empty term starts nothing.
		performSearch();

		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the result's URL, not a bitmap, to the target fragment.
		ImageResult result = imageResults.get(position);
		((NewChannelFragment) getTargetFragment()).setIconUrl(result.getImageURL());
		closeScreen();
	}
}
