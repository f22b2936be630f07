/*
 * A bound in-process service that owns the BLE and WiFi transports and picks one for each request.
 * Connecting tries BLE, then a WiFi session at the device's known IP, then a WiFi scan that fills
 * in the IP and opens a session when the matching MAC appears. Sending an IR pattern prefers a
 * live BLE link, then a WiFi session, and otherwise hands the pattern to BLE and starts a connect.
 * Connection listeners are kept per device id and hear of WiFi connections on the handler made in
 * onCreate. The BLE manager is created only from API 18, and each use checks it for null.
 */
package com.welvivio.anymotesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.BleCallback;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.server.ConnectionTracker;
import com.welvivio.anymotesdk.server.SessionManager;
import com.welvivio.anymotesdk.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AnyMoteService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * Created in onCreate, so it posts to the thread running the service's lifecycle, the main
     * thread.
     */
    private Handler handler = null;
    public Handler getHandler() {
        return handler;
    }

	public AnyMoteService() {
	}

    private BleManager bleTransport;
    private ConnectionTracker wifiDiscovery;
    
    private HashMap<String, ArrayList<ConnectionListener>> connectionListeners = new HashMap<String, ArrayList<ConnectionListener>>();
    /**
     * Never returns null: a missing id gets a new empty list stored for it, which callers can add
     * to.
     */
    public ArrayList<ConnectionListener> getListenersFor(String deviceId) {
        ArrayList<ConnectionListener> listeners = connectionListeners.get(deviceId);
        if (listeners == null) {
            listeners = new ArrayList<ConnectionListener>();
            connectionListeners.put(deviceId, listeners);
        }
        return listeners;
    }

	void connectDevice(final AnyMoteDevice device) {
        AppLog.logError("AnyMote Service", "connecting to anymote device " + device.getName() + " with addr " + device.getMac() + " / " + device.getIp());
        // The whole attempt runs off the caller's thread, so this method returns before any
        // transport has answered.
        new Thread() {
            public void run() {
                if (bleTransport != null) {
                    // A true result from BLE connect ends the attempt; false falls through to
                    // WiFi.
                    if (bleTransport.connect(device, null)) {
                        AppLog.logError("AnyMote Service", "already connected over BLE: " + device.getName());
                        return;
                    } else {
                        AppLog.logError("AnyMote Service", "trying to connect over BLE: " + device.getName());
                    }
                }
                // A blank or missing IP skips straight to the scan.
                if (device.getIp() != null && device.getIp().trim().length() > 0) {
                    if (SessionManager.getInstance(AnyMoteService.this).connectDevice(device.getIp(), device.getMac())) {
                        AppLog.logError("AnyMote Service", device.getName() + " connected through WiFi");
                        return;
                    }
                }

                AppLog.logError("AnyMote Service", "searching over wifi " + device.getName());
                wifiDiscovery.startScan(new ScanListener() {
                    @Override
                    public void onScanComplete() { }

                    @Override
                    public void onDeviceFound(AnyMoteDevice dev) {
                        // Only the requested MAC counts. Its found IP is copied onto the caller's
                        // device object, and its WiFi session is opened, before the listeners hear
                        // onConnected.
                        if (!device.getMac().equals(dev.getMac())) return;
                        device.setIp(dev.getIp());
                        // The session's probe goes over the network, so it runs on a thread of its
                        // own; the listeners then hear on the handler, where this is called.
                        new Thread() {
                            public void run() {
                                if (!SessionManager.getInstance(AnyMoteService.this).connectDevice(device.getIp(), device.getMac())) return;
                                handler.post(new Runnable() {
                                    public void run() {
                                        // notify the listeners that the device was found over WiFi
                                        ArrayList<ConnectionListener> list = getListenersFor(device.getMac());
                                        if (list == null || list.size() <= 0) return;
                                        // Listeners are copied first, so one that adds or removes
                                        // listeners while being told cannot disturb the loop; an
                                        // exception from any listener ends the loop silently.
                                        ArrayList<ConnectionListener> snapshot = new ArrayList<ConnectionListener>();
                                        snapshot.addAll(list);
                                        try {
                                            for (ConnectionListener listener : snapshot) {
                                                listener.onConnected();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                });
            }
        }.start();
	}
	void sendIrPattern(AnyMoteDevice device, int frequency, int[] pattern, int repeats, BleCallback callback) {
        // Clamps the carrier to 20000 to 60000: 38000 passes unchanged, 10000 becomes 20000 and
        // 70000 becomes 60000.
        if (frequency < 20000) {
            frequency = 20000;
        }
        if (frequency > 60000) {
            frequency = 60000;
        }


		if (bleTransport != null && bleTransport.isConnected(device)) {
			AppLog.logWarning("AnyMote Service", "sending command through BLE");
            bleTransport.sendPattern(device, frequency, pattern, repeats, callback);
		} else if (SessionManager.getInstance(this).isConnected(device)) {
			AppLog.logWarning("AnyMote Service", "sending command through WiFi");
			SessionManager.getInstance(this).sendCode(device, frequency, pattern, repeats);
			// The callback fires as soon as sendCode returns.
			callback.onDone();
		} else {
			// Neither link is up: BLE, if present, gets the pattern and callback, and a connect
			// starts; without BLE the callback is never called, so the manager's wait runs its
			// full 500 ms.
			AppLog.logWarning("AnyMote Service", "trying to connect through BLE and then sending the command");
			if (bleTransport != null) {
				bleTransport.sendPattern(device, frequency, pattern, repeats, callback);
			}
			connectDevice(device);
		}
	}
    void addConnectionListener(AnyMoteDevice device, ConnectionListener listener) {
    	// Registers the listener with both transports, so it hears from whichever one connects.
    	SessionManager.getInstance(this).startSession(device, listener);
    	if (bleTransport != null) {
    	    bleTransport.addListener(device, listener);
    	}
    }
    void registerIrListener(AnyMoteDevice device, IrPatternListener listener) {
    	// Hands the listener to BLE only while no WiFi session is connected; otherwise it is
    	// registered nowhere.
    	if (!SessionManager.getInstance(this).isConnected(device) && bleTransport != null) {
			bleTransport.runWhenConnected(device, listener);
		}
    }

    void startScan(ScanListener listener) {
        AppLog.logError("AnyMote Service", "starting scan over BLE and WiFi");
        if (bleTransport != null) {
            bleTransport.startScan(listener);
        }
        // Both transports report into the same listener.
        wifiDiscovery.startScan(listener);
    }

    void stopScan() {
        if (bleTransport != null) {
            bleTransport.stopScan();
        }
        wifiDiscovery.stopScan();
    }

    /**
     * Closes the BLE link and ends the WiFi session, whose monitor thread then stops.
     */
    void disconnectDevice(AnyMoteDevice device) {
    	if (bleTransport != null) {
            AppLog.logError("AnyMote Service", "disconnecting from anymote device " + device.getName());
    		bleTransport.disconnect(device);
    	}
    	SessionManager.getInstance(this).endSession(device);
    }
    boolean isReachable(AnyMoteDevice device) {
    	// Reachable means connected over BLE or over a WiFi session.
    	if (bleTransport != null) {
    		return bleTransport.isConnected(device) || SessionManager.getInstance(this).isConnected(device);
    	} else {
    		return SessionManager.getInstance(this).isConnected(device);
    	}
    }
    boolean isConnectedOverWifi(AnyMoteDevice device) {
        return SessionManager.getInstance(this).isConnected(device);
    }

    public class LocalBinder extends Binder {
        AnyMoteService getService() {
            return AnyMoteService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
    	AppLog.logError("AnyMote Service", "onBind " + binder);
        return binder;
    }
    
    @Override
    public void onCreate() {
    	AppLog.logError("AnyMote Service", "creating");
        super.onCreate();
        this.handler = new Handler();

        // Below API 18 the BLE manager stays null.
        if (Build.VERSION.SDK_INT >= 18) {
            bleTransport = BleManager.getInstance(AnyMoteService.this);
        }

        this.wifiDiscovery = ConnectionTracker.getInstance(this);
        // The WiFi tracker receives the BLE manager, which is null below API 18.
        this.wifiDiscovery.setBleManager(bleTransport);
    }

    @Override
    public void onDestroy() {
        // Unregisters BLE and drops it, so later calls through this instance skip BLE.
        if (Build.VERSION.SDK_INT >= 18 && bleTransport != null) {
            bleTransport.unregister();
            bleTransport = null;
        }
        super.onDestroy();
    }
}
