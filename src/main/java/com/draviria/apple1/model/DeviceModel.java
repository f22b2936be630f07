/*
 * Describes a device model by manufacturer, model name, configuration URL, download count and four
 * category flags. The KEY_ constants are string keys named after these fields. Apart from
 * setActive, the class offers only getters.
 */
package com.draviria.apple1.model;

public class DeviceModel extends BaseItem
{

	public static final String KEY_CABLE_TYPE = "cableType";
	public static final String KEY_CONFIGURATION_URL = "configurationURL";
	public static final String KEY_DOWNLOAD_NUMBER = "downloadNumber";
	public static final String KEY_HIFI_TYPE = "hifiType";
	public static final String KEY_MANUFACTURER = "manufacturer";
	public static final String KEY_MEDIA_TYPE = "mediaType";
	public static final String KEY_MODEL = "model";
	public static final String KEY_TV_TYPE = "tvType";

	private String manufacturer;
	private String model;
	/**
	 * The four category flags are separate booleans, so a model may belong to several categories
	 * or to none.
	 */
	private boolean tvType;
	private boolean mediaType;
	private boolean cableType;
	private boolean hifiType;
	private String configurationURL;
	/**
	 * Stays 0 until set.
	 */
	private int downloadNumber;

	public boolean getActive()
	{
		return active;
	}

	public String getConfigurationURL()
	{
		return configurationURL;
	}

	public int getDownloadNumber()
	{
		return downloadNumber;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public boolean isCableType()
	{
		return cableType;
	}

	public boolean isHifiType()
	{
		return hifiType;
	}

	public boolean isMediaType()
	{
		return mediaType;
	}

	public boolean isTVType()
	{
		return tvType;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

}
