/*
 * Completion callback with one method, onDone, passed through BleManager.sendPattern.
 */
package com.welvivio.anymotesdk.ble;

public interface BleCallback {
  public void onDone();
}
