/*
 * Reversible string scrambling. encode XORs a value's default-charset bytes with a repeating key
 * and Base64-encodes the result with all whitespace removed; decode does the same steps in reverse
 * order.
 */
package com.draviria.apple1.billing;

import android.util.Base64;

public class XorBase64Codec {

	public static String encode(String value, String key) {
		byte[] text = value.getBytes();
		byte[] mask = key.getBytes();
		byte[] result = xorBytes(text, mask);
		return toBase64(result);
	}

	private static String toBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\\s", "");
	}

	private static byte[] fromBase64(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * The key repeats cyclically: for a 5-byte input and a 2-byte key, bytes 0 to 4 use key bytes
	 * 0,1,0,1,0. A zero-length key throws ArithmeticException.
	 */
	private static byte[] xorBytes(byte[] in, byte[] key) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = (byte) (in[i] ^ key[i % key.length]);
		return out;
	}

	public static String decode(String value, String key) {
		byte[] result = xorBytes(fromBase64(value), key.getBytes());
		return new String(result);
	}

}
