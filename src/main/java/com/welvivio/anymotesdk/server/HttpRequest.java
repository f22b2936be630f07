/*
 * Wraps one NanoHTTPD session so bridge handlers can read its path, parameters and caller without
 * touching NanoHTTPD. Call parseBody before getParameters when POST fields are needed.
 */
package com.welvivio.anymotesdk.server;

import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * One request to the HTTP bridge.
 */
public class HttpRequest {
	private NanoHTTPD.IHTTPSession session;

	HttpRequest(NanoHTTPD.IHTTPSession session) {
		this.session = session;
	}

	/**
	 * Adds the fields of a form-encoded POST body to the parameters. A body that cannot be read is
	 * left out.
	 */
	public void parseBody() {
		try {
			// NanoHTTPD adds form fields to the session's parameters and puts any uploaded files
			// into this map, which is then discarded.
			session.parseBody(new HashMap<String, String>());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Query and form fields, URL-decoded, the first value of each name.
	 */
	public Map<String, String> getParameters() {
		return session.getParms();
	}

	/**
	 * The decoded path, without the query.
	 */
	public String getUri() {
		return session.getUri();
	}

	/**
	 * Whether the request comes from this device itself: NanoHTTPD gives every loopback client as
	 * 127.0.0.1.
	 */
	public boolean isFromThisDevice() {
		// A request this device sends to its own network address, rather than to loopback, carries
		// that address and does not count.
		return "127.0.0.1".equals(session.getRemoteIpAddress());
	}
}
