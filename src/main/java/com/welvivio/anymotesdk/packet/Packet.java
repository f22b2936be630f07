/*
 * Holds one packet's raw bytes and a transmit time that starts at zero.
 */
package com.welvivio.anymotesdk.packet;

public class Packet {
	public byte[] data;
	public long transmitTime = 0;

	public Packet(byte[] packetBytes) {
		data = packetBytes;
	}
}
