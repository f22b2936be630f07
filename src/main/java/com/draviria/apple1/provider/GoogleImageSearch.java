/*
 * Runs image searches through the Google Custom Search client library. One lazily created instance
 * decodes the API key and search engine id from string resources with a shared salt. search calls
 * queryGoogle, which builds a fresh client whose root URL passes through SearchManager.endpoint
 * and requests medium-size, medium-safe clipart images. toImageItems then converts the items, and
 * any failure in the request yields null, which becomes an empty list.
 */
package com.draviria.apple1.provider;

import android.content.Context;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.billing.XorBase64Codec;
import com.draviria.apple1.model.ImageResult;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.customsearch.Customsearch;
import com.google.api.services.customsearch.model.Result;
import com.google.api.services.customsearch.model.Search;

import java.util.ArrayList;
import java.util.List;

public class GoogleImageSearch implements SearchProvider {

	private final String searchEngineId;
	private final String apiKey;

	private static GoogleImageSearch instance;

	private GoogleImageSearch(Context context) {
		String encryptedKey = context.getString(R.string.google_search_api_key);
		String salt = context.getString(R.string.search_key);
		apiKey = XorBase64Codec.decode(encryptedKey, salt);

		String encryptedCx = context.getString(R.string.google_search_cx);
		searchEngineId = XorBase64Codec.decode(encryptedCx, salt);
	}

	/**
	 * The first caller's context fixes the decoded credentials; later calls get the same object.
	 */
	public static GoogleImageSearch getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleImageSearch(context);
		}

		return instance;
	}

	private List<Result> queryGoogle(String q) {
		List<Result> googleResults = null;

		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		// The null request initializer adds nothing to requests beyond the key and cx set on each
		// list call.
		Customsearch customsearch = new Customsearch.Builder(httpTransport, jsonFactory, null)
				.setRootUrl(SearchManager.endpoint(Customsearch.DEFAULT_ROOT_URL)).build();

		try {
			Customsearch.Cse.List list = customsearch.cse().list(q);

			list.setKey(apiKey);
			list.setCx(searchEngineId);
			list.setSearchType("image");

			list.setImgSize("medium");
			list.setSafe("medium");
			list.setImgType("clipart");

			Search results = list.execute();
			// getItems can be null when the response carries no items, which toImageItems treats
			// like an empty list.
			googleResults = results.getItems();
		} catch (Exception e) {
		}

		return googleResults;
	}

	@Override
	public String getName() {
		return "Google";
	}

	public ArrayList<ImageResult> toImageItems(List<Result> results) {
		ArrayList<ImageResult> imageResults = new ArrayList<ImageResult>();

		if ((results != null) && !results.isEmpty()) {

			ImageResult imgResult;
			for (Result result : results) {
				imgResult = new ImageResult();
				imgResult.setImageURL(result.getLink());
				// The result link serves as both the full image URL and the thumbnail URL.
				imgResult.setThumbURL(result.getLink());
				imageResults.add(imgResult);
			}
		}

		return imageResults;
	}

	@Override
	public List<ImageResult> search(String q) {
		List<Result> results = queryGoogle(q);
		return toImageItems(results);
	}

}
