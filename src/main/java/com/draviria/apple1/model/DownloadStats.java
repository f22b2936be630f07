/*
 * Carries a single download count, which is 0 until set.
 */
package com.draviria.apple1.model;

public class DownloadStats
{

	private int downloadNumber;

	public int getDownloadNumber()
	{
		return downloadNumber;
	}

}
