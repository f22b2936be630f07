/*
 * Manages AnyMote IR devices as a lazily created singleton. It discovers them through the SDK's
 * Bluetooth scan after the coarse location permission is granted, wraps each in AnymoteDevice and
 * reports it through the inherited notify methods. The inherited devices list is saved to
 * SharedPreferences as MAC to SDK string and rebuilt from there with the selected flag set.
 * connectDevices detaches pending callbacks, then installTransmitter builds an AnymoteTransmitter
 * over the connected or connecting devices, stops the scan and makes it the application's active
 * IR device.
 */
package com.draviria.apple1.infrared.device.anymote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.infrared.device.ConnectionListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.ir.transmitter.AnymoteTransmitter;
import com.draviria.apple1.ir.transmitter.IrTransmitter;
import com.draviria.apple1.permission.PermissionCallback;
import com.draviria.apple1.permission.PermissionManager;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ScanListener;

import java.util.ArrayList;
import java.util.List;

public class AnymoteProvider extends IrDeviceManager {

    /**
     * Created by the first getInstance call and kept afterwards.
     */
    private static AnymoteProvider instance;
    private AnyMoteManager anymoteSdk;

    private AnymoteProvider(Context context) {
        super(context);

        this.anymoteSdk = AnyMoteManager.getInstance(context);
    }

    private IrDevice createDevice(AnyMoteDevice device) {
        return new AnymoteDevice(device);
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static IrDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnymoteProvider(context);
        }
        return instance;
    }

    /**
     * Sets scanning before registering the listener, so stopScan will run its cleanup even if no
     * callback has arrived yet. Each discovered device is wrapped and reported as added.
     */
    private void scanDevices() {
        scanning = true;
        anymoteSdk.startScan(new ScanListener() {
            @Override
            public void onScanComplete() {
                // Completion only sends a change notification; scanning stays true until stopScan
                // resets it.
                notifyChanged();
            }

            @Override
            public void onDeviceFound(AnyMoteDevice device) {
                // Each report creates a new wrapper; because equals compares the SDK objects, a
                // repeated report of one device gives an equal wrapper.
                notifyDeviceAdded(createDevice(device));
            }
        });
    }

    /**
     * Returns true only when devices is non-empty, because createTransmitter returns null only then.
     * The SDK call and the transmitter install are both skipped when there are no devices.
     */
    private boolean installTransmitter() {
        boolean flag = false;

        IrTransmitter transmitter = createTransmitter(false);
        if (transmitter != null) {
            // Calls the SDK directly, so the scanning flag and the notification done by stopScan
            // are left untouched.
            anymoteSdk.stopScan();

            ((BaseApplication) context.getApplicationContext()).getIrController().setActiveDevice(transmitter);
            flag = true;
        }

        return flag;
    }

    @Override
    public IrTransmitter createTransmitter(boolean forceConnect) {
        // With forceConnect false only connected or connecting devices are included, with true
        // every device is. Example: one connected, one connecting, one idle device gives a
        // transmitter over two with false and over three with true. With none connected the list
        // is empty but a transmitter is still returned.
        AnymoteTransmitter transmitter = null;
        if (!this.devices.isEmpty()) {
            List<AnyMoteDevice> anymoteDevices = new ArrayList<>();
            for (IrDevice d : this.devices) {
                if ((forceConnect || d.isConnected() || d.isConnecting())) {
                    // The cast requires that devices holds only AnymoteDevice entries.
                    anymoteDevices.add(((AnymoteDevice) d).device);
                }
            }
            transmitter = new AnymoteTransmitter(anymoteDevices);
        }
        return transmitter;
    }

    @Override
    public void startScan(final Activity activity) {
        // Scanning for Bluetooth devices needs the location permission
        PermissionManager.getInstance().requestPermission(activity, "android.permission.ACCESS_COARSE_LOCATION",
                112, new PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        // Scans only when the answer carries the same request code passed in
                        // above; a denial just sends a change notification.
                        if (112 == requestCode) {
                            scanDevices();
                        }
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        notifyChanged();
                    }
                });
    }

    @Override
    protected boolean connectDevices(List<IrDevice> devices) {
        // The argument only supplies callbacks to clear; the transmitter is built from this
        // provider's own devices list, not from this one.
        for (IrDevice device : devices) {
            if (device instanceof AnymoteDevice) {
                ((AnymoteDevice) device).clearCallback();
            }
        }

        return installTransmitter();
    }

    @Override
    public void saveDevices() {
        // With an empty list nothing is written, so entries saved earlier stay in place.
        if (!devices.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences().edit();
            for (IrDevice d : devices) {
                AnyMoteDevice anymoteDevice = ((AnymoteDevice) d).device;
                // Keyed by MAC, so a second device with the same MAC overwrites the first.
                // loadSavedDevices reads the value back through AnyMoteDevice.fromJson.
                editor.putString(anymoteDevice.getMac(), anymoteDevice.toString());
            }
            editor.commit();
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ANYMOTE;
    }

    @Override
    public void startDevice(final IrDevice device) {
        // Both outcomes map to a state-change notification; an already reachable device makes
        // connect do nothing, so no notification follows.
        if (device != null) {
            device.connect(new ConnectionListener() {
                @Override
                public void onConnected() {
                    notifyDeviceStateChanged(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceStateChanged(device);
                }
            });
        }
    }

    @Override
    public boolean isAvailable() {
        // Requires API level 18 or newer.
        return AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void stopDevice(final IrDevice device) {
        if (device != null) {
            // disconnect acts only while the device is reachable; the SDK's later disconnect
            // result arrives as a state-change notification.
            device.disconnect(new ConnectionListener() {
                @Override
                public void onConnected() {
                    notifyDeviceRemoved(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceStateChanged(device);
                }
            });
        }
    }

    @Override
    public boolean isEnabled() {
        // Being enabled follows whether Bluetooth is on.
        return AppUtils.isBluetoothEnabled();
    }

    @Override
    public int getNotAvailableMessage() {
        return R.string.external_ir_device_bt_not_available;
    }

    @Override
    public void loadSavedDevices() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // Saved devices are restored from their string form; broken entries are cleared
        for (Object mac : preferences.getAll().keySet()) {
            // Each key is treated as a MAC and its value as the SDK's string form; blank values
            // are skipped and left in storage.
            String json = preferences.getString(mac.toString(), null);

            if (json != null && json.trim().length() > 0) {
                try {
                    AnymoteDevice anymoteDevice = new AnymoteDevice(AnyMoteDevice.fromJson(json));
                    anymoteDevice.setSelected(true);
                    devices.add(anymoteDevice);
                } catch (Exception e) {
                    // Writing null for a key removes it, so an entry that fails to parse is gone
                    // after the commit below.
                    editor.putString(mac.toString(), null);
                }
            }
        }
        // Committed even when nothing was removed.
        editor.commit();
    }

    @Override
    public void clearSavedDevices() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Removes every saved device, so the next loadSavedDevices restores nothing.
        editor.clear();
        editor.commit();
    }

    @Override
    public void stopScan() {
        // Runs at most once per scanDevices call, because scanning is reset here.
        if (scanning) {
            // Cleared before the SDK call, so a second stopScan in a row does nothing.
            scanning = false;
            anymoteSdk.stopScan();
            notifyChanged();
        }
    }

    @Override
    public List<IrDevice> getDevices() {
        // Returns the live list, so callers' changes affect createTransmitter and saveDevices.
        return devices;
    }

}
