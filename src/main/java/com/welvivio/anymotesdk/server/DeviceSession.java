/*
 * Keeps one session per device MAC that watches whether the device answers over WiFi and sends IR
 * codes to it over HTTP. getOrCreate hands out the shared session, and startWifiMonitor launches a
 * polling thread that probes the device's IP and flips wifiConnected. Every change is posted to
 * the registered listeners on the main thread. end removes the session, stops the thread and
 * reports a lost link. sendIrCode posts the code to /api/send on port 9009 of the device's IP, the
 * same route IrHttpServer serves.
 */
package com.welvivio.anymotesdk.server;

import android.os.Handler;
import android.os.Looper;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.util.AppLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceSession {
	private boolean started = false;
	private boolean wifiConnected = false;
	private AnyMoteDevice device;
	private static HashMap<String, DeviceSession> sessions = new HashMap<String, DeviceSession>();
	private Thread monitor;
	private Handler workerHandler;
	private Handler mainHandler;
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private DeviceSession(AnyMoteDevice device) {
		// Looper.prepare throws when the calling thread already has a Looper; swallowing that lets
		// construction go on, and workerHandler then binds to whatever Looper the calling thread
		// has.
		try {
			Looper.prepare();
		} catch (Exception e) {}
		this.device = device;
		workerHandler = new Handler();
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Sessions are keyed by MAC. A later call with a different device object of the same MAC gets
	 * the existing session, which keeps the first object and its IP.
	 */
	public static DeviceSession getOrCreate(AnyMoteDevice device) {
		DeviceSession ret = null;
		if (sessions.get(device.getMac()) != null) {
			ret = sessions.get(device.getMac());
		} else {
			ret = new DeviceSession(device);
			sessions.put(device.getMac(), ret);
		}
		return ret;
	}

	/**
	 * Ends the device's session: its monitor thread stops, and a WiFi link that was up is reported
	 * as lost. The next getOrCreate makes a new session.
	 */
	public static void end(AnyMoteDevice device) {
		DeviceSession s = sessions.remove(device.getMac());
		if (s != null) {
			// Clearing started makes the monitor loop exit at its next check, and the interrupt
			// cuts a sleep short so that check comes sooner.
			s.started = false;
			if (s.monitor != null) {
				s.monitor.interrupt();
			}
			if (s.wifiConnected) {
				s.wifiConnected = false;
				s.notifyListeners(false);
			}
		}
	}
	
	/**
	 * Notify all listeners about the connection status change
	 * @param connected
	 */
	private void notifyListeners(final boolean connected) {
		// With no listeners nothing is posted. The list is copied inside the posted task, so a
		// listener that adds another listener during its callback does not disturb the iteration.
		if (listeners.size() > 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<ConnectionListener> l = new ArrayList<ConnectionListener>();
					l.addAll(listeners);
					for (ConnectionListener listener : l) {
						if (connected) {
							listener.onConnected();
						} else {
							listener.onDisconnected();
						}
					}
				}
			});
		}
	}
	/**
	 * Starts a background thread that periodically checks whether the device
	 * is reachable over wifi and notifies the listeners when that changes.
	 * One runs per session, until the session ends.
	 */
	public void startWifiMonitor() {
		if (started) {
			return;
		}
		started = true;
		// Our own address is read once, when the monitor starts; a device reporting that same IP
		// is never probed.
		final String localIp = ConnectionTracker.getLocalIpAddress(true);
		monitor = new Thread() {
			public void run() {
				// The label lets an interrupted inner sleep restart the outer loop, which then
				// rechecks started.
				monitor:
				while (started) {
					try {
						// While the manager reports the device reachable but not connected over
						// WiFi, the thread only waits in 2 s steps and probes nothing. Any
						// exception from these checks ends the thread.
						while (AnyMoteManager.getInstance(null).isReachable(device) &&
							   !AnyMoteManager.getInstance(null).isConnectedOverWifi(device)) {
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								continue monitor;
							}
						}
					} catch (Exception e) {
						break;
					}
					String currentIp = device.getIp();
					//if the device isn't even on a different ip than ours it's pointless to continue
					if (currentIp != null && currentIp.equals(localIp)) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {}
						continue;
					}
					boolean success = false;
					// A null or blank IP counts as a failed probe, so a session that was connected
					// is reported as disconnected.
					if (currentIp != null && currentIp.trim().length() > 0) {
						success = DeviceProbe.probe(currentIp, device.getMac());
					}
					// Listeners hear only about changes; repeated successes or failures log and
					// notify nothing. Checking started again keeps a probe that finishes after end
					// from reporting a connection.
					if (success && started) {
						if (!wifiConnected) {
							wifiConnected = true;
							AppLog.logError("AnyMote Wifi Connection", device.getName() + " is now connected through wifi after periodic(2s) check");
							notifyListeners(true);
						}
					} else {
						if (wifiConnected) {
							wifiConnected = false;
							AppLog.logError("AnyMote Wifi Connection", device.getName() + " is no longer connected through wifi after periodic(2s) check");
							notifyListeners(false);
						}
					}
					try {
						// Probes are 5 s apart. An interrupt here is swallowed and the loop
						// condition is rechecked.
						Thread.sleep(5000);
					} catch (Exception e) {}
				}
			}
		};
		monitor.start();
	}
	
	/**
	 * Without a device or IP the session is marked disconnected, and listeners are told so on
	 * every call, even when it was already disconnected.
	 */
	public synchronized void sendIrCode(int frequency, int[] ircode, int repeat) {
		if (device == null || device.getIp() == null) {
			wifiConnected = false;
			notifyListeners(false);
			return;
		}
		// Builds the frequency, then each pulse, each followed by a comma. Frequency 38000 with
		// code {100, 200} gives 38000,100,200 with a trailing comma, which IrHttpServer.sendCodes
		// parses back because split drops the trailing empty part.
		StringBuffer sb = new StringBuffer();
		sb.append("" + frequency);
		for (int i : ircode) {
			sb.append("," + i);
		}
		sb.append(",");
		try {
			String code = "code=" + URLEncoder.encode(sb.toString(), "UTF-8");
			String repeatStr = "repeat=" + repeat;
			String mac = "address=" + URLEncoder.encode(getDevice().getMac(), "UTF-8");
			ConnectionTracker.sendRequest("http://" + device.getIp() + ":9009/api/send", code, repeatStr, mac);
		} catch (Exception e) {
			// Encoding or request failures are only printed; the caller learns nothing of them.
			e.printStackTrace();
		}
	}
	
	/**
	 * There is no duplicate check, so a listener added twice is called twice per change.
	 */
	public void addListener(ConnectionListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ConnectionListener>();
		}
		listeners.add(listener);
	}

	public AnyMoteDevice getDevice() {
		return device;
	}
}
