/*
 * Tracks which devices currently count as connected over WiFi and routes IR sends to their
 * DeviceSession. Its map holds a device only between its session reporting connected and
 * disconnected, through a listener that startSession adds before starting the monitor. So
 * isConnected and sendCode depend on those notifications. connectDevice skips the monitor and
 * marks a device connected after one successful probe.
 */
package com.welvivio.anymotesdk.server;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.HashMap;

public class SessionManager {
	private static SessionManager instance = null;
	private HashMap<String, DeviceSession> sessions = new HashMap<String, DeviceSession>();
	private AnyMoteService service;
	private SessionManager(AnyMoteService service) {
		this.service = service;
	}
	
	/**
	 * The service given on the first call is kept.
	 */
	public static SessionManager getInstance(AnyMoteService service) {
		if(instance == null) {
			instance = new SessionManager(service);
		}
		return instance;
	}
	
	/**
	 * Codes for a device that is not in the connected map are dropped silently.
	 */
	public void sendCode(AnyMoteDevice device, int frequency, int[] code, int repeat) {
		DeviceSession s = sessions.get(device.getMac());
		if (s != null) {
			s.sendIrCode(frequency, code, repeat);
		}
	}
	
	public void startSession(AnyMoteDevice device, ConnectionListener listener) {
		// A device already counted as connected only gets the extra listener. Otherwise
		// getOrCreate may return an existing session that is not yet connected; that session gets
		// another bookkeeping listener, and startWifiMonitor returns early if it is already
		// running.
		DeviceSession s = sessions.get(device.getMac());
		if (s != null) {
			s.addListener(listener);
		} else {
			final DeviceSession created = DeviceSession.getOrCreate(device);
			created.addListener(new ConnectionListener() {
				@Override
				public void onError(ConnectionError error) {}
				
				@Override
				public void onConnected() {
					// This runs on the main thread, since DeviceSession posts its notifications
					// there.
					sessions.put(created.getDevice().getMac(), created);
				}
				
				@Override
				public void onDisconnected() {
					try {
						sessions.remove(created.getDevice().getMac());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			created.addListener(listener);
			//start monitor
			created.startWifiMonitor();
		}
	}
	
	/**
	 * The device no longer counts as connected over WiFi, and its session's monitor stops.
	 */
	public void endSession(AnyMoteDevice device) {
		// Removing the entry here first matters when end reports no change, because then the
		// disconnect listener never runs.
		sessions.remove(device.getMac());
		DeviceSession.end(device);
	}
	
	public boolean isConnected(AnyMoteDevice device) {
		return sessions.get(device.getMac()) != null;
	}
	
	public boolean connectDevice(String ip, String mac) {
		boolean result = DeviceProbe.probe(ip, mac);
		if (result) {
			// The session gets a new device with a fixed name and the given IP. If a session for
			// this MAC already exists, getOrCreate returns it with its old device instead.
			AnyMoteDevice dev = new AnyMoteDevice(mac, "AnyMote Device", 0);
			dev.setIp(ip);
			DeviceSession sess = DeviceSession.getOrCreate(dev);
			sessions.put(mac, sess);
		}
		return result;
	}
}
