/*
 * Wraps one socket to the TV, and authenticate must run first because its reply may replace the
 * application string used in every later packet. sendKey and sendText build payloads and hand them
 * to send. send frames each one as a type byte, the length-prefixed application string and the
 * length-prefixed payload. read drains whatever the TV sends, and close ends the socket.
 */
package com.draviria.apple1.remote;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * One connection to a C series (or later legacy) TV, speaking the TV's remote protocol: packets of
 * a type byte, the application string and a payload, each string and payload prefixed by its
 * length as a little-endian 16 bit number, names and texts Base64 encoded.
 */
public class TvSession {

	static final String APP_STRING = "iphone..iapp.samsung";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	/**
	 * Starts as APP_STRING. authenticate replaces it with the string from the TV's allow answer
	 * when that string is not empty.
	 */
	private String tvAppString = APP_STRING;

	TvSession(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	/**
	 * Introduces the phone and waits until the TV allows or denies it. A TV that asks its user
	 * first answers with a waiting packet before the final one.
	 */
	void authenticate(String ip, String mac, String name) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// The payload opens with the bytes 0x64 0x00, followed by the phone's IP, MAC and app
		// name, each Base64 encoded and length-prefixed.
		payload.write(0x64);
		payload.write(0x00);
		writeString(payload, base64(ip));
		writeString(payload, base64(mac));
		writeString(payload, base64(name));
		send(0x00, payload.toByteArray());

		DataInputStream data = new DataInputStream(in);
		while (true) {
			// Each reply uses the same framing as send: a type byte, ignored here, then the
			// length-prefixed application string and payload.
			data.readUnsignedByte();
			byte[] app = new byte[readLength(data)];
			data.readFully(app);
			byte[] answer = new byte[readLength(data)];
			data.readFully(answer);
			// An answer starting with 0x64 0x00 is final: a third byte of 0x01 allows the phone,
			// and any other value refuses it.
			if (answer.length >= 4 && answer[0] == 0x64 && answer[1] == 0x00) {
				if (answer[2] != 0x01) {
					throw new IOException("Refused by the TV");
				}
				if (app.length > 0) {
					tvAppString = new String(app, UTF8);
				}
				return;
			}
			// An answer starting with 0x65 ends the wait with failure. Any other answer, such as
			// the waiting packet, is read past and the loop waits for the next one.
			if (answer.length >= 2 && answer[0] == 0x65) {
				throw new IOException("Not allowed in time");
			}
		}
	}

	public void sendKey(IrKey key) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Three zero bytes, then the key's enum name, such as KEY_MUTE, Base64 encoded behind a
		// two-byte length.
		payload.write(new byte[] {0x00, 0x00, 0x00});
		writeString(payload, base64(key.name()));
		send(0x00, payload.toByteArray());
	}

	public void sendText(String text) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Text uses packet type 0x01 and a payload that opens with 0x01 0x00.
		payload.write(0x01);
		payload.write(0x00);
		writeString(payload, base64(text));
		send(0x01, payload.toByteArray());
	}

	/**
	 * Blocks for the next byte the TV sends. Returns -1 only once the connection has ended.
	 */
	public int read() {
		while (true) {
			try {
				// A -1 returned by the stream at its end is passed straight out, the same as a
				// read failure.
				return in.read();
			} catch (SocketTimeoutException e) {
				// no data yet; keep waiting
			} catch (IOException e) {
				return -1;
			}
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * synchronized, so packets from concurrent senders are written whole and never interleave on
	 * the socket.
	 */
	private synchronized void send(int type, byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(type);
		writeString(packet, tvAppString.getBytes(UTF8));
		writeString(packet, payload);
		out.write(packet.toByteArray());
		out.flush();
	}

	private static byte[] base64(String value) {
		// null is treated as the empty string, which encodes to zero bytes and leaves just a
		// 0x0000 length.
		return Base64.encode((value == null ? "" : value).getBytes(UTF8), Base64.NO_WRAP);
	}

	private static void writeString(ByteArrayOutputStream out, byte[] value) {
		// Little-endian: a length of 300 (0x012C) is written as 0x2C then 0x01. Lengths over 65535
		// keep only their low 16 bits.
		out.write(value.length & 0xff);
		out.write((value.length >> 8) & 0xff);
		out.write(value, 0, value.length);
	}

	private static int readLength(DataInputStream in) throws IOException {
		int low = in.readUnsignedByte();
		// Rebuilds the little-endian length, low byte first, giving a value from 0 to 65535.
		return low | (in.readUnsignedByte() << 8);
	}
}
