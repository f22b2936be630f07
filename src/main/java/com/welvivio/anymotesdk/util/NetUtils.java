/*
 * Small helpers for hex and array formatting, blocking HTTP GETs, a fire-and-forget report of a
 * device's auth key, and a 20-byte key derived from a string by MD5. fetch and sendAuthAdd build
 * on httpGet, which returns the body text or an empty string on any failure, so callers cannot
 * tell an error from an empty reply.
 */
package com.welvivio.anymotesdk.util;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetUtils {
	protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
	
	public static String toHexByte(byte b) {
		// Masking with 0xff turns a signed byte into 0 to 255: -1 gives FF, and 10 gives A, which
		// is padded to 0A.
		String ret = Integer.toHexString(b & 0xff).toUpperCase();
		if(ret.length() < 2) {
			ret = "0" + ret;
		}
		return ret;
	}
	
	public static String getAndroidId(Context ctx) {
		return Settings.System.getString(ctx.getContentResolver(), "android_id");
	}
	/**
	 * Every line, the last one included, gets a newline appended. A read error ends the text
	 * early, and the stream is closed either way.
	 */
	public static String readAll(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder total = new StringBuilder();
		try {
			while ((line = br.readLine()) != null) {
				total.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return total.toString();
	}
	
	public static String httpGet(String url, int timeout) {
		InputStream in = null;
		try {
			HttpURLConnection hc = (HttpURLConnection) (new URL(url).openConnection());
			// The one timeout, in milliseconds, applies to connecting and to each read.
			hc.setReadTimeout(timeout);
			hc.setConnectTimeout(timeout);
			hc.setRequestMethod("GET");
			hc.setDoInput(true);
			hc.connect();
			// An error status makes getInputStream throw, so such replies come back as an empty
			// string, as do timeouts and bad URLs.
			hc.getResponseCode();
			in = hc.getInputStream();
			return readAll(in);
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return "";
	}
	
	public static String arrayToString(byte[] ba) {
		if (ba.length == 0) {
			return "[]";
		}
		String ret = "[";
		// Prints signed values: {1, -2} gives [1,-2], and an empty array gives [].
		for (int i=0; i < ba.length - 1; i++) {
			ret += ba[i] + ",";
		}
		ret += ba[ba.length - 1] + "]";
		return ret;
	}
	
	/**
	 * Where sendAuthAdd reports a device's auth key; a run or test points it at this machine.
	 */
	public static String authAddUrl = "https://api.vendor.example/staging/ircodes/anymote_auth_add.php";

	/**
	 * Runs on a low-priority thread and returns at once. The server's reply is ignored and
	 * failures are only printed. The device id is appended without URL encoding.
	 */
	public static void sendAuthAdd(final Context ctx, final String auth, final String name, final String mac) {
		Thread th = new Thread() {
			public void run() {
				try {
					String addr = authAddUrl + "?auth_id=" + URLEncoder.encode(auth, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
							+ "&mac=" + URLEncoder.encode(mac, "UTF-8")
							+ "&udid=" + getAndroidId(ctx);
					NetUtils.fetch(addr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}
	
	public static final byte[] md5Padded(final String s) {
		String str = (s != null ? s : "");
        try {
            // The 16-byte digest, taken over the string in the platform's default charset with
            // null read as empty, fills the first 16 of the 20 bytes. The last 4 come from the
            // start of the padding string.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte hash[] = digest.digest();
            byte padded[] = new byte[20];
            int filled = 0;
            for (int i = 0; i < hash.length; i++) {
                padded[filled++] = hash[i];
                if (filled >= padded.length) {
                    return padded;
                }
            }
            byte[] pad = "AnyMoteHomeUserPadding".getBytes();
            for (int i = 0; filled < padded.length; i++) {
            	padded[filled++] = pad[i];
            }
            return padded;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        // Without MD5, all 20 bytes come from the padding string, which has 22 bytes.
        byte[] pad = "AnyMoteHomeUserPadding".getBytes();
        byte[] padded = new byte[20];
        int filled = 0;
        for (int i = 0; filled < padded.length; i++) {
        	padded[filled++] = pad[i];
        }
        return padded;
    }
	public static String fetch(String addr) {
		// Uses a 15 s timeout for connecting and for reading.
		return NetUtils.httpGet(addr, 15000);
	}
	
	public static String toHexString(byte[] b) {
		char[] buf = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two uppercase hex digits, one for its high nibble and one for its
			// low nibble: {10, -1} gives 0AFF.
			int bi = (int) b[i] & 0xFF;
			buf[i * 2] = hexDigits[bi >>> 4];
			buf[i * 2 + 1] = hexDigits[bi & 0xF];
		}
		return new String(buf);
	}
}
