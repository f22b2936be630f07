/*
 * Receives Firebase data messages and turns those typed "assistant" into TV actions through the
 * application's RemoteService. The actions are a key sequence or a channel tune, read from a JSON
 * payload, and nothing happens while the assistant is disabled. If the remote service is not
 * connected, the message data is parked in pendingData and the service registers itself as a
 * DeviceListener. It then asks for a state refresh, and onConnected dispatches the parked data and
 * clears it. onDisconnected stops polling and drops any parked data. Malformed payloads and
 * unknown types or subtypes are ignored without any error.
 */
package com.draviria.apple1.fcm;

import android.text.TextUtils;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService implements DeviceListener
{

	/**
	 * Holds at most one message waiting for a connection; a newer message received while still
	 * disconnected overwrites it.
	 */
	private Map<String, String> pendingData;

	private RemoteService remoteService;

	/**
	 * Returns defaultValue when the object is null, the key is missing or the value cannot be read
	 * as a string.
	 */
	private String getJsonString(JSONObject jsonObject, String key, String defaultValue)
	{
		String value = defaultValue;
		if (jsonObject != null)
		{
			try
			{
				value = jsonObject.getString(key);
			}
			catch (Exception e)
			{

			}
		}
		return value;
	}

	private void dispatchType(String type, Map<String, String> data)
	{
		if (type != null)
		{
			switch (type)
			{
				case "assistant":
					// subtype may be null; dispatchSubtype then does nothing, but the
					// voice-assistant event has still been logged.
					String subtype = data.get("subtype");
					AnalyticsTracker.logVoiceAssistant();
					dispatchSubtype(subtype, data);
					break;
			}
		}
	}

	private boolean isAssistantMessage(Map<String, String> data)
	{
		String type = data.get("type");
		if (!TextUtils.isEmpty(type))
		{
			switch (type)
			{
				case "assistant":
					return true;
			}
		}
		return false;
	}

	private void dispatchSubtype(String subtype, Map<String, String> data)
	{
		if (subtype != null)
		{
			switch (subtype)
			{
				case "key":
					handleKeys(data);
					break;
				case "channel":
					handleChannel(data);
					break;
			}
		}
	}

	private void handleChannel(Map<String, String> data)
	{
		JSONObject payload = parsePayload(data);
		try
		{
			String channelName = getJsonString(payload, "channelName", null);
			String channelNumber = getJsonString(payload, "channelNumber", null);
			// A channel number takes priority over a name when both are present; with neither,
			// nothing is tuned.
			if (!TextUtils.isEmpty(channelNumber))
			{
				remoteService.tuneChannelNumber(this, channelNumber, true);
			}
			else if (!TextUtils.isEmpty(channelName))
			{
				remoteService.tuneChannelByName(this, channelName, true);
			}

		}
		catch (Exception ex)
		{

		}
	}

	private void handleKeys(Map<String, String> data)
	{
		JSONObject payload = parsePayload(data);
		try
		{
			// parsePayload never returns null, so a payload without a keys array throws here and
			// the whole message is dropped.
			JSONArray arr = payload.getJSONArray("keys");
			if (arr != null)
			{
				List<IrKey> keys = new ArrayList<>();
				int size = arr.length();
				for (int i = 0; i < size; i++)
				{
					// Each entry must be an IrKey constant name; one unknown name makes valueOf
					// throw, and then no key from the list is sent.
					keys.add(IrKey.valueOf(arr.get(i).toString()));
				}
				remoteService.sendKeys(true, keys.toArray(new IrKey[size]));
			}
		}
		catch (Exception ex)
		{

		}
	}

	private JSONObject parsePayload(Map<String, String> data)
	{
		// Starts as an empty object, so a null map, a missing payload or invalid JSON yields {}
		// rather than null.
		JSONObject json = new JSONObject();
		if (data != null)
		{
			try
			{
				json = new JSONObject(data.get("payload"));
			}
			catch (Exception e)
			{

			}
		}
		return json;
	}

	@Override
	public void onConnected(Device connection)
	{
		if (pendingData != null)
		{
			String type = pendingData.get("type");
			dispatchType(type, pendingData);
			// Cleared after dispatch so that a later reconnect does not replay the same message.
			pendingData = null;
		}
	}

	@Override
	public void onDevicesFound(List<Device> devices)
	{

	}

	@Override
	public void onSearchFinished()
	{

	}

	@Override
	public void onDisconnected()
	{
		remoteService.stopPolling();
		pendingData = null;
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		// Nothing is handled while the assistant is off. Every step below is wrapped so no exception
		// leaves this method.
		boolean enabled = ((BaseApplication) getApplication()).getAssistant().isAssistantEnabled();
		try
		{
			if (enabled)
			{
				Map<String, String> data = message.getData();
				if (data.size() > 0)
				{
					boolean isAssistantMessage = isAssistantMessage(data);
					if (isAssistantMessage)
					{
						remoteService = ((BaseApplication) getApplication()).getRemoteService();

						if (remoteService.isConnected())
						{
							// Removes any listener registration left over from an earlier pending
							// message, because this data is dispatched right away.
							remoteService.removeListener(this);
							String type = data.get("type");
							dispatchType(type, data);
						}
						else
						{
							// handled in onConnected once the device is reachable
							pendingData = data;
							// The listener is added only after pendingData is set, so onConnected
							// finds the data when it fires.
							remoteService.addListener(this);
							remoteService.refreshState();
						}

					}
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

}
