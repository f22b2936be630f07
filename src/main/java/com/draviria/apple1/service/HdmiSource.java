/*
 * Four HDMI inputs that the Tasker receiver passes to sendHdmiInput.
 */
package com.draviria.apple1.service;

public enum HdmiSource {
	HDMI1, HDMI2, HDMI3, HDMI4
}
