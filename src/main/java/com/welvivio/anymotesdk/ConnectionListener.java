/*
 * Callbacks for a device's connection state, with the error kinds reported.
 */
package com.welvivio.anymotesdk;

public interface ConnectionListener {
    public void onConnected();
    public void onError(ConnectionError error);
    public void onDisconnected();
    public static enum ConnectionError {NOT_AUTHORIZED, UNREACHABLE, BLUETOOTH_ERROR}
}
