/*
 * Holds a user's app type and hash, readable through getters, with KEY_ constants naming both.
 */
package com.draviria.apple1.model;

public class UserInfo
{

	public static final String KEY_APP_TYPE = "appType";
	public static final String KEY_USER_HASH = "userHash";

	private String appType;
	private String userHash;

	public String getAppType()
	{
		return appType;
	}

	public String getUserHash()
	{
		return userHash;
	}

}
