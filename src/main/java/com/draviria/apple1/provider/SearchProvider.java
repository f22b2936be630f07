/*
 * Describes one image backend: getName is what SearchManager passes to
 * AppRepository.hasImageProvider when deciding whether to use it.
 */
package com.draviria.apple1.provider;

import com.draviria.apple1.model.ImageResult;

import java.util.List;

public interface SearchProvider {
	String getName();
	List<ImageResult> search(String q);
}
