/*
 * Callbacks for search and connection events; the Tasker receiver uses connection and
 * disconnection to run or drop a queued command.
 */
package com.draviria.apple1.service;

import com.draviria.apple1.model.Device;

import java.util.List;

public interface DeviceListener {
	
	public void onDevicesFound(List<Device> devices);
	
	public void onConnected(Device device);
	
	public void onDisconnected();
	
	public void onSearchFinished();
}
