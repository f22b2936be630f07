/*
 * Wraps one GATT operation on an AnyMoteConnection as a type code plus the characteristic it
 * targets. Running it first waits for the connection's slot, then issues the matching
 * BluetoothGatt call: writes on the running thread, every other type on the connection's handler.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welvivio.anymotesdk.util.AppLog;

public class BleCommand implements Comparable, Runnable {
  /**
   * Type codes are also indexes into toString's name array and the sort key in compareWith, so
   * values and order must match both.
   */
  public static final int NOTIFY_ENABLE = 0;
  public static final int NOTIFY_DISABLE = 1;
  public static final int WRITE_CHARACTERISTIC = 2;
  public static final int READ_CHARACTERISTIC = 3;
  public static final int DISCONNECT = 4;
  public static final int UPDATE_RSSI = 5;
  public static final int DISCOVER_SERVICES = 6;
  public static final int SCAN = 7;

  private final int type;
  private final BluetoothGattCharacteristic characteristic;
  /**
   * Supplies the gatt, handler and slot; execute skips all work while gatt is null.
   */
  private AnyMoteConnection connection;
  
  public BleCommand(AnyMoteConnection connection, int type, BluetoothGattCharacteristic characteristic) {
    this.type = type;
    this.characteristic = characteristic;
    this.connection = connection;
  }
  
  /**
   * Each branch only starts an asynchronous GATT operation whose outcome arrives through the GATT
   * callback; exceptions are printed and swallowed.
   */
  private void execute() {
    try {
    if(connection.gatt != null) {
      switch(type) {
        case READ_CHARACTERISTIC: {
          connection.gatt.readCharacteristic(characteristic);
          break;
        }
        case NOTIFY_ENABLE: {
          // With a descriptor, notifications are enabled locally and remotely by writing the
          // enable value to the first descriptor.
          if(characteristic.getDescriptors().size() > 0) {
            connection.gatt.setCharacteristicNotification(characteristic, true);
            
            BluetoothGattDescriptor desc = characteristic.getDescriptors().get(0);
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(desc);
          }
          else {
            connection.gatt.setCharacteristicNotification(characteristic, true);
            
            characteristic.setValue(new byte[] {0x04});
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            
            connection.gatt.writeCharacteristic(characteristic);
          }
          break;
        }
        case NOTIFY_DISABLE: {
          if(characteristic.getDescriptors().size() > 0) {
            connection.gatt.setCharacteristicNotification(characteristic, false);
        
            BluetoothGattDescriptor desc = characteristic.getDescriptors().get(0);
            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(desc);
          }
          else {
            connection.gatt.setCharacteristicNotification(characteristic, false);
            
            // Disabling writes the same 0x04 byte; only the local notification flag differs.
            characteristic.setValue(new byte[] {0x04});
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            
            connection.gatt.writeCharacteristic(characteristic);
          }
          break;
        }
        case DISCONNECT: {
          if(connection.gatt != null) connection.gatt.disconnect();
          break;
        }
        case UPDATE_RSSI: {
          if(connection.gatt != null) connection.gatt.readRemoteRssi();
          break;
        }
        case DISCOVER_SERVICES: {
          connection.gatt.discoverServices();
          break;
        }
        case WRITE_CHARACTERISTIC: {
          // The result only tells whether the write was started.
          boolean result = connection.gatt.writeCharacteristic(characteristic);
          
          AppLog.logError("AnyMote BleCommand", "write char result: " + result);
          break;
        }
        default: {
          break;
        }
      }
    }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns 0 only for equal type and the identical characteristic reference; otherwise a lower
   * type sorts first and every other case gives 1.
   */
  public int compareWith(BleCommand command2) {
    return (this.characteristic == command2.characteristic && this.type == command2.type) ? 0 : (this.type < command2.type ? -1 : 1);
  }

  @Override
  public int compareTo(Object another) {
    return compareWith((BleCommand)another);
  }
  
  @Override
  public boolean equals(Object another) {
    // Characteristics are matched by reference, not by UUID.
    return this == another || (another instanceof BleCommand && this.characteristic == ((BleCommand)another).characteristic && this.type == ((BleCommand)another).type);
  }
  
  public void run() {
    try {
      // Waits for the connection's slot; on interruption the command is dropped unexecuted.
      connection.acquireSlot(this);
      
      if(type == WRITE_CHARACTERISTIC) {
        execute();
      }
      else {
        connection.handler.post(new Runnable() {
          @Override
          public void run() {
            execute();
          }
        });
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public String toString() {
    // A type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
    String[] id = new String[] {"{NOTIF_ENABLE}", "{NOTIF_DISABLE}", "{WRITE}", "{READ}", "{DISCONNECT}", "{UPDATE_RSSI}", "{DISCOVER_SERVICES}", "{SCAN}" };
    
    return id[type];
  }
}
