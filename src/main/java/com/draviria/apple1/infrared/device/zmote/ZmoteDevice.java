/*
 * Adapts a zmote RemoteDevice to IrDevice; the device counts as connected while the remote holds a
 * non-empty UUID. connect makes this object the remote's result listener and requests a UUID, then
 * onSuccess reports connected and onError reports disconnected to the one stored callback, which
 * fires once. disconnect clears the UUID and listener locally and reports through onError.
 */
package com.draviria.apple1.infrared.device.zmote;

import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.infrared.device.ConnectionListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.zmote.RemoteDevice;
import com.draviria.zmote.ResultListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class ZmoteDevice extends IrDevice implements ResultListener {

    RemoteDevice remote;

    private String name;
    private ConnectionListener callback;
    private AtomicBoolean connecting;

    ZmoteDevice(RemoteDevice remote) {
        this.remote = remote;
        this.name = remote.getName();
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
    public void connect(ConnectionListener listener) {
        // Unlike the AnyMote wrapper it runs even when already connected, and it requests the UUID
        // again.
        if (remote != null) {
            this.callback = listener;
            connecting.set(true);

            remote.setListener(this);
            remote.requestUuid();
        }
    }

    @Override
    public int getIconId() {
        return R.drawable.zmote;
    }

    @Override
    public void disconnect(ConnectionListener listener) {
        // Without a UUID nothing happens and the listener is never called.
        if (remote != null && remote.hasUuid()) {
            this.callback = listener;
            remote.clearUuid();
            remote.clearListener();
            // No remote reply ends the disconnect, so onError is called directly to reset
            // connecting and deliver onDisconnected to the listener just stored.
            onError();
        }
    }

    @Override
    public boolean isConnected() {
        // True only while the remote holds a non-empty UUID, which disconnect clears.
        return remote != null && !TextUtils.isEmpty(remote.getUuid());
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    @Override
    public void onSuccess() {
        connecting.set(false);

        // Fired once and then dropped, so a repeated result notifies nobody.
        if (callback != null) {
            callback.onConnected();
            callback = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZmoteDevice zmoteDevice = (ZmoteDevice) o;

        // Null-safe: two wrappers with null remotes are equal, one null and one non-null are not.
        return !(remote != null ? !remote.equals(zmoteDevice.remote) : zmoteDevice.remote != null);

    }

    @Override
    public void onError() {
        connecting.set(false);

        if (callback != null) {
            callback.onDisconnected();
            callback = null;
        }
    }

    protected void clearCallback() {
        this.callback = null;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null remote, matching equals.
        return remote != null ? remote.hashCode() : 0;
    }

}
