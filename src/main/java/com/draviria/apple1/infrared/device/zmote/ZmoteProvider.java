/*
 * Manages Wi-Fi zmote IR devices as a lazily created singleton that initialises the shared
 * ZmoteClient on first use. A scan is one device-list request whose results are wrapped in
 * ZmoteDevice and reported through the inherited notify methods. Devices persist in
 * SharedPreferences as name to address and are rebuilt from those pairs with the selected flag
 * set. connectDevices detaches pending callbacks and makes a ZmoteTransmitter over the connected
 * or connecting devices the application's active IR device.
 */
package com.draviria.apple1.infrared.device.zmote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.infrared.device.ConnectionListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.ir.transmitter.IrTransmitter;
import com.draviria.apple1.ir.transmitter.ZmoteTransmitter;
import com.draviria.zmote.DeviceListListener;
import com.draviria.zmote.RemoteDevice;
import com.draviria.zmote.ZmoteClient;

import java.util.ArrayList;
import java.util.List;

public class ZmoteProvider extends IrDeviceManager {

    private static ZmoteProvider instance;
    /**
     * Static and assigned in the constructor, so it is set once the singleton exists.
     */
    private static ZmoteClient zmoteSdk;

    private ZmoteProvider(Context context) {
        super(context);

        zmoteSdk = ZmoteClient.getInstance();
        // Initialised with the context passed to the first getInstance call.
        zmoteSdk.init(context);
    }

    private IrDevice createDevice(RemoteDevice remote) {
        return new ZmoteDevice(remote);
    }

    public static IrDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZmoteProvider(context);
        }
        return instance;
    }

    private boolean installTransmitter() {
        boolean flag = false;

        IrTransmitter transmitter = createTransmitter(false);
        // There is no scan to stop here, unlike the Bluetooth provider.
        if (transmitter != null) {
            ((BaseApplication) context.getApplicationContext()).getIrController().setActiveDevice(transmitter);
            flag = true;
        }
        return flag;
    }

    @Override
    public IrTransmitter createTransmitter(boolean forceConnect) {
        ZmoteTransmitter transmitter = null;
        if (!this.devices.isEmpty()) {
            List<RemoteDevice> remoteDevices = new ArrayList<>();
            for (IrDevice d : this.devices) {
                // With forceConnect false only connected or connecting devices are passed on, with
                // true every device is; the list can be empty while a transmitter is still built.
                if ((forceConnect || d.isConnected() || d.isConnecting())) {
                    remoteDevices.add(((ZmoteDevice) d).remote);
                }
            }
            transmitter = new ZmoteTransmitter(remoteDevices, context);
        }
        return transmitter;
    }

    @Override
    public boolean isAvailable() {
        // Always available; whether it can be used depends on Wi-Fi in isEnabled.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return AppUtils.isWifiConnected(context);
    }

    @Override
    public int getNotAvailableMessage() {
        return R.string.external_ir_device_wifi_not_available;
    }

    @Override
    public void loadSavedDevices() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // Saved devices are stored as name -> address; broken entries are cleared
        for (Object o : preferences.getAll().keySet()) {
            String remoteName = o.toString();
            String remoteAddress = preferences.getString(remoteName, null);

            // Blank addresses are skipped and left in storage.
            if (remoteAddress != null && remoteAddress.trim().length() > 0) {
                try {
                    ZmoteDevice device = new ZmoteDevice(new RemoteDevice(remoteName, remoteAddress));
                    device.setSelected(true);
                    devices.add(device);
                } catch (Exception e) {
                    // Writing null removes the key, so a pair whose RemoteDevice cannot be built
                    // is gone after the commit.
                    editor.putString(o.toString(), null);
                }
            }
        }
        editor.commit();
    }

    @Override
    public void clearSavedDevices() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void startScan(final Activity activity) {
        // The activity is unused; no permission is requested before listing.
        zmoteSdk.loadDevices(new DeviceListListener() {
            @Override
            public void onDevicesLoaded(List<RemoteDevice> remoteDevices) {
                // Every found device is reported, then a change notification ends the search.
                if (remoteDevices == null || remoteDevices.isEmpty()) {
                    // A null or empty result still ends the search with a change notification.
                    notifyChanged();
                } else {
                    for (RemoteDevice remoteDevice : remoteDevices) {
                        notifyDeviceAdded(createDevice(remoteDevice));
                    }
                    notifyChanged();
                }
            }
        });
    }

    @Override
    protected boolean connectDevices(List<IrDevice> devices) {
        for (IrDevice device : devices) {
            if (device instanceof ZmoteDevice) {
                ((ZmoteDevice) device).clearCallback();
            }
        }

        return installTransmitter();
    }

    @Override
    public void clearDevices() {
        // The base list is cleared first, then the client's own state is reset.
        super.clearDevices();

        zmoteSdk.reset();
    }

    /**
     * Handed straight to the client; this provider's devices list is not changed.
     */
    public void updateAddresses(List<RemoteDevice> devices) {
        zmoteSdk.updateAddresses(devices);
    }

    @Override
    public int getDeviceState(IrDevice device) {
        int state = R.string.zmote_state_not_connected;
        if (device != null) {
            // Connecting wins over connected. A null device reports not connected.
            if (device.isConnecting()) {
                state = R.string.zmote_state_connecting;
            } else if (device.isConnected()) {
                state = R.string.zmote_state_connected;
            }
        }
        return state;
    }

    @Override
    public void saveDevices() {
        // With an empty list nothing is written, so earlier entries stay.
        if (!devices.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences().edit();
            for (IrDevice d : devices) {
                RemoteDevice remote = ((ZmoteDevice) d).remote;
                // Keyed by name, so two remotes with the same name keep only the last address.
                editor.putString(remote.getName(), remote.getAddress());
            }
            editor.commit();
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public void startDevice(final IrDevice device) {
        if (device != null) {
            // connect always runs for a non-null remote, so each call ends in a state-change
            // notification when a result arrives.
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
    public void stopDevice(final IrDevice device) {
        if (device != null) {
            // disconnect reports at once through onError, so the state-change notification happens
            // before stopDevice returns; without a UUID no notification follows.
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

    /**
     * Intentionally empty: a scan is a single list request with nothing to cancel.
     */
    @Override
    public void stopScan() {

    }

    @Override
    public List<IrDevice> getDevices() {
        // Returns the live list, so callers' changes affect createTransmitter and saveDevices.
        return this.devices;
    }

}
