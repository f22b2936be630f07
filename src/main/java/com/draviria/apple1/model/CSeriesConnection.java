package com.draviria.apple1.model;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.remote.SessionFactory;
import com.draviria.apple1.remote.TvSession;

import java.io.IOException;

/**
 * Keys and text are silently dropped while session is null. A background thread reads the session
 * and broadcasts "connection_lost" when it ends.
 */
public class CSeriesConnection extends Device
{

	private Thread workerThread;
	private TvSession session;

	public CSeriesConnection()
	{
		tvType = Device.DeviceType.C_SERIES;
		keyMappingType = Device.DeviceType.C_SERIES;
	}

	public CSeriesConnection(Device device)
	{
		this();
		copy(device);
	}

	/**
	 * KEY_RSS becomes KEY_W_LINK only when the key mapping is F_SERIES.
	 */
	private IrKey adjustKeyForType(IrKey key)
	{
		if (IrKey.KEY_RSS.equals(key) && Device.DeviceType.F_SERIES.equals(getKeyMappingType()))
		{
			return IrKey.KEY_W_LINK;
		}
		return key;
	}

	/**
	 * Each call replaces session. The worker gets the application context and is started only if
	 * none is running; the worker ends under the same lock.
	 */
	@Override
	public synchronized void connect(Context ctx) throws IOException
	{
		WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddress = wifiInf.getMacAddress();
		int socketTimeout = Integer.valueOf(ctx.getString(R.string.connection_socket_timeout));
		String ip = getIpAddress().getHostAddress();
		session = SessionFactory.create(ctx.getString(R.string.application_name), macAddress, ip, Integer.valueOf(ctx.getString(R.string.connection_dst_port_c_sersies)),
				socketTimeout);
		// At most one worker. A reconnect while it runs reuses it, and it reads whichever session
		// is current.
		if (workerThread == null)
		{
			workerThread = new WorkerThread(ctx.getApplicationContext());
			workerThread.setPriority(Thread.MIN_PRIORITY);
			workerThread.start();
		}
	}

	/**
	 * The worker ends once it finds no session, and the next connect starts a new one.
	 */
	@Override
	public synchronized void disconnect()
	{
		if (session != null)
		{
			session.close();
			session = null;
		}
	}

	@Override
	public void sendKey(IrKey key)
			throws IOException
	{
		if (session != null)
		{
			key = adjustKeyForType(key);
			session.sendKey(key);
			AnalyticsTracker.logTvCommand(Device.DeviceType.D_SERIES);
		}
	}

	@Override
	public void sendText(String text)
			throws IOException
	{
		if (session != null)
		{
			session.sendText(text);
		}
	}

	/**
	 * Reads the current session until it reports -1. If that session is still the current one the
	 * TV ended it: the connection is dropped and the loss broadcast. A session closed by disconnect
	 * or replaced by connect ends quietly.
	 */
	private class WorkerThread extends Thread
	{

		private Context ctx;

		WorkerThread(Context ctx)
		{
			this.ctx = ctx;
		}

		@Override
		public void run()
		{
			boolean running = true;
			while (running)
			{
				TvSession current = session;
				if (current != null)
				{
					int cmd = current.read();
					// -1 on the current session ends the worker. The session is closed, and
					// workerThread is cleared so the next connect starts a fresh one. The loss is
					// then broadcast.
					synchronized (CSeriesConnection.this)
					{
						if (cmd == -1 && current == session)
						{
							disconnect();
							running = false;
							workerThread = null;
							ctx.sendBroadcast(new Intent("connection_lost"));
						}
					}
				}
				else
				{
					synchronized (CSeriesConnection.this)
					{
						if (session == null)
						{
							running = false;
							workerThread = null;
						}
					}
				}
			}
		}

	}
}
