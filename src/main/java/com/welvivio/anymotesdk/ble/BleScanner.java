/*
 * Scan callback that sorts advertising devices into AnyMote devices and others, reporting each
 * match once to a ScanListener on BleManager's handler. A device whose scan record carries its own
 * MAC with an 'a' marker is reported at once. Otherwise, only when AnyMoteManager.autoConnect is
 * set, the device is connected briefly to read its services and is reported if it offers either of
 * two known service UUIDs. Only one address is examined at a time, and after each probe the scan
 * is restarted unless stop() has been called.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ScanListener;
import com.welvivio.anymotesdk.util.AppLog;
import com.welvivio.anymotesdk.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

class BleScanner implements BluetoothAdapter.LeScanCallback {
  private BluetoothAdapter adapter;
  private AnyMoteService service;
  private ScanListener listener;
  private Handler handler;
  /**
   * Addresses already reported; further advertisements from them are ignored.
   */
  private ArrayList<String> discoveredAddresses = new ArrayList<>();
  /**
   * Acts as a single probe slot: the size check in onLeScan allows at most one entry.
   */
  private ArrayList<String> pendingAddresses = new ArrayList<>();
  /**
   * Set by stop(); checked before each restart of the LE scan.
   */
  private boolean stopped = false;
  
  public BleScanner(AnyMoteService service, BluetoothAdapter adapter, Handler handler, ScanListener listener) {
    this.adapter = adapter;
    this.service = service;
    this.handler = handler;
    this.listener = listener;
  }
  
  public void stop() {
    this.stopped = true;
  }
  
  @Override
  public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
    String addr = device.getAddress();
    
    if(discoveredAddresses.contains(addr)) {
      AppLog.logError("AnyMote Discovery", device.getName() + " was previously found, ignoring - " + this);
      return;
    }
    
    // While one address is being examined, advertisements from every other device are dropped, not
    // queued.
    if(pendingAddresses.size() > 0) {
      AppLog.logError("AnyMote Discovery", "already checking another device, skipping " + device.getName());
      return;
    }
    
    // The slot is claimed before the checks; the direct match and the skip path free it at once,
    // the probe path when services are read or the link drops.
    pendingAddresses.add(addr);
    
    // check if it looks like an AnyMote device
    // Bytes 14 down to 9 of the scan record should spell the device's MAC address, byte 15 must be 'a'.
    if(scanRecord.length >= 16 && scanRecord[15] == 'a') {
      String advertisedMac = "";
      
      // Six bytes, 14 down to 9, each turned into hex by NetUtils.toHexByte and prefixed by ':',
      // giving ':b14:b13:b12:b11:b10:b9' before the leading colon is cut.
      for(int i = 14; i > 8; i--) {
        advertisedMac += ":" + NetUtils.toHexByte(scanRecord[i]);
      }
        
      if(advertisedMac.length() > 0) advertisedMac = advertisedMac.substring(1);
        
      // String.equals is exact, so the advertised text must match getAddress character for
      // character, case included.
      if(device.getAddress().equals(advertisedMac)) {
        final AnyMoteDevice found = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);
          
        discoveredAddresses.add(advertisedMac);
        pendingAddresses.remove(addr);

        BleManager.getInstance(service).getHandler().post(new Runnable() {
          @Override
          public void run() {
            listener.onDeviceFound(found);
          }
        });
        return;
      }
    }
    
    // This is AnyMoteManager's flag, unlike BleManager.autoConnect, which only feeds connectGatt;
    // without it, non-matching devices are skipped and the slot freed.
    if(!AnyMoteManager.autoConnect) {
      pendingAddresses.remove(addr);
      return;
    }
    
    AppLog.logError("AnyMote Discovery", "Found BLE device that is not AnyMote, checking for AnyMotuino");
    
    // Classic discovery is cancelled before the probe connection starts.
    adapter.cancelDiscovery();
    
    handler.post(new Runnable() {
      public void run() {
        // Connects only to read the service list. Every probe disconnects once its services are
        // known, and the disconnected state then closes the GATT.
        device.connectGatt(service, BleManager.autoConnect, new BluetoothGattCallback() {
          @Override
          public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if(newState == BluetoothProfile.STATE_CONNECTED) {
              AppLog.logError("AnyMote Discovery", "connected to " + device.getName() + ", looking for remote service");
              
              // Service discovery is posted to the handler rather than started on the callback
              // thread.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  gatt.discoverServices();
                }
              });
            }
            
            if(newState == BluetoothProfile.STATE_CONNECTING) {
              AppLog.logError("AnyMote Discovery", "connecting to " + device.getName());
            }
            
            if(newState == BluetoothProfile.STATE_DISCONNECTING) {
              AppLog.logError("AnyMote Discovery", "disconnecting from " + device.getName());
            }
            
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
              AppLog.logError("AnyMote Discovery", "disconnecting from " + device.getName());
              if(gatt != null) gatt.close();
              // A probe that fails or drops before its services are known frees its slot here, and
              // the scan resumes.
              if(pendingAddresses.remove(device.getAddress()) && !stopped) adapter.startLeScan(BleScanner.this);
            }
            
            super.onConnectionStateChange(gatt, status, newState);
          }
          
          // Services with the ffa0 UUID are searched first and the ffe0 one only if none matched;
          // UUID.toString yields lower case, so the fixed lower-case strings compare exactly.
          public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            AppLog.logError("AnyMote Discovery", "services discovered for " + gatt.getDevice().getName());
            
              boolean found = false;
            
              List<BluetoothGattService> svc = gatt.getServices();
            
              for(BluetoothGattService ser : svc) {
                if(ser.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")) {
                  found = true;
                  
                  final AnyMoteDevice anyMote = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);

                  discoveredAddresses.add(gatt.getDevice().getAddress());
                  
                  BleManager.getInstance(service).getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                      listener.onDeviceFound(anyMote);
                    }
                  });

                  super.onServicesDiscovered(gatt, status);
                  gatt.disconnect();
                }
              }
              
              if(!found) {
                for(BluetoothGattService ser : svc) {
                  if(ser.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                    found = true;
                    final AnyMoteDevice anyMote = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);
                    
                    discoveredAddresses.add(gatt.getDevice().getAddress());

                    BleManager.getInstance(service).getHandler().post(new Runnable() {
                      @Override
                      public void run() {
                        listener.onDeviceFound(anyMote);
                      }
                    });

                    super.onServicesDiscovered(gatt, status);
                    gatt.disconnect();                    
                  }
                }
              }
              
              // A device with neither service is let go as well.
              if(!found) gatt.disconnect();

              // Frees the slot and resumes scanning. If the disconnect callback arrives after this
              // removal, its own remove returns false and it does not start the scan a second
              // time.
              pendingAddresses.remove(gatt.getDevice().getAddress());
              if(!stopped) adapter.startLeScan(BleScanner.this);
          }
        });
      }
    });
  }
}
