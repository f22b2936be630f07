/*
 * Hands each refreshed Firebase instance token to the application's assistant. The token is read
 * from FirebaseInstanceId inside the callback, because onTokenRefresh receives no arguments.
 */
package com.draviria.apple1.fcm;

import com.draviria.apple1.BaseApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceService extends FirebaseInstanceIdService
{

	/**
	 * Passes every refreshed instance token on to getAssistant().updateRegisterToken.
	 */
	@Override
	public void onTokenRefresh()
	{
		String token = FirebaseInstanceId.getInstance().getToken();
		((BaseApplication) getApplication()).getAssistant().updateRegisterToken(token);
	}

}
