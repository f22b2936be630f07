/*
 * A bound Android service that holds at most one DeviceConnection and forwards every TvConnector
 * call to it. createConnection picks an infrared or a network connection by device type, and
 * connect builds one lazily if none exists before opening it. Sends and queries do nothing, or
 * return false or null, while no connection exists. Unbinding disconnects and clears the
 * connection.
 */
package com.draviria.apple1.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.service.connection.DeviceConnection;
import com.draviria.apple1.service.connection.InfraRedConnection;
import com.draviria.apple1.service.connection.NetworkConnection;

import java.io.IOException;

@SuppressLint("Registered")
public class TvConnectionServiceImpl extends Service implements TvConnector {
	
	/**
	 * Lets clients in the same process reach the service instance directly after binding.
	 */
	public class LocalBinder extends Binder {
		
		TvConnectionServiceImpl getService() {
			return TvConnectionServiceImpl.this;
		}
	}
	
	private final IBinder binder = new LocalBinder();
	/**
	 * Null until createConnection or connect runs, and null again after disconnect.
	 */
	private DeviceConnection connection;
	
	@Override
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	@Override
	public void sendKey(final IrKey key) throws IOException {
		if (connection != null) {
			connection.sendKey(key);
			// The key's target is cleared only after the send returns; if sendKey throws, the
			// target stays set.
			key.setTargetDevice(null);
		}
	}

	/**
	 * The old connection is replaced even when it is not connected, and only a connected one is
	 * disconnected first.
	 */
	@Override
	public void createConnection(Device device) {
		// A live connection is ended before it is replaced, so another TV chosen while connected
		// does not leave the first one open.
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}
		// Only INFRA_RED devices get an infrared connection; every other type falls through to the
		// network connection.
		switch (device.getTVDeviceType()) {
			case INFRA_RED:
				connection = new InfraRedConnection(this);
				break;
			
			default:
				connection = new NetworkConnection(this);
				break;
		}
	}

	@Override
	public void sendText(final String text) throws IOException {
		if (connection != null) {
			connection.sendText(text);
		}
	}

	@Override
	public void connect(Device device) throws IOException {
		// An existing connection is reused even if it was built for another device type, so
		// switching between infrared and network needs createConnection.
		if (connection == null) {
			createConnection(device);
		}
		connection.connect(device);
	}
	
	@Override
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	@Override
	public Device getDevice() {
		return connection != null ? connection.getDevice() : null;
	}

	/**
	 * The device argument is ignored: the answer comes from the current connection's own check,
	 * and is false when there is none.
	 */
	@Override
	public boolean supportsDevice(Device device) {
		return connection != null ? connection.supportsDevice() : false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closes the connection when clients unbind, so the TV is not left connected by an unbound
		// service.
		disconnect();
		return super.onUnbind(intent);
	}
}
