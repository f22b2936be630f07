/*
 * Placeholder device that carries only the address and name found on the network. Its connection
 * methods do nothing, and it starts as C series for both protocol and key mapping.
 */
package com.draviria.apple1.model;

import android.content.Context;

import com.draviria.apple1.remote.IrKey;

/**
 * A TV known only by its address, before the user picks its series. The chosen series' connection
 * copies it, so it never talks to the TV itself.
 */
public class NetworkDevice extends Device
{

	public NetworkDevice()
	{
		// C series is only the starting value. copy takes over identity alone, so these types do
		// not pass to the chosen connection.
		tvType = DeviceType.C_SERIES;
		keyMappingType = DeviceType.C_SERIES;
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
