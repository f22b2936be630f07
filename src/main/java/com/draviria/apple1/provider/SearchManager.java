/*
 * Runs an image query against the available providers in turn. getInstance creates the shared
 * manager and, while its provider list is still empty, registers Google then Bing, keeping each
 * only if the application's AppRepository reports it by name. search runs the providers in that
 * order in a BackgroundTask and reports through SearchCallback. endpoint lets both providers send
 * their requests to another server.
 */
package com.draviria.apple1.provider;

import android.content.Context;
import android.text.TextUtils;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.model.ImageResult;

import java.util.ArrayList;
import java.util.List;

public class SearchManager {
	private List<SearchProvider> providers = new ArrayList<SearchProvider>();
	private static SearchManager instance;

	private SearchManager() {
	}

	public static SearchManager getInstance(Context context) {
		if (instance == null) {
			instance = new SearchManager();
		}

		// If the repository enables no provider, the list stays empty and registration is tried
		// again on the next call that passes a context.
		if ((context != null) && (instance.providers != null) && instance.providers.isEmpty()) {
			instance.registerProviders(context.getApplicationContext());
		}

		return instance;
	}

	private void addProviderIfAvailable(SearchProvider provider, AppRepository authenticator) {
		if ((provider != null) && (authenticator != null) && (authenticator.hasImageProvider(provider.getName()))) {
			providers.add(provider);
		}
	}

	private void registerProviders(Context context) {
		AppRepository authenticator = ((BaseApplication) context.getApplicationContext()).getAuthenticator();

		addProviderIfAvailable(GoogleImageSearch.getInstance(context), authenticator);
		addProviderIfAvailable(BingImageSearch.getInstance(context), authenticator);
	}

	/**
	 * The server a search request goes to: the endpoint as given, or, when the system property
	 * com.draviria.apple1.search.address names another server (e.g. "http://127.0.0.1:8080"), the
	 * same path and query there.
	 */
	static String endpoint(String url) {
		String address = System.getProperty("com.draviria.apple1.search.address");
		// The pattern matches scheme, host and any port up to the first slash, so only that prefix
		// is swapped and the path and query stay.
		return TextUtils.isEmpty(address) ? url : url.replaceFirst("^https?://[^/]+", address);
	}

	public void search(final String query, final SearchCallback sc) {
		// A null callback or empty query starts nothing and calls neither callback method.
		if ((sc != null) && (!TextUtils.isEmpty(query))) {
			new BackgroundTask<Void, Void, List<ImageResult>>() {
				private String providerName;

				@Override
				protected List<ImageResult> doInBackground(Void... params) {
					List<ImageResult> images = null;
					// The first provider to return a non-empty list wins. For example, Google
					// empty and Bing with 12 results gives onResults with those 12 and "Bing"; if
					// all are empty, onEmpty is called.
					for (SearchProvider provider : providers) {
						images = provider.search(query);

						if ((images != null) && !images.isEmpty()) {
							providerName = provider.getName();
							break;
						}
					}

					return images;
				}

				@Override
				protected void onPostExecute(List<ImageResult> images) {
					if ((images != null) && !images.isEmpty()) {
						sc.onResults(images, providerName);
					} else {
						sc.onEmpty();
					}
				}
			}.execute();
		}
	}
}
