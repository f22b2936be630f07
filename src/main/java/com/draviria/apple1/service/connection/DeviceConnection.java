/*
 * Base for one transport to a TV, where subclasses supply open, close, sending and state checks.
 * connect stores the device only after open returns, so a failed open leaves the previous value in
 * place. disconnect calls close before clearing it, so close can still read the device.
 */
package com.draviria.apple1.service.connection;

import android.content.Context;

import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;

import java.io.IOException;

public abstract class DeviceConnection {
	
	/**
	 * Used by subclasses for system access, such as the application object or Wi-Fi state.
	 */
	protected Context context;
	protected Device device;
	
	public DeviceConnection(Context context) {
		this.context = context;
	}
	
	public abstract void sendKey(final IrKey key) throws IOException;
	protected abstract void open(Device device) throws IOException;
	public abstract void sendText(final String text) throws IOException;	
	public abstract boolean isConnected();	
	protected abstract void close();
	public abstract boolean supportsDevice();	

	/**
	 * Subclasses' isConnected checks rely on this field, so it must be set only after open
	 * succeeds.
	 */
	public void connect(Device device) throws IOException {
		open(device);
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public void disconnect() {
		close();
		device = null;
	}
}
