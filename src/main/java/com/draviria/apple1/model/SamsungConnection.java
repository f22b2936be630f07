/*
 * Drives a TV through a WebSocket RemoteChannel, sending remote keys and text as JSON commands.
 * connect stores the application context and calls connectInternal, which opens the channel and
 * waits up to ten seconds for the outcome. On failure it retries after a one-second pause. sendKey
 * and sendText use the open channel if there is one; otherwise they reconnect first and send from
 * the callback passed to connectInternal. When the channel reports a close or end, onDisconnect
 * broadcasts "connection_lost", but only while ctx is set.
 */
package com.draviria.apple1.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.remote.samsung.ConnectionCallback;
import com.draviria.apple1.remote.samsung.DisconnectListener;
import com.draviria.apple1.remote.samsung.RemoteChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SamsungConnection extends Device implements DisconnectListener
{

	private enum RemoteAction
	{
		Click,
		Press,
		Release;
	}

	private enum PowerKeyType
	{
		KEY_POWER
	}

	private static final int PORT = 8001;

	/**
	 * Counts retries after the first attempt: with a MAC address present, a connection is tried up
	 * to four times before IOException is thrown.
	 */
	private static final int RETRY_COUNTER = 3;

	private static final String COMMAND_SEND_INPUT_END = "SendInputEnd";

	private static final String COMMAND_SEND_INPUT_STRING = "SendInputString";

	private static final String COMMAND_SEND_REMOTE_KEY = "SendRemoteKey";

	private static final String PROPERTY_DATA_OF_COMMAND = "DataOfCmd";

	private static final String PROPERTY_TYPE_OF_REMOTE = "TypeOfRemote";

	private static final String PROPERTY_COMMAND = "Cmd";

	private static final String PROPERTY_OPTION = "Option";

	private static final String PROPERTY_ENCODING_METHOD = "base64";

	private RemoteChannel channel;

	private Context ctx;

	public SamsungConnection(Device.DeviceType deviceType)
	{
		tvType = deviceType;
		keyMappingType = deviceType;
	}

	public SamsungConnection(Device device, Device.DeviceType deviceType)
	{
		this(deviceType);
		this.copy(device);
	}

	/**
	 * Returns Enum rather than IrKey because KEY_POWEROFF maps to PowerKeyType.KEY_POWER, and only
	 * the name() is sent, so the TV receives "KEY_POWER". KEY_RSS becomes KEY_SOURCE.
	 */
	private Enum adjustKeyForType(IrKey key)
	{
		Enum keyCommand = key;
		switch (key)
		{
			case KEY_RSS:
				keyCommand = IrKey.KEY_SOURCE;
				break;
			case KEY_POWEROFF:
				keyCommand = PowerKeyType.KEY_POWER;
				break;
		}
		return keyCommand;
	}

	private void connectInternal(final Runnable callback, final int retryCounter) throws IOException
	{
		// Either callback counts the latch down, so await returns as soon as success or error
		// arrives, or after ten seconds otherwise.
		final CountDownLatch doneSignal = new CountDownLatch(1);

		String ip = getIpAddress().getHostAddress();
		channel = new RemoteChannel();
		// The name query parameter is Base64 text with newlines stripped, because Base64.DEFAULT
		// ends its output with a line break.
		String url = String.format("http://%s:%d/api/v2/channels/samsung.remote.control?name=" + Base64.encodeToString("smartremote".getBytes(), Base64.DEFAULT).replaceAll("\n", ""), ip, PORT);
		try
		{
			channel.connect(url, new ConnectionCallback()
			{
				@Override
				public void onConnectionEstablished()
				{
					doneSignal.countDown();
				}

				@Override
				public void onConnectionError()
				{
					doneSignal.countDown();
				}
			}, this);
			// The result of await is not checked; a timeout falls through to the channel state
			// check below.
			doneSignal.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new IOException();
		}
		if (channel == null || !channel.isConnected())
		{
			String macAddress = getMacAddress();
			// With retryCounter at 0, or with no MAC address, the attempt fails at once. For
			// example, a retryCounter of 3 with an empty MAC throws without a retry.
			if (retryCounter == 0 || TextUtils.isEmpty(macAddress))
			{
				channel = null;
				throw new IOException();
			}
			try
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				// Recurses with one retry fewer; the callback runs only in the attempt that
				// connects.
				connectInternal(callback, retryCounter - 1);
			}
			catch (Exception e)
			{
				// Any failure from a retry is turned into a plain IOException, and channel is
				// cleared.
				channel = null;
				throw new IOException();
			}
		}
		else
		{
			if (callback != null)
			{
				callback.run();
			}
		}
	}

	private void sendRemoteKey(Enum enumKey, RemoteAction action) throws IOException
	{
		try
		{
			Map<String, Object> params = new HashMap<>();
			params.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_REMOTE_KEY);
			params.put(PROPERTY_COMMAND, action.toString());
			// The key goes out as its enum constant name in DataOfCmd, with Cmd set to the action,
			// here always Click.
			params.put(PROPERTY_DATA_OF_COMMAND, enumKey.name());
			params.put(PROPERTY_OPTION, Boolean.FALSE.toString());
			channel.sendCommand("ms.remote.control", "", params);
		}
		catch (Exception ex)
		{
			throw new IOException();
		}
	}

	private void sendRemoteText(final String text) throws IOException
	{
		try
		{
			Map<String, Object> params = new HashMap<>();
			params.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_STRING);
			// For text, Cmd carries the Base64 text and DataOfCmd names the encoding; a separate
			// SendInputEnd command then follows.
			params.put(PROPERTY_COMMAND, Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
			params.put(PROPERTY_DATA_OF_COMMAND, PROPERTY_ENCODING_METHOD);
			channel.sendCommand("ms.remote.control", "", params);
			params = new HashMap<>();
			params.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_END);
			channel.sendCommand("ms.remote.control", "", params);
		}
		catch (Exception ex)
		{
			throw new IOException();
		}
	}

	@Override
	public void connect(Context ctx) throws IOException
	{
		// The application context is kept because onDisconnect later uses it to send broadcasts.
		this.ctx = ctx.getApplicationContext();
		connectInternal(null, RETRY_COUNTER);
	}

	@Override
	public void disconnect()
	{
		if (channel != null)
		{
			channel.disconnect();
			channel = null;
		}
		// Clearing ctx stops onDisconnect from broadcasting a loss for a disconnect requested
		// through this method.
		ctx = null;
	}

	@Override
	public void onDisconnect()
	{
		if (ctx != null)
		{
			ctx.sendBroadcast(new Intent("connection_lost"));
			// Clearing channel makes the next sendKey or sendText reconnect.
			channel = null;
		}
	}

	@Override
	public void sendKey(IrKey key) throws IOException
	{
		final Enum currentKey = adjustKeyForType(key);
		if (channel != null && channel.isConnected())
		{
			sendRemoteKey(currentKey, RemoteAction.Click);
			AnalyticsTracker.logTvCommand(tvType);
		}
		else
		{
			// Reconnects and defers the send to the callback. A failed send there is dropped,
			// while a failed connect throws to the caller.
			connectInternal(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						sendRemoteKey(currentKey, RemoteAction.Click);
						AnalyticsTracker.logTvCommand(tvType);
					}
					catch (IOException ex)
					{

					}
				}
			}, RETRY_COUNTER);
		}
	}

	@Override
	public void sendText(final String text) throws IOException
	{
		if (channel != null && channel.isConnected())
		{
			sendRemoteText(text);
		}
		else
		{
			// Same deferral as sendKey; text that fails to send after reconnecting is lost without
			// an error.
			connectInternal(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						sendRemoteText(text);
					}
					catch (IOException ex)
					{

					}
				}
			}, RETRY_COUNTER);
		}
	}

}
