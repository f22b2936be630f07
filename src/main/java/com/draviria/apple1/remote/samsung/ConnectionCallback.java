/*
 * RemoteChannel reports connect results and each later text message through these methods.
 */
package com.draviria.apple1.remote.samsung;

public interface ConnectionCallback
{

	void onConnectionEstablished();

	void onConnectionError();

}
