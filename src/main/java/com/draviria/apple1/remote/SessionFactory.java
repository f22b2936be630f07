/*
 * Opens a TCP socket to the TV, runs TvSession's handshake within the given timeout, and returns
 * the session once it is allowed.
 */
package com.draviria.apple1.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens sessions to C series (and later legacy) TVs.
 */
public final class SessionFactory {

	private SessionFactory() {
	}

	/**
	 * Connects to the TV and introduces the phone under appName. The TV must allow the phone
	 * within timeout milliseconds of each answer, or an IOException is thrown.
	 */
	public static TvSession create(String appName, String phoneMac, String tvIp, int port, int timeout)
			throws IOException {
		Socket socket = new Socket();
		try {
			// The same timeout bounds the connect and, through SO_TIMEOUT, each read while waiting
			// for the TV's answer.
			socket.connect(new InetSocketAddress(tvIp, port), timeout);
			socket.setSoTimeout(timeout);
			TvSession session = new TvSession(socket);
			session.authenticate(socket.getLocalAddress().getHostAddress(), phoneMac, appName);
			// Zero removes the read timeout, so later reads wait without limit for the TV.
			socket.setSoTimeout(0);
			return session;
		} catch (IOException e) {
			// Closing on failure keeps a refused or timed-out handshake from leaving the socket
			// open.
			socket.close();
			throw e;
		}
	}
}
