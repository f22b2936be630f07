/*
 * Base for items with a string key and an active flag. DataType maps each item category to the
 * name string returned by getDataName.
 */
package com.draviria.apple1.model;

public class BaseItem
{

	public static final String KEY_ACTIVE = "active";

	public String key;
	public boolean active;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * Each constant fixes its name at construction; for example, TYPE_USER gives "UserHash".
	 */
	public enum DataType
	{

		TYPE_APP_CONFIGURATION("AppConfiguration"),
		TYPE_USER("UserHash"),
		TYPE_APP("Apps"),
		TYPE_VIDEO("TutorialVideos"),
		TYPE_NEWS("News"),
		TYPE_FAQ("FAQ"),
		TYPE_IR_CONFIGURATION("IRConfiguration"),
		TYPE_APP_COMMAND("AppCommand"),
		TYPE_ASSISTANT_USER("AssistantUser"),
		TYPE_ASSISTANT_MATCH("AssistantMatch");

		private String dataName;

		private DataType(String name)
		{
			dataName = name;
		}

		public String getDataName()
		{
			return dataName;
		}
	}

}
