/*
 * RemoteChannel calls onDisconnect when its socket closes or its stream ends.
 */
package com.draviria.apple1.remote.samsung;

public interface DisconnectListener
{

	void onDisconnect();

}
