/*
 * Non-HDMI inputs that the Tasker receiver passes to sendInputSource.
 */
package com.draviria.apple1.service;

public enum InputSource {
	TV, EXT1, PC, COMPONENT
}
