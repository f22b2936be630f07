/*
 * Discovers TVs by sending one SSDP M-SEARCH datagram and collecting the answers for up to
 * SEARCH_TIME milliseconds, then returns one NetworkDevice per answering address. For each new 200
 * answer, header pulls out the LOCATION value and readFriendlyName fetches that description to set
 * the host name. Any failure ends the search, and the devices found so far are returned. The
 * socket is closed in every case.
 */
package com.draviria.apple1.remote;

import android.util.Xml;

import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.NetworkDevice;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the TVs on the phone's network with an SSDP search for Samsung's remote control
 * receiver, and names each one by the friendly name in its device description. The search goes
 * to the SSDP multicast group unless the system properties com.draviria.apple1.discovery.address
 * and .port point it elsewhere.
 */
public class DeviceSearchTask extends BackgroundTask<Integer, Void, List<Device>> {

	static final String SEARCH_TARGET = "urn:samsung.com:device:RemoteControlReceiver:1";
	private static final int SEARCH_TIME = 3000;

	@Override
	protected List<Device> doInBackground(Integer... params) {
		List<Device> devices = new ArrayList<Device>();
		List<InetAddress> found = new ArrayList<InetAddress>();
		DatagramSocket socket = null;
		try {
			InetAddress group = InetAddress.getByName(System.getProperty(
					"com.draviria.apple1.discovery.address", "239.255.255.250"));
			int port = Integer.parseInt(System.getProperty("com.draviria.apple1.discovery.port", "1900"));
			// The HOST header names the standard group even when the properties redirect the
			// packet. MX 2 lets devices delay their answer up to two seconds, which is inside the
			// three-second window.
			String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
					+ "MX: 2\r\nST: " + SEARCH_TARGET + "\r\n\r\n";
			socket = new DatagramSocket();
			// search.length() equals the byte count because the message is plain ASCII.
			socket.send(new DatagramPacket(search.getBytes("US-ASCII"), search.length(), group, port));
			long end = System.currentTimeMillis() + SEARCH_TIME;
			byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < end) {
				// Each receive waits only for the rest of the window, and for at least 1 ms
				// because a timeout of 0 would block forever; for example, 1200 ms left gives a
				// 1200 ms timeout.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					// A timeout means the window is over, so the search ends here instead of
					// retrying.
					break;
				}
				String response = new String(answer.getData(), 0, answer.getLength(), "US-ASCII");
				// Skips answers that are not successes and repeat answers from an address already
				// listed, so a TV that answers twice appears once.
				if (!response.startsWith("HTTP/1.1 200") || found.contains(answer.getAddress())) {
					continue;
				}
				found.add(answer.getAddress());
				Device device = new NetworkDevice();
				device.setIpAddress(answer.getAddress());
				// The description is fetched inside the loop, so its time counts against the
				// search window. A device still gets listed with a null name when LOCATION is
				// missing or cannot be read.
				device.setHostName(readFriendlyName(header(response, "LOCATION")));
				devices.add(device);
			}
		} catch (Exception e) {
			// no network: what was found so far is the result
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return devices;
	}

	private static String header(String response, String name) {
		for (String line : response.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * The friendlyName of the device description at location, or null if it can't be read.
	 */
	private static String readFriendlyName(String location) {
		if (location == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			// Any failure, such as a bad URL, a timeout or a body that is not XML, falls to the
			// catch and gives null.
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				// Walks the parse events to the first friendlyName start tag at any depth and
				// returns its text. Reaching the end of the document gives null.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "friendlyName".equals(parser.getName())) {
						return parser.nextText();
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
