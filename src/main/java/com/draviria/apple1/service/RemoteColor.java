/*
 * Four color constants, with ordinals 0 to 3 in the order shown.
 */
package com.draviria.apple1.service;

public enum RemoteColor {
	RED, GREEN, YELLOW, BLUE; 
}
