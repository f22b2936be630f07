/*
 * Three empty write overloads; a plain instance discards whatever it is given.
 */
package com.welvivio.anymotesdk.ble;

public class BleDataSink {
  public void write(int value) {}
  public void write(String error) {}
  public void write(byte[] data) {}
}
