/*
 * Plain holder for one image search hit, pairing the full image URL with its thumbnail URL; both
 * stay null until set.
 */
package com.draviria.apple1.model;

/**
 * One image found by an image search: the full image and its thumbnail.
 */
public class ImageResult
{

	private String imageURL;
	private String thumbURL;

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getThumbURL()
	{
		return thumbURL;
	}

	public void setThumbURL(String thumbURL)
	{
		this.thumbURL = thumbURL;
	}
}
