/*
 * Base for an external infrared device: subclasses supply its name, icon resource, connection
 * state, and connect and disconnect calls that take a ConnectionListener, while IrDeviceManager
 * toggles the selected flag as devices are added or removed.
 */
package com.draviria.apple1.infrared.device;

public abstract class IrDevice {

	private boolean selected;

	public abstract void connect(ConnectionListener listener);

	public abstract String getName();

	public abstract boolean isConnecting();

	public abstract void disconnect(ConnectionListener listener);

	public abstract boolean isConnected();

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public abstract int getIconId();

}
