/*
 * Wraps one AndroidAsync WebSocket for remote-control messages. connect opens the socket and
 * reports through ConnectionCallback. A text message whose event is "ms.channel.connect" means
 * established, and any other message or failure means error. Socket close and end are passed to
 * the DisconnectListener. sendCommand wraps a method name and params into a JSON request, and
 * isConnected holds only while the socket exists and is open.
 */
package com.draviria.apple1.remote.samsung;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RemoteChannel
{

	private com.koushikdutta.async.http.WebSocket webSocket;

	public void connect(final String url, final ConnectionCallback callback, final DisconnectListener listener)
	{
		// An already open socket reports success at once, and no new socket is created.
		if (isConnected())
		{
			callback.onConnectionEstablished();
			return;
		}
		com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance().websocket(url, null, new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback()
		{
			public void onCompleted(final Exception error, com.koushikdutta.async.http.WebSocket socket)
			{
				// A null socket means the connection failed outright, so no handlers are
				// installed.
				if (socket == null)
				{
					callback.onConnectionError();
				}
				else
				{
					// The socket is kept even when error is set, so isConnected then depends on
					// isOpen() alone.
					webSocket = socket;
					if (error == null)
					{
						socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback()
						{
							public void onCompleted(Exception e)
							{
								if (listener != null)
								{
									listener.onDisconnect();
								}
							}
						});
						socket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback()
						{

							public void onStringAvailable(String message)
							{
								try
								{
									Map<String, Object> jsonResponse = JsonUtils.parse(message);
									Object event = jsonResponse.get("event");
									// Every later text message also reaches this handler, which
									// reports an error unless that message's event is
									// ms.channel.connect.
									if ("ms.channel.connect".equals(event))
									{
										callback.onConnectionEstablished();
									}
									else
									{
										callback.onConnectionError();
									}
								}
								catch (Exception e)
								{
									callback.onConnectionError();
								}
							}
						});
						socket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback()
						{
							@Override
							public void onCompleted(Exception ex)
							{
								if (listener != null)
								{
									listener.onDisconnect();
								}
							}
						});
					}
					else
					{
						callback.onConnectionError();
					}
				}
			}
		});
	}

	public void sendCommand(String type, String method, Object data) throws IOException
	{
		// Sending without an open socket throws IOException.
		if (!isConnected())
		{
			disconnect();
			throw new IOException();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// The event entry is added only for a non-empty method.
		if (!TextUtils.isEmpty(method))
		{
			params.put("event", method);
		}
		if (data != null)
		{
			// For ms.remote.control, the data map's entries are merged straight into params; other
			// types nest data under "data". For example, type ms.remote.control, an empty method
			// and {Cmd: Click} give {method: ms.remote.control, params: {Cmd: Click}}.
			if (type.equals("ms.remote.control"))
			{
				params.putAll((Map<String, Object>) data);
			}
			else
			{
				params.put("data", data);
			}
		}
		Map<String, Object> request = new HashMap<>();
		request.put("method", type);
		request.put("params", params);
		String json = JsonUtils.toJson(request);
		webSocket.send(json);
	}

	public boolean isConnected()
	{
		return webSocket != null && webSocket.isOpen();
	}

	/**
	 * The handlers are set to null before close(), so this socket no longer reaches the listener or
	 * callback. The field is cleared even if these calls throw.
	 */
	public void disconnect()
	{
		if (isConnected())
		{
			try
			{
				webSocket.setClosedCallback(null);
				webSocket.setStringCallback(null);
				webSocket.setEndCallback(null);
				webSocket.close();
			}
			catch (Exception ex)
			{

			}
			finally
			{
				webSocket = null;
			}
		}
	}

}
