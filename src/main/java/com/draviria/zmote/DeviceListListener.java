package com.draviria.zmote;

import java.util.List;

/**
 * Called on a worker thread; a failed load gives an empty list.
 */
public interface DeviceListListener {
	public void onDevicesLoaded(List<RemoteDevice> devices);
}
