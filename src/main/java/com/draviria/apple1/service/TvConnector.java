/*
 * The TV control contract that TvConnectionServiceImpl implements: build or open a connection to a
 * Device, send keys or text, query the state, and disconnect.
 */
package com.draviria.apple1.service;

import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;

import java.io.IOException;

public interface TvConnector {
	
	public void disconnect();
	
	public Device getDevice();
	
	public boolean isConnected();
	
	public void sendText(final String text) throws IOException;

	public void sendKey(final IrKey key) throws IOException;

	public void connect(final Device device) throws IOException;

	public void createConnection(Device device);

	public boolean supportsDevice(Device device);
}
