/*
 * Observer of an IrDeviceManager; each notify method there calls one of these on every registered
 * listener.
 */
package com.draviria.apple1.infrared.device;

public interface DeviceManagerListener {

	void onChanged();

	void onDeviceAdded(IrDevice device);

	void onDeviceStateChanged(IrDevice device);

	void onDeviceRemoved(IrDevice device);

}
