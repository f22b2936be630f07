/*
 * Holds a content entry's title, link, description, image and highlight flag. It adds getters and
 * a setter for BaseItem's active flag.
 */
package com.draviria.apple1.model;

public class ContentItem extends BaseItem
{

	public static final String KEY_ORDER_NUMBER = "orderNo";

	/**
	 * title and link start as empty strings, while description and image stay null until set.
	 */
	public String title = "";
	public String link = "";

	protected String description;
	protected String image;
	protected boolean highlighted;

	public boolean getActive()
	{
		return active;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean getHighlighted()
	{
		return highlighted;
	}

	public String getImage()
	{
		return image;
	}

	public String getLink()
	{
		return link;
	}

	public String getTitle()
	{
		return title;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

}
