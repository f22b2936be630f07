/*
 * Holds registration state as public fields, each with a matching KEY_ name. Three status checks
 * are derived from which of the strings are non-empty.
 */
package com.draviria.apple1.model;

import android.text.TextUtils;

public class RegistrationInfo
{

	public static final String KEY_APP_ID = "appID";
	public static final String KEY_ASSISTANT_ID = "assistantID";
	public static final String KEY_FCM_REGISTER_TOKEN = "registerToken";
	public static final String KEY_PHRASE = "phrase";
	public static final String KEY_USER_ID = "userID";
	public static final String KEY_TIMESTAMP = "timestamp";

	public String appID;
	public String userID;
	public String assistantID;
	public String registerToken;
	public String phrase;
	public long timestamp;

	public boolean isDeviceRegistered()
	{
		// Device registration needs appID, assistantID and registerToken; userID and phrase are
		// not checked.
		return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(assistantID) && !TextUtils.isEmpty(registerToken);
	}

	public boolean isRegistrationStarted()
	{
		// Started depends only on a non-empty phrase, whatever the other fields hold.
		return !TextUtils.isEmpty(phrase);
	}

	public boolean isUserRegistered()
	{
		// Same as the device check, but with userID in place of assistantID.
		return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(registerToken);
	}

}
