/*
 * Device of type INFRA_RED whose connect, disconnect, sendKey and sendText are empty. Calls
 * through the Device interface therefore succeed without sending anything.
 */
package com.draviria.apple1.model;

import android.content.Context;

import com.draviria.apple1.remote.IrKey;

public class InfraRedConnection extends Device
{

	public InfraRedConnection()
	{
		tvType = Device.DeviceType.INFRA_RED;
		keyMappingType = Device.DeviceType.INFRA_RED;
	}

	@Override
	public void connect(Context context)
	{
	}

	@Override
	public void disconnect()
	{
	}

	@Override
	public void sendKey(IrKey key)
	{

	}

	@Override
	public void sendText(String text)
	{

	}

}
