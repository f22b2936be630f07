/*
 * Drives a networked Device directly: keys and text go to the Device's own methods, and being
 * connected only means that a device is stored. supportsDevice depends only on Wi-Fi being
 * connected, not on the device.
 */
package com.draviria.apple1.service.connection;

import android.content.Context;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;

import java.io.IOException;

/**
 * Class responsible for connection with local network associated devices
 */
public class NetworkConnection extends DeviceConnection {
	
	public NetworkConnection(Context context){
		super(context);		
	}

	public void sendKey(final IrKey key) throws IOException {
		if (isConnected()) {
			device.sendKey(key);
		}
	}

	@Override
	public void open(Device device) throws IOException {
		// A device already held is disconnected and cleared first, so at most one is open; if the
		// new connect throws, device stays null.
		if (isConnected()) {
			this.device.disconnect();
			this.device = null;
		}
		device.connect(context);
	}
	
	public void sendText(final String text) throws IOException {
		if (isConnected()) {
			device.sendText(text);
		}
	}

	@Override
	public boolean isConnected() {
		return device != null;
	}

	@Override
	public void close() {
		if (isConnected()) {
			device.disconnect();
		}
	}
	
	/**
	 * The answer depends only on Wi-Fi, whatever the device.
	 */
	@Override
	public boolean supportsDevice() {
		return AppUtils.isWifiConnected(context);
	}	
}
