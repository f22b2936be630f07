/*
 * Keeps one process-wide manager of AnyMote Bluetooth LE links, built from the service on the
 * first getInstance call. Connected devices live in a map keyed by upper-case MAC. connect marks a
 * MAC as connecting, opens a GATT with a new AnyMoteConnection as its callback and reports
 * unreachable devices after 60 seconds. sendPattern and runWhenConnected connect first and defer
 * their work when needed. startScan feeds a ScanListener through a BleScanner and ends after 60
 * seconds. A receiver registered in the constructor and removed by unregister follows the
 * adapter's on and off state.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.IrPatternListener;
import com.welvivio.anymotesdk.ScanListener;
import com.welvivio.anymotesdk.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleManager {
  /**
   * Set on the first getInstance call; services passed to later calls are ignored.
   */
  private static BleManager instance;
  
  private AnyMoteService service;
  private BluetoothManager bluetoothManager;
  public BluetoothAdapter adapter;
  /**
   * Every accessor upper-cases the MAC, so keys match whatever case callers pass.
   */
  private HashMap<String, AnyMoteConnection> devices = new HashMap<>();
  private Handler handler;
  /**
   * Passed as the autoConnect flag of every connectGatt call here and in BleScanner.
   */
  public static boolean autoConnect = false;
  /**
   * Reassigned by each scan, so stopScan() shuts down only the most recent scan's pool.
   */
  private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(20);
  /**
   * Holds MACs as callers give them, without upper-casing; connect adds one and, in this class,
   * only connect's 60-second timer removes it.
   */
  ArrayList<String> connecting = new ArrayList<>();
  
  BleScanner scanner;
  
  BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
        if(i.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

          // re-bind to bluetooth services
          if(state == BluetoothAdapter.STATE_ON) {
            bluetoothManager = (BluetoothManager)service.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
          }
          else if(state == BluetoothAdapter.STATE_OFF) {
            // copy, since disconnect() removes entries from the map
            Collection<AnyMoteConnection> devices = new ArrayList<>(BleManager.this.devices.values());
            
            try {
              for(AnyMoteConnection conn : devices) {
                // An exception here ends the loop quietly, leaving any later connections
                // untouched.
                BleManager.this.disconnect(conn.getConnectionInfo());
              }
            }
            catch(Exception e) {}
          }
        }
    }
  };
  
  private BleManager(AnyMoteService service) {
    this.service = service;
    bluetoothManager = ((BluetoothManager)service.getSystemService(Context.BLUETOOTH_SERVICE));
    
    adapter = bluetoothManager.getAdapter();
    handler = service.getHandler();
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    
    this.service.registerReceiver(stateReceiver, filter);
  }
  
  public static BleManager getInstance(AnyMoteService service) {
    if(instance == null) {
      instance = new BleManager(service);
    }
    
    return instance;
  }
  
  private BluetoothAdapter getAdapter() {
    return adapter;
  }
  
  public AnyMoteConnection getDevice(String mac) {
    return devices.get(mac.toUpperCase());
  }
  
  public void unregister() {
    service.unregisterReceiver(stateReceiver);
  }
  
  /**
   * The map entry is removed at once, while connection.disconnect runs later on the handler, so
   * isConnected turns false before the link is actually closed.
   */
  public void disconnect(final AnyMoteDevice device) {
    try {
      if(isConnected(device)) {
        final AnyMoteConnection connection = getDevice(device.getMac());
  
        handler.post(new Runnable() {
          public void run() {
            connection.disconnect();
          }
        });
  
        removeDevice(device.getMac());
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public void addListener(AnyMoteDevice device, ConnectionListener listener) {
    service.getListenersFor(device.getMac()).add(listener);
  }
  
  /**
   * When not connected, the recording start waits as connect's runner; otherwise it starts
   * immediately on the calling thread.
   */
  public void runWhenConnected(final AnyMoteDevice device, final IrPatternListener listener) {
    Runnable r = new Runnable() {
      public void run() {
        BleManager.this.getDevice(device.getMac()).startRecording(listener);
      }
    };
    
    if(!isConnected(device)) {
      connect(device, r);
    }
    else {
      r.run();
    }
    
  }
  
  /**
   * The two loops below only log devices the system reports as connected over GATT and GATT
   * server.
   */
  public void startScan(final ScanListener listener) {
    List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    
    for(BluetoothDevice d : devices) {
      AppLog.logError("list conn GATT", " " + d.getName());
    }
    
    devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    
    for(BluetoothDevice d : devices) {
      AppLog.logError("list conn GATT_S", " " + d.getName());
    }
    
    // The previous scanner is stopped before being replaced, so only the new one keeps receiving
    // advertisements.
    if(scanner != null) {
      try {
        getAdapter().stopLeScan(scanner);
      } catch(Exception e) {}
    }
    
    scanner = new BleScanner(service, getAdapter(), handler, listener);

    // deliver the already connected devices as scan results
    Collection<AnyMoteConnection> c = this.devices.values();
    
    AppLog.logError("BLE Manager", "starting scan with " + this.devices.size() + " already connected devices");
    
    for(AnyMoteConnection conn : c) {
      AppLog.logError("BLE Manager", conn.getName() + " was already connected, delivering as scan result");
      listener.onDeviceFound(conn.getConnectionInfo());
    }
    
    getAdapter().startLeScan(scanner);

    // Runs on the executor thread after 60 seconds: onScanComplete first, then stopScan, which
    // shuts down that same executor.
    Runnable cancelRunner = new Runnable() {
      @Override
      public void run() {
        listener.onScanComplete();
        stopScan();
      }
    };
    // The previous scan's timer is cancelled, so it cannot end this scan.
    executor.shutdownNow();
    executor = Executors.newScheduledThreadPool(20);
    executor.schedule(cancelRunner, 60, TimeUnit.SECONDS);
  }
  
  public void putDevice(String mac, AnyMoteConnection connection) {
    devices.put(mac.toUpperCase(), connection);
  }
  
  /**
   * Returns true when connected and the pattern was handed over now, false when a connect was
   * started with the send as its runner; if the device has left the map by the time that runner
   * runs, it only starts another connect.
   */
  public boolean sendPattern(final AnyMoteDevice device, final int carrier, final int[] pattern, final int repeats, final BleCallback callback) {
    Runnable r = new Runnable() {
      public void run() {
        AnyMoteConnection conn = BleManager.this.getDevice(device.getMac());
        if(conn == null) {
          connect(device, new Runnable() {
            public void run() {
            }
          });
        }
        else {
          conn.sendPattern(carrier, pattern, repeats, callback);
        }
      }
    };

    if(!isConnected(device)) {
      AppLog.logError("AnyMote Ble Manager", "trying to send IR pattern, but not connected. Connecting...");
      connect(device, r);
      return false;
    }
    else {
      r.run();
    }

    return true;
  }
  
  /**
   * Returns true only when already connected, after running runOnceConnected synchronously; every
   * other path returns false, whether a connect is started or merely joined.
   */
  public boolean connect(final AnyMoteDevice device, final Runnable runOnceConnected) {
    if(isConnected(device)) {
      AppLog.logError("AnyMote Ble Manager", device.getName() + " already connected");
      if(runOnceConnected != null) runOnceConnected.run();
      return true;
    }
    
    String connectingList = "";
    for(String d : connecting) {
      connectingList += d + " / ";
    }
    
    if(connecting.contains(device.getMac())) {
      AppLog.logWarning("already connecting", device.getMac() + " in list " + connectingList);
    }
    else {
      AppLog.logWarning("NOT already connecting", device.getMac() + " in list " + connectingList);
    }
    
    // A MAC already in progress gets no second GATT; instead a one-shot listener is added that
    // removes itself on any event and runs the runner only on onConnected.
    if(connecting.contains(device.getMac())) {
      synchronized(service.getListenersFor(device.getMac())) {
        service.getListenersFor(device.getMac()).add(new ConnectionListener() {
          @Override
          public void onError(ConnectionError error) {
            service.getListenersFor(device.getMac()).remove(this);
          }
          
          @Override
          public void onConnected() {
            service.getListenersFor(device.getMac()).remove(this);
            if(runOnceConnected != null) runOnceConnected.run();
          }
          
          @Override
          public void onDisconnected() {
            service.getListenersFor(device.getMac()).remove(this);
          }
        });
      }
    
      return false;
    }
    
    // Marked before connectGatt so another connect call for the same MAC takes the listener path
    // above.
    connecting.add(device.getMac());
    BluetoothDevice bd = this.adapter.getRemoteDevice(device.getMac());
    
    // The connection is the GATT callback for this link and is given the runner to fire once
    // connected.
    final AnyMoteConnection connection = new AnyMoteConnection(this, bd);
    
    connection.addRunner(runOnceConnected);
    bd.connectGatt(service, autoConnect, connection);
    AppLog.logError("AnyMote", "new connect");
    
    
    
    // On the first advertisement from the wanted MAC, this callback stops itself, sets handled so
    // repeats are ignored, builds a fresh connection with the same runner and posts the GATT
    // connect.
    BluetoothAdapter.LeScanCallback lc = new BluetoothAdapter.LeScanCallback() {
      boolean handled = false;
      
      @Override
      public void onLeScan(final BluetoothDevice dev, int rssi, byte[] scanRecord) {
        if(!handled && dev.getAddress().equalsIgnoreCase(device.getMac())) {
          getAdapter().stopLeScan(this);
          handled = true;
          
          try {
            // Create the device connection
            
            final AnyMoteConnection connection = new AnyMoteConnection(BleManager.this, dev);
            
            connection.addRunner(runOnceConnected);
            
            AppLog.logError("AnyMote Ble Manager", "preparing to connect to " + device.getName() + ", with runner on connect: " + (runOnceConnected != null));
            
            handler.post(new Runnable() {
              @Override
              public void run() {
                stopScan();
                
                if(dev.getAddress().equalsIgnoreCase(device.getMac())) {
                  // stopScan has already posted stopLeScan and cancelDiscovery to this handler, so
                  // those run before the connect, which follows 200 ms later.
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      dev.connectGatt(service, autoConnect, connection);
                      AppLog.logError("AnyMote Ble Manager", device.getName().trim() + " connect gatt");
                    }
                  }, 200);
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    };
    
    
    // Runs 60 seconds after the connect attempt whatever its result: frees the MAC for new
    // attempts, stops the lookup callback and, if AnyMoteManager does not see the device as
    // reachable, reports UNREACHABLE to every listener.
    Runnable cancelRunner = new Runnable() {
      @Override
      public void run() {
        connecting.remove(device.getMac());
        
        try {
          getAdapter().stopLeScan(lc);
          
          // If the device is still not reachable after 60 seconds, report it as unreachable.
          if(!AnyMoteManager.getInstance(getService()).isReachable(device)) {
            ArrayList<ConnectionListener> listeners = service.getListenersFor(device.getMac());
            // Iterates a copy because the one-shot listeners added above remove themselves from
            // the list inside onError.
            ArrayList<ConnectionListener> temp = new ArrayList<>();
            
            temp.addAll(listeners);
            for(ConnectionListener listener : temp) {
              listener.onError(ConnectionListener.ConnectionError.UNREACHABLE);
            }
          }
        }
        catch(Exception e) {}
      }
    };
    // A pool of its own, so stopping a scan does not drop the report of a connect that fails.
    Executors.newSingleThreadScheduledExecutor().schedule(cancelRunner, 60, TimeUnit.SECONDS);
    
    return false;
  }
  
  public AnyMoteService getService() {
    return service;
  }
  
  public void removeDevice(String mac) {
    devices.remove(mac.toUpperCase());
  }
  
  public boolean isConnected(AnyMoteDevice device) {
    return devices.containsKey(device.getMac().toUpperCase());
  }

  public Handler getHandler() {
    return handler;
  }
  
  /**
   * Shutting down the executor also cancels the pending 60-second scan timer; when called from
   * that timer, it interrupts its own thread after onScanComplete has already run.
   */
  public void stopScan() {
    AppLog.logError("AnyMote Ble Manager", "stopping discovery");
    executor.shutdownNow();
    if(scanner != null) {
      // Sets the scanner's stopped flag so a running probe does not restart scanning.
      scanner.stop();

      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            getAdapter().stopLeScan(scanner);
          }
          catch(Exception e) {}
        }
      });
    }
    
    handler.post(new Runnable() {
      @Override
      public void run() {
        getAdapter().cancelDiscovery();
      }
    });
  }
  
  /**
   * Returns a copy, so callers can iterate while connections are added or removed.
   */
  public ArrayList<AnyMoteConnection> getDevices() {
    return new ArrayList<>(devices.values());
  }
}
