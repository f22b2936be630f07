/*
 * Sends keys through the app-wide IrController taken from BaseApplication; sending text does
 * nothing. open waits for a controller that is not ready and then refreshes its code cache. It
 * throws IOException when there is no controller or when the refresh fails. Being connected needs
 * a stored device plus a ready controller and code provider.
 */
package com.draviria.apple1.service.connection;

import android.content.Context;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.infrared.profile.IrController;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.model.Device;

import java.io.IOException;

public class InfraRedConnection extends DeviceConnection {	
	
	/**
	 * Null-checked by every method; open turns a missing controller into an IOException.
	 */
	private IrController controller;

	public InfraRedConnection(Context context){
		super(context);
		controller = ((BaseApplication) context.getApplicationContext()).getIrController();
	}
	
	/**
	 * A key pressed with no controller is dropped without an error, and the analytics event is
	 * logged only when a key is actually sent.
	 */
	public void sendKey(final IrKey key) {
		if (controller != null) {
			AnalyticsTracker.logTvCommandInfrared();
			controller.sendKey(key);
		}
	}

	public void open(Device device) throws IOException {
		if (controller == null) {
			throw new IOException();
		}	
		// If the controller is not ready, it waits for its external transmitter before the codes
		// are refreshed.
		if (!controller.isReady()) {
			controller.awaitReady();
		}		
		// Casts the code provider to IrDeviceCache; a false result from refreshAll fails the open,
		// so connect leaves the device unset.
		if (!((IrDeviceCache) controller.getCodeProvider()).refreshAll(context)) {
			throw new IOException();
		}	
	}
	
	/**
	 * Infrared has no text channel, so text is ignored.
	 */
	@Override
	public void sendText(String text) {		
	}

	@Override
	public boolean isConnected() {		
		return device != null && controller !=null &&
				controller.isReady() && controller.isProviderReady();
	}

	@Override
	public void close() {
		// Only a ready controller is disconnected and then reset; otherwise close does nothing.
		if (controller != null && controller.isReady()) {
			controller.disconnect();
			controller.reset();
		}
	}

	@Override
	public boolean supportsDevice() {
		return controller != null && controller.isEnabled();
	}
}
