package com.draviria.zmote;

import java.util.List;

/**
 * Called on a worker thread, and never called when loading fails.
 */
public interface DeviceListListener {
	public void onDevicesLoaded(List<RemoteDevice> devices);
}
