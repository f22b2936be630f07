/*
 * Sends commands to a TV over plain TCP. Each command opens a socket, writes a decimal number
 * followed by byte 10 (a newline), flushes and closes the socket. connect reads the port and
 * timeout from string resources and sends the fixed value 237. sendKey uses the port stored by
 * connect, so connect must run first.
 */
package com.draviria.apple1.model;

import android.content.Context;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.remote.IrKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BSeriesConnection extends Device
{

	private int portBSeries;
	private Socket socketBSeries = null;

	public BSeriesConnection()
	{
		tvType = Device.DeviceType.B_SERIES;
		keyMappingType = Device.DeviceType.B_SERIES;
	}

	public BSeriesConnection(Device device)
	{
		this();
		copy(device);
	}

	private IrKey getKeyForSmartTv(IrKey key)
	{
		// KEY_RSS is sent with KEY_W_LINK's code; every other key passes through unchanged.
		if (IrKey.KEY_RSS.equals(key))
		{
			return IrKey.KEY_W_LINK;
		}
		return key;
	}

	@Override
	public void connect(Context ctx) throws IOException
	{
		int socketTimeout = Integer.valueOf(ctx.getString(R.string.connection_socket_timeout));

		String ip = getIpAddress().getHostAddress();
		portBSeries = Integer.valueOf(ctx.getString(R.string.connection_dst_port_b_sersies));
		socketBSeries = new Socket();
		socketBSeries.connect(new InetSocketAddress(ip, portBSeries), socketTimeout);
		OutputStream os = socketBSeries.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os);
		osw.write(Integer.toString(237));
		osw.write(10);
		osw.flush();
		socketBSeries.close();
	}

	@Override
	public void disconnect()
	{

	}

	@Override
	public void sendKey(IrKey key) throws IOException
	{
		String ip = getIpAddress().getHostAddress();

		// Reuses portBSeries set in connect; this socket is opened with no connect timeout.
		socketBSeries = new Socket(ip, portBSeries);
		OutputStream os = socketBSeries.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os);
		osw.write(Integer.toString(getKeyForSmartTv(key).getCode()));
		osw.write(10);
		osw.flush();
		socketBSeries.close();

		AnalyticsTracker.logTvCommand(Device.DeviceType.B_SERIES);
	}

	@Override
	public void sendText(String text)
	{

	}

}
