/*
 * Enumerates the targets that infrared profiles and key mappings refer to.
 */
package com.draviria.apple1.remote;

/**
 * The kinds of device an infrared profile drives. name() is used as file name and preference key.
 * ALL is only a key's default target: the key goes to every enabled profile.
 */
public enum DeviceType {
	TV,
	CABLE_BOX,
	HIFI,
	MEDIA,
	ALL
}
