/*
 * Makes one HTTP GET to a bridge and turns the JSON status it returns into a yes or no, folding
 * every failure into false.
 */
package com.welvivio.anymotesdk.server;

import com.welvivio.anymotesdk.util.NetUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the HTTP bridge at ip:9009 whether it serves the AnyMote with this MAC.
 */
public class DeviceProbe {
	/**
	 * True when the bridge answers /api/isconnected with any status but "error". False when it
	 * answers "error", gives no JSON, or does not answer within 2 s.
	 */
	public static boolean probe(String ip, String mac) {
		try {
			// URL-encoding keeps separators or other special characters in the MAC from breaking
			// the query.
			String answer = NetUtils.httpGet("http://" + ip + ":9009/api/isconnected?address=" + URLEncoder.encode(mac, "UTF-8"), 2000);
			String status = new JSONObject(answer).optString("status");
			// An answer without a status field also counts as false, because optString then yields
			// nothing to compare.
			return status.length() > 0 && !status.equals("error");
		} catch (Exception e) {
			return false;
		}
	}
}
