/*
 * Talks over HTTP to a cloud service and to IR blasters on the local network. It is a process-wide
 * singleton and needs a context from init before any request; init also loads the saved
 * registration id and secret. loadDevices first registers with the cloud if it holds no id and
 * secret, saves them, then posts them to get a device listing that keeps only connected devices
 * with a local address. Fetching a uuid and sending IR timings go straight to a device's own
 * address, and updateAddresses refreshes addresses by name from a new listing.
 */
package com.draviria.zmote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.apple1.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZmoteClient {

	private static final String SECRET_PREF_KEY = "store_key_secret",
			ID_PREF_KEY = "store_key_id";

	/**
	 * Registration pair; both parts must be non-empty before a listing is requested.
	 */
	private String deviceId, secret;
	private Context context;

	/** Connect and read timeout of every request, in milliseconds. */
	private static final int TIMEOUT = 10000;

	/**
	 * The cloud address of the resource, or with its scheme and host replaced by the system
	 * property com.draviria.zmote.cloud (e.g. http://127.0.0.1:8090), which points a run at a
	 * stand-in.
	 */
	private String cloudUrl(int resId) {
		String url = context.getString(resId);
		String cloud = System.getProperty("com.draviria.zmote.cloud");
		// An unset or empty property returns the resource URL unchanged; only the listing and
		// registration requests go through here, while uuid and IR URLs are formatted from device
		// addresses.
		return TextUtils.isEmpty(cloud) ? url : url.replaceFirst("^[a-z]+://[^/]+", cloud);
	}

	private List<RemoteDevice> fetchDevices() throws IOException, JSONException {

		List<RemoteDevice> devices = new ArrayList<RemoteDevice>();

		// Without a full registration pair no request is made and the list comes back empty.
		if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(secret))
			return devices;
		String payload = context.getString(R.string.get_widgets_payload, deviceId,
				secret);
		String urlStr = cloudUrl(R.string.get_widgets_api);
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr)
				.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("POST");

		OutputStream out = conn.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
		osw.write(payload);
		osw.flush();
		osw.close();
		out.close();
		InputStream in = conn.getInputStream();
		// Expects the whole JSON array on the first line of the response.
		JSONArray objects = new JSONArray(readLine(in));
		for (int i = 0; i < objects.length(); i++) {
			// A malformed element is skipped instead of failing the whole list.
			try {
				JSONObject object = objects.getJSONObject(i);
				RemoteDevice device = parseDevice(object);
				if (device != null)
					devices.add(device);
			} catch (Exception ex) {
				continue;
			}
		}
		in.close();
		return devices;
	}

	private RemoteDevice parseDevice(JSONObject object) throws JSONException {
		RemoteDevice device = null;
		// The state check ignores case; any other state, or a connected entry with an empty
		// localIP, yields null and is left out.
		if (object != null
				&& "connected".equalsIgnoreCase(object.getString("state"))) {
			String address = object.getString("localIP");
			if (!TextUtils.isEmpty(address)) {
				String name = object.getString("name");
				device = new RemoteDevice(name, address);
			}
		}
		return device;
	}

	private static ZmoteClient instance;

	/**
	 * Created on the first call; the instance has no context until init runs.
	 */
	public static ZmoteClient getInstance() {
		if (instance == null)
			instance = new ZmoteClient();
		return instance;
	}

	/**
	 * Registration and fetch run on a new thread. A failure reports an empty list.
	 */
	public void loadDevices(final DeviceListListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Any failure, including a missing context or a registration error, reports an
				// empty list, just as a listing with no devices does.
				try {
					ensureRegistered();
					List<RemoteDevice> devices = fetchDevices();
					if (listener != null)
						listener.onDevicesLoaded(devices);
				} catch (Exception ex) {
					if (listener != null)
						listener.onDevicesLoaded(new ArrayList<RemoteDevice>());
				}
			}
		}.start();
	}

	private String loadPreference(String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, null);
	}

	private void savePreference(String key, String value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	private ZmoteClient() {

	}

	public void init(Context context) {
		// Only the first call takes effect, and it keeps the application context rather than the
		// one passed in.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			secret = loadPreference(SECRET_PREF_KEY);
			deviceId = loadPreference(ID_PREF_KEY);
		}
	}

	/**
	 * Joins the timings with commas, so {9000, 4500, 560} gives 9000,4500,560; an empty array
	 * gives an empty string.
	 */
	private static String encodeTimings(int[] timings) {

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int timing : timings) {
			if (first)
				first = false;
			else
				sb.append(',');
			sb.append(timing);
		}
		return sb.toString();
	}

	private String readLine(InputStream in) throws IOException {
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		return bin.readLine();

	}

	/**
	 * Runs on the caller's thread and can block up to the timeouts; any failure is dropped and
	 * nothing reports back.
	 */
	public void sendIr(RemoteDevice device, int frequency, int[] timings) {

		if (device == null)
			return;

		try {
			String timingText = encodeTimings(timings);
			String urlStr = context.getString(R.string.send_ir_url,
					device.getAddress(), device.getUuid());
			String payload = context.getString(R.string.send_ir_payload, frequency,
					timingText);
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr)
					.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestMethod("POST");

			OutputStream out = conn.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
			osw.write(payload);
			osw.flush();
			osw.close();
			out.close();
			InputStream in = conn.getInputStream();
			in.close();			
		} catch (Exception ex) {
			
		}
	}

	public void requestUuid(final RemoteDevice device,
			final ResultListener listener) {
		if (device == null || listener == null)
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					String uuid = fetchUuid(device.getAddress());
					// An empty uuid counts as an error and leaves the device's uuid unchanged.
					if (!TextUtils.isEmpty(uuid)) {
						device.setUuid(uuid);
						listener.onSuccess();
					} else {
						listener.onError();
					}
				} catch (Exception ex) {
					listener.onError();
				}
			}
		}.start();
	}

	private String fetchUuid(String address) throws IOException {
		String urlStr = context.getString(R.string.get_uuid_url, address);
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr)
				.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.connect();
		// A response with no line, or with fewer than two fields, throws here, and requestUuid
		// reports that as onError.
		InputStream in = conn.getInputStream();
		// the uuid is the second comma-separated field of the response
		return readLine(in).split(",")[1];
	}

	/**
	 * Fetches a listing on the caller's thread and copies the address of the same-named device
	 * into each given device; names not found keep their address, and a failed fetch changes
	 * nothing.
	 */
	public void updateAddresses(List<RemoteDevice> devices) {
		try {
			List<RemoteDevice> updatedDevices = fetchDevices();
			for (RemoteDevice device : devices) {
				RemoteDevice updated = findDeviceByName(updatedDevices,
						device.getName());
				if (updated != null)
					device.setAddress(updated.getAddress());
			}
		} catch (Exception ex) {
		}
	}

	private RemoteDevice findDeviceByName(List<RemoteDevice> devices,
			String name) {
		RemoteDevice updated = null;
		// Scans to the end, so with duplicate names the last match wins; returns null if none
		// matches.
		for (RemoteDevice newDevice : devices) {
			if (newDevice.getName().equals(name))
				updated = newDevice;
		}
		return updated;
	}

	private void ensureRegistered() throws IOException, JSONException {
		// A pair already held skips the request entirely.
		if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(secret))
			return;
		String urlStr = cloudUrl(R.string.register_zmote_url);
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr)
				.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");
		conn.connect();
		InputStream in = conn.getInputStream();
		JSONObject json = new JSONObject(readLine(in));
		deviceId = json.getString("_id");
		secret = json.getString("secret");
		// If either value is empty, the pair stays in memory but is not saved, and fetchDevices
		// then returns an empty list.
		if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(secret)) {
			savePreference(ID_PREF_KEY, deviceId);
			savePreference(SECRET_PREF_KEY, secret);
		}
		if (in != null)
			in.close();
	}

	/**
	 * Clears the pair in memory and stores null under both keys, so the next loadDevices registers
	 * again.
	 */
	public void reset() {
		this.deviceId = null;
		this.secret = null;
		savePreference(ID_PREF_KEY, deviceId);
		savePreference(SECRET_PREF_KEY, secret);
	}
}
