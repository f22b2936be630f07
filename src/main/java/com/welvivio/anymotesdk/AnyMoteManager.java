/*
 * Keeps one process-wide handle to AnyMoteService and runs device requests against it once it is
 * bound. getInstance creates the singleton, whose constructor gives its context to AnyMoteDevice
 * and starts binding. Requests made before binding completes are queued in pendingTasks and run in
 * order from onServiceConnected; most are Thread subclasses, so the service call runs on a new
 * thread rather than the caller's. The bound and binding flags stop a second bind from starting
 * while one is under way or done. sendIrPatternAndWait blocks, waiting on a latch that the
 * service's callback releases.
 */
package com.welvivio.anymotesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.BleCallback;
import com.welvivio.anymotesdk.util.AppLog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public final class AnyMoteManager {
    public static boolean verbose = false;

    /**
     * Set on connection and left as is on disconnect, so the null checks below tell only whether a
     * connection ever happened.
     */
    AnyMoteService service;
    boolean bound = false;
    boolean binding = false;
    ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    Context context;

    private static AnyMoteManager instance = null;
    /**
     * Only the first context matters; later calls reuse the instance whatever context they pass.
     */
    public static AnyMoteManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnyMoteManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * While unbound, the task is queued and a bind requested; it then runs when the connection
     * arrives, not here.
     */
    private void runWhenBound(Runnable runnable) {
        if (!bound) {
            pendingTasks.add(runnable);
            AppLog.logError("AnyMote Manager", "service requested wasn't bound - binding");
            bindService();
            return;
        }
        // A Thread is started rather than run, so its work leaves the calling thread.
        if (runnable instanceof Thread) {
            ((Thread) runnable).start();
        } else {
            runnable.run();
        }
    }

    void bindService() {
        // Returns early if bound or if a bind is in flight; onServiceDisconnected clears only
        // bound, so a later request binds again.
        if (bound) {
            AppLog.logError("AnyMote Manager", "bindService() called while service was already bound");
            return;
        }
        if (binding) {
            AppLog.logError("AnyMote Manager", "bindService() called while service was currently binding");
            return;
        }

        AppLog.logError("AnyMote Manager", "preparing latch");
        binding = true;

        AppLog.logError("AnyMote Manager", "request to bind service");
        ServiceConnection connection = new ServiceConnection() {
            volatile boolean everConnected = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                AppLog.logError("AnyMote Manager", "service connected");
                // The service lives in the same process, so its local binder hands back the
                // instance directly.
                service = ((AnyMoteService.LocalBinder)binder).getService();
                bound = true;
                binding = false;
                if (!everConnected) {
                    everConnected = true;
                }
                // Drains the queue first-in first-out, removing each entry before it runs.
                while (pendingTasks.size() > 0) {
                    Runnable pendingRunnable = pendingTasks.get(0);
                    pendingTasks.remove(0);
                    if (pendingRunnable instanceof Thread) {
                        ((Thread) pendingRunnable).start();
                    } else {
                        pendingRunnable.run();
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                AppLog.logError("AnyMote Manager", "service disconnected");
            }
            
        };

        Intent serviceIntent = new Intent(context, AnyMoteService.class);
        // Starting as well as binding keeps the service running after an unbind, as Android does
        // for started services.
        context.startService(serviceIntent);
        AppLog.logError("AnyMote Manager", "binding service with BIND_AUTO_CREATE result: " + context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE));
    }

    private AnyMoteManager(Context ctxt) {
        AppLog.logError("AnyMote Manager", "creating");
        context = ctxt;
        // Devices reach the manager through the context they share.
        new AnyMoteDevice().setContext(ctxt);
        bindService();
    }

    public void connectDevice(final AnyMoteDevice device) {
        runWhenBound(new Thread() {
            public void run() {
                service.connectDevice(device);
            }
        });
    }
    
    public void sendIrPattern(final AnyMoteDevice device, final int frequency, final int pattern[]) {
        sendIrPatternAndWait(device, frequency, pattern, 0);
    }
    
    public void sendIrPatternAndWait(final AnyMoteDevice device, final int frequency, final int pattern[], final int bleRepeats) {
        final CountDownLatch latch = new CountDownLatch(1);
        
        BleCallback callback = new BleCallback() {
            @Override
            public void onDone() {
                finish();
            }
            public void finish() {
                if (bleRepeats > 0) {
                    try { Thread.sleep(50); } catch (Exception e) { }
                }
                latch.countDown();
            }
        };
    
        runWhenBound(new Thread() {
            public void run() {
                service.sendIrPattern(device, frequency, pattern, bleRepeats, callback);
            }
        });

    
        try {
            // Example: over WiFi the service calls onDone right after sending, so this returns at
            // once; over BLE with bleRepeats 2 the callback sleeps 50 ms before release; if
            // nothing calls back, await gives up after 500 ms and the method returns with no
            // error.
            latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addConnectionListener(final AnyMoteDevice device, final ConnectionListener listener) {
        runWhenBound(new Thread() {
            public void run() {
                service.addConnectionListener(device, listener);
            }
        });
    }

    public void registerIrListener(final AnyMoteDevice device, final IrPatternListener listener) {
        runWhenBound(new Thread() {
            public void run() {
                service.registerIrListener(device, listener);
            }
        });
    }
    
    public void startScan(final ScanListener listener) {
        runWhenBound(new Thread() {
            public void run() {
                service.startScan(listener);
            }
        });
    }
    public void stopScan() {
        // Does nothing before the service has ever connected, and starts no bind.
        if (service != null) {
            service.stopScan();
        }
    }
    public boolean isReachable(AnyMoteDevice device) {
        // Before the service is set, this starts a bind and answers false instead of waiting.
        if (service == null) {
            bindService();
            return false;
        } else {
            return service.isReachable(device);
        }
    }
    public boolean isConnectedOverWifi(AnyMoteDevice device) {
        if (service == null) {
            bindService();
            return false;
        } else {
            return service.isConnectedOverWifi(device);
        }
    }

    public void disconnectDevice(final AnyMoteDevice device) {
        runWhenBound(new Thread() {
            public void run() {
                service.disconnectDevice(device);
            }
        });
    }

    public static boolean autoConnect = true;
    public static String clientId = "";

}
