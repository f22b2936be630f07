/*
 * Receives the outcome of SearchManager.search: either a non-empty result list with its provider's
 * name, or onEmpty.
 */
package com.draviria.apple1.provider;

import com.draviria.apple1.model.ImageResult;

import java.util.List;

public interface SearchCallback {
	void onResults(List<ImageResult> results, String provider);

	void onEmpty();
}
