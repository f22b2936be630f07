/*
 * Adapts one SDK AnyMoteDevice to the app's IrDevice contract, and registers itself as the SDK's
 * connection listener for it. connect and disconnect each store one app-level callback and start
 * the SDK operation. The SDK's onConnected, onDisconnected and onError results clear the
 * connecting flag, fire that callback once and then drop it. Connected state is read live from
 * device.isReachable() rather than kept here.
 */
package com.draviria.apple1.infrared.device.anymote;

import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.infrared.device.IrDevice;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one AnyMoteDevice. equals and hashCode both assume device is non-null.
 */
public class AnymoteDevice extends IrDevice implements ConnectionListener {

    /**
     * Package-private so AnymoteProvider can pass the SDK object to AnymoteTransmitter and persist
     * it by MAC.
     */
    AnyMoteDevice device;

    private String name;
    private com.draviria.apple1.infrared.device.ConnectionListener callback;
    /**
     * Set true by connect and cleared by any SDK result, so isConnecting reports true from the
     * connect call until the SDK answers; disconnect never sets it.
     */
    private AtomicBoolean connecting;

    AnymoteDevice(AnyMoteDevice device) {
        this.device = device;
        this.name = device.getName();
        // A null or empty SDK name is kept as is, so getName can return null.
        if (!TextUtils.isEmpty(name)) {
            name = name.trim();
        }
        connecting = new AtomicBoolean(false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void connect(com.draviria.apple1.infrared.device.ConnectionListener listener) {
        // Starts only while device.isReachable() is false. connecting is set before device.addConnectionListener(this) so that a
        // result arriving straight away already sees it.
        if (device != null && !device.isReachable()) {
            connecting.set(true);
            this.callback = listener;

            device.addConnectionListener(this);
            device.connect();
        }
    }

    @Override
    public void onError(ConnectionListener.ConnectionError error) {
        // Any connection error is reported to the pending callback as a disconnect, and it also
        // clears connecting.
        onDisconnected();
    }

    @Override
    public int getIconId() {
        return R.drawable.anymote;
    }

    @Override
    public void disconnect(com.draviria.apple1.infrared.device.ConnectionListener listener) {
        // Acts only while device.isReachable() is true. The listener passed in receives the later onDisconnected()
        // callback.
        if (device != null && device.isReachable()) {
            this.callback = listener;
            device.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return device != null && device.isReachable();
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    @Override
    public void onConnected() {
        connecting.set(false);

        if (callback != null) {
            callback.onConnected();
            // Dropped after one delivery, so a repeated SDK result only resets connecting and
            // notifies nobody.
            callback = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnymoteDevice that = (AnymoteDevice) o;

        // Two wrappers around the same SDK device are equal, which lets list lookups match a
        // freshly scanned wrapper against a restored one.
        return device.equals(that.device);
    }

    /**
     * Lets the provider detach a pending listener; later SDK results then only reset connecting.
     */
    protected void clearCallback() {
        this.callback = null;
    }

    @Override
    public void onDisconnected() {
        connecting.set(false);

        if (callback != null) {
            callback.onDisconnected();
            callback = null;
        }

    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

}
