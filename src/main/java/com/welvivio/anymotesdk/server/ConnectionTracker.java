/*
 * Keeps one tracker for the whole process, holding the service passed to the first getInstance
 * call. BLE device arrivals and departures go to an IrHttpServer bridge, created lazily on the
 * first added device. startScan sweeps the local /24 network with a 16-thread pool, looking for
 * other bridges. The scanner field ties a scan to its pool: stopScan or a newer scan replaces it,
 * and both the report loop and the completion thread compare it with their own pool, so a replaced
 * scan reports nothing more. Found devices reach the listener on the service's handler.
 */
package com.welvivio.anymotesdk.server;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ScanListener;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.util.AppLog;
import com.welvivio.anymotesdk.util.NetUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WiFi side of the SDK. It finds HTTP bridges (IrHttpServer on port 9009 of another phone) on the
 * local network, and offers the devices connected here over BLE through this phone's own bridge.
 */
public class ConnectionTracker {
	/**
	 * Off, there is no network scan and no bridge is started.
	 */
	public static boolean enabled = true;
	/**
	 * The first three numbers of the /24 network the scan probes, e.g. "192.168.1". Null takes them
	 * from this phone's IPv4 address.
	 */
	public static String scanNetwork = null;

	/**
	 * Created by the first getInstance call. Later calls return it whatever service they pass.
	 */
	private static ConnectionTracker instance = null;
	private AnyMoteService service;
	private BleManager bleManager;
	private IrHttpServer server;
	/**
	 * The pool of the latest scan, or null after stopScan. Workers and the completion thread
	 * compare it by identity with their own pool to tell whether their scan is still current.
	 */
	private ExecutorService scanner;

	private ConnectionTracker(AnyMoteService service) {
		this.service = service;
	}

	public static ConnectionTracker getInstance(AnyMoteService service) {
		if (instance == null) {
			instance = new ConnectionTracker(service);
		}
		return instance;
	}

	/**
	 * The BLE devices the bridge serves. Null below API 18.
	 */
	public void setBleManager(BleManager bleManager) {
		this.bleManager = bleManager;
	}

	/**
	 * A device connected over BLE. While enabled, the bridge is started if it isn't running.
	 */
	public void addDevice(AnyMoteDevice device) {
		if (!enabled) {
			return;
		}
		if (server == null) {
			// Created on the first device while enabled, then kept for every later device.
			server = IrHttpServer.getInstance(service);
		}
		// The registry is set again for each added device, so a BleManager set after the bridge
		// was created still reaches it.
		server.setDeviceRegistry(bleManager);
		server.onDeviceAdded(device);
	}

	public void removeDevice(AnyMoteDevice device) {
		// Before any device was added there is no bridge, so there is nothing to tell.
		if (server != null) {
			server.onDeviceRemoved(device);
		}
	}

	/**
	 * Asks every other address of the local /24 network for a bridge's /api/status, and reports each
	 * AnyMote a bridge serves with the bridge's address as its IP. onScanComplete follows the last
	 * answer only without BLE, whose timed scan otherwise ends the scan. Does nothing while disabled.
	 */
	public void startScan(final ScanListener listener) {
		if (!enabled) {
			return;
		}
		final String localIp = getLocalIpAddress(true);
		// Without scanNetwork, the network is the local IPv4 address cut before its last dot, so
		// a.b.c.d gives a.b.c. An empty local address has no dot: lastIndexOf gives -1, Math.max
		// turns that into 0, and the network comes out empty.
		final String network = scanNetwork != null ? scanNetwork : localIp.substring(0, Math.max(0, localIp.lastIndexOf('.')));
		// Reached when scanNetwork is null and no IPv4 address was found.
		if (network.length() == 0) {
			AppLog.logError("AnyMote WiFi Scan", "no IPv4 network to scan");
			return;
		}
		final ExecutorService pool = Executors.newFixedThreadPool(16);
		// Replacing scanner makes an earlier scan's report loop and completion thread treat
		// themselves as stale.
		scanner = pool;
		// Hosts 1 to 254 are probed. In a /24, 0 and 255 are the network and broadcast addresses.
		for (int i = 1; i < 255; i++) {
			final String ip = network + "." + i;
			// Only this phone's own address is skipped. When scanNetwork names another network,
			// every host is probed.
			if (!ip.equals(localIp)) {
				pool.execute(new Runnable() {
					public void run() {
						reportBridge(ip, listener, pool);
					}
				});
			}
		}
		// shutdown accepts no new tasks but lets the queued probes run. awaitTermination below
		// returns once all of them have finished.
		pool.shutdown();
		new Thread() {
			public void run() {
				try {
					// onScanComplete is only called when every probe finished within a minute, no
					// later scan or stopScan replaced this pool, and there is no BleManager. It
					// runs on this waiting thread, not on the service's handler.
					if (pool.awaitTermination(1, TimeUnit.MINUTES) && scanner == pool && bleManager == null) {
						listener.onScanComplete();
					}
				} catch (InterruptedException e) {}
			}
		}.start();
	}

	/**
	 * Like the BLE scanner, it tells the listener on the service's handler, not on the scan thread.
	 */
	private void reportBridge(String ip, final ScanListener listener, ExecutorService pool) {
		try {
			// Any failure lands in the catch below and ends this host's report: no answer, a body
			// that is not JSON, no anymotes array, or an entry without an address. Entries before
			// a bad one have already been posted.
			JSONArray anymotes = new JSONObject(NetUtils.httpGet("http://" + ip + ":9009/api/status", 1000)).getJSONArray("anymotes");
			// The loop also stops as soon as this scan is no longer the current one.
			for (int i = 0; i < anymotes.length() && scanner == pool; i++) {
				JSONObject entry = anymotes.getJSONObject(i);
				// The address field is required, since getString throws without it. The name is
				// optional.
				final AnyMoteDevice device = new AnyMoteDevice(entry.getString("address"), entry.optString("name"), 9009);
				// The bridge's address becomes the device's IP, so the device is reached through
				// that bridge.
				device.setIp(ip);
				AppLog.logError("AnyMote WiFi Scan", "found " + device.getName() + " through " + ip);
				// Posting keeps listener calls on the handler's thread. A post made before
				// stopScan still runs afterwards, because stopping does not withdraw it.
				service.getHandler().post(new Runnable() {
					public void run() {
						listener.onDeviceFound(device);
					}
				});
			}
		} catch (Exception e) {
			// no bridge at this address
		}
	}

	/**
	 * Stops the latest scan; its remaining answers are not reported.
	 */
	public void stopScan() {
		if (scanner != null) {
			// shutdownNow drops queued probes and interrupts running ones. Clearing scanner also
			// makes the completion thread skip onScanComplete.
			scanner.shutdownNow();
			scanner = null;
		}
	}

	/**
	 * This phone's first address of the given kind that is not a loopback one, or "" if it has none.
	 */
	public static String getLocalIpAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					// The comparison picks an Inet4Address when useIPv4 is true, and any other
					// kind of address otherwise.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String ip = addr.getHostAddress();
						// A scope suffix after %, as IPv6 link-local addresses carry, is cut off,
						// so name%iface gives name.
						return ip.indexOf('%') < 0 ? ip : ip.substring(0, ip.indexOf('%'));
					}
				}
			}
		} catch (Exception e) {
			// A null interface list makes Collections.list throw, which also ends in the empty
			// result.
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * GETs the URL with the key=value pairs, whose values are already URL-encoded, as its query.
	 * Returns the answer's body, or "" when the request fails.
	 */
	public static String sendRequest(String url, String... params) {
		StringBuilder query = new StringBuilder();
		for (String param : params) {
			// The first pair follows ? and every later pair follows &, so a=1 and b=2 give
			// url?a=1&b=2. With no pairs the URL is sent as it is.
			query.append(query.length() == 0 ? "?" : "&").append(param);
		}
		// This waits up to 5000 ms, where a scan probe waits 1000.
		return NetUtils.httpGet(url + query, 5000);
	}
}
