/*
 * Maps a single decimal digit 0 to 9 to the matching numeric IR key; any other value, including
 * negatives and numbers of two or more digits, gives null.
 */
package com.draviria.apple1.account;

import com.draviria.apple1.remote.IrKey;

public final class DigitKeyMapper {
	public static IrKey toKey(int digit) {
		IrKey key = null;
		switch (digit) {
		case 0:
			key = IrKey.KEY_0;
			break;
		case 1:
			key = IrKey.KEY_1;
			break;
		case 2:
			key = IrKey.KEY_2;
			break;
		case 3:
			key = IrKey.KEY_3;
			break;
		case 4:
			key = IrKey.KEY_4;
			break;
		case 5:
			key = IrKey.KEY_5;
			break;
		case 6:
			key = IrKey.KEY_6;
			break;
		case 7:
			key = IrKey.KEY_7;
			break;
		case 8:
			key = IrKey.KEY_8;
			break;
		case 9:
			key = IrKey.KEY_9;
			break;
		default:
			break;
		}
		return key;
	}
}
