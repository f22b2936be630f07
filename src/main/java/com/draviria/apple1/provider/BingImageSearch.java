/*
 * Runs image searches against the Bing Search API over HTTP with JSON. One lazily created instance
 * decodes its API key once from string resources. search passes the query to fetchJson, which
 * builds the request URL, routes it through SearchManager.endpoint, authenticates with Basic auth
 * and returns the "d.results" array. parseResults then turns that array into ImageResult objects,
 * so network or parse failures end as an empty list, not an exception.
 */
package com.draviria.apple1.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.billing.XorBase64Codec;
import com.draviria.apple1.model.ImageResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingImageSearch implements SearchProvider {

	private final String apiKey;
	private static BingImageSearch instance;

	private BingImageSearch(Context context) {
		String encryptedKey = context.getString(R.string.bing_api_key);
		String salt = context.getString(R.string.search_key);
		apiKey = XorBase64Codec.decode(encryptedKey, salt);
	}

	/**
	 * The Context of the first call decides the decoded key; later calls return the same object
	 * whatever context they pass.
	 */
	public static BingImageSearch getInstance(Context context) {
		if (instance == null) {
			instance = new BingImageSearch(context);
		}

		return instance;
	}

	private ArrayList<ImageResult> parseResults(JSONArray results) {
		ArrayList<ImageResult> imageResults = new ArrayList<ImageResult>();

		if (results != null) {
			for (int i = 0; i < results.length(); i++) {
				try {
					// An entry lacking MediaUrl or Thumbnail throws JSONException and is skipped,
					// so the list can be shorter than the array.
					JSONObject result = results.getJSONObject(i);

					String imageURL = result.getString("MediaUrl");
					ImageResult imgResult = new ImageResult();

					imgResult.setImageURL(imageURL);

					JSONObject thumbnail = result.getJSONObject("Thumbnail");
					if (thumbnail != null) {
						imgResult.setThumbURL(thumbnail.getString("MediaUrl"));
					} else {
						imgResult.setThumbURL(imageURL);
					}

					imageResults.add(imgResult);
				} catch (JSONException ignore) {
				}
			}
		}

		return imageResults;
	}

	private String getQuerySuffix() {
		return "%20logo";
	}

	private JSONArray fetchJson(String q) {
		JSONArray results = null;

		// The query is URL-encoded, an apostrophe doubled inside the quotes, so "acme tv" becomes
		// "acme%20tv%20logo".
		q = Uri.encode(q.replace("'", "''"));

		q += getQuerySuffix();

		// %27 is an encoded apostrophe, so the query is wrapped in single quotes. The request asks
		// for up to 50 medium-sized results with strict adult filtering.
		final String bingUrl = "https://api.datamarket.azure.com/Bing/Search/v1/Image?Query=%27" + q
				+ "%27&$format=json&$top=50&Adult=%27Strict%27&ImageFilters=%27Size%3AMedium%27";

		try {
			// NO_WRAP keeps the header on one line. The key is sent as
			// both user and password in Basic auth.
			String accountKeyEnc = Base64.encodeToString((apiKey + ":" + apiKey).getBytes(), Base64.NO_WRAP);

			URL url = new URL(SearchManager.endpoint(bingUrl));
			URLConnection urlConnection = url.openConnection();
			urlConnection.setRequestProperty("Authorization", "Basic " + accountKeyEnc);

			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();

			for (String line = null; (line = br.readLine()) != null;) {
				sb.append(line);
			}
			br.close();

			JSONObject json = new JSONObject(sb.toString());
			results = json.getJSONObject("d").getJSONArray("results");
		} catch (Exception ignore) {
		}

		// Null here when the connection, read or JSON lookup failed; parseResults turns null into
		// an empty list.
		return results;
	}

	@Override
	public String getName() {
		return "Bing";
	}

	@Override
	public List<ImageResult> search(String q) {
		JSONArray results = fetchJson(q);
		return parseResults(results);
	}
}
