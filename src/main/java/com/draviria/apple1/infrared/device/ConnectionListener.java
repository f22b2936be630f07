/*
 * Callbacks passed to IrDevice.connect and disconnect to report the connection's outcome.
 */
package com.draviria.apple1.infrared.device;

public interface ConnectionListener {

	void onConnected();

	void onDisconnected();

}
