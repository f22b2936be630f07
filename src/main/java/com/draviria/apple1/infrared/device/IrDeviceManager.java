/*
 * Base for the providers of external infrared devices; static factories choose between the Anymote
 * and Zmote providers by IrType. A manager keeps a list of chosen devices and a list of registered
 * listeners, while subclasses discover devices through startScan and stopScan, report through the
 * notify methods and persist their own device list. connect() clears saved devices, lets the
 * subclass connect the list, and on success records the manager type under a shared key so
 * fromPreferences can rebuild the same manager later. Emptying the list, or connecting with none,
 * also clears the application's active transmitter device.
 */
package com.draviria.apple1.infrared.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.infrared.device.anymote.AnymoteProvider;
import com.draviria.apple1.infrared.device.zmote.ZmoteProvider;
import com.draviria.apple1.ir.transmitter.IrTransmitter;

import java.util.ArrayList;
import java.util.List;

public abstract class IrDeviceManager {

	/**
	 * Default-preferences key holding the IrType name of the last successfully connected manager,
	 * or an empty string after clearing.
	 */
	private static final String KEY = "ir_device_manager";

	protected Context context;

	protected boolean scanning;

	/**
	 * Registered observers, kept free of duplicates by addListener.
	 */
	protected List<DeviceManagerListener> listeners;

	/**
	 * Devices chosen for connection; addDevice keeps this list free of duplicates by equals.
	 */
	protected List<IrDevice> devices;

	protected IrDeviceManager(Context context) {
		this.context = context;
		this.listeners = new ArrayList<DeviceManagerListener>();
		this.devices = new ArrayList<IrDevice>();
	}

	/**
	 * Returns null when nothing was saved, because the empty default is not an IrType name and
	 * fails inside createForType.
	 */
	public static IrDeviceManager fromPreferences(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");

		return createForType(context, value);
	}

	/**
	 * Maps an IrType name to its provider; a name that is not an IrType constant gives null
	 * because the exception is swallowed, and any type besides the two external ones gives null
	 * because the switch has no default.
	 */
	public static IrDeviceManager createForType(Context context, String value) {
		IrDeviceManager deviceManager = null;

		try {
			IrType ir = IrType.valueOf(value);
			switch (ir) {
			case EXTERNAL_ANYMOTE:
				deviceManager = AnymoteProvider.getInstance(context);
				break;
			case EXTERNAL_ZMOTE:
				deviceManager = ZmoteProvider.getInstance(context);
				break;
			}
		} catch (Exception e) {
		}
		return deviceManager;
	}

	private void saveType(String string) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY, string);
		// commit writes synchronously, so the type is stored before connect returns.
		editor.commit();
	}

	public abstract IrTransmitter createTransmitter(boolean forceConnect);

	public abstract void startScan(Activity activity);

	public void addDevice(IrDevice device) {
		// Null and duplicates by equals are ignored; a newly added device is marked selected.
		if (device != null && !devices.contains(device)) {
			devices.add(device);
			device.setSelected(true);
		}
	}

	public void addListener(DeviceManagerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * clearSavedDevices always runs first. The type is saved only when connectDevices succeeds. With no
	 * devices, the saved type and the app's active transmitter are cleared and false is returned.
	 */
	public boolean connect() {
		clearSavedDevices();
		boolean result = true;
		if (hasDevices()) {
			result = connectDevices(devices);
			if (result) {
				// The stored value is the enum name, which createForType later turns back into a
				// manager.
				saveType(getType().name());
				saveDevices();
			}
		} else {
			saveType("");
			clearActiveDevice();
			result = false;
		}

		return result;
	}

	/**
	 * Resets the controller held by the application object, so the context's application must be a
	 * BaseApplication or the cast throws.
	 */
	private void clearActiveDevice() {
		((BaseApplication) context.getApplicationContext()).getIrController().setActiveDevice(null);
	}

	private boolean hasDevices() {
		return devices != null && !devices.isEmpty();
	}

	protected abstract boolean connectDevices(List<IrDevice> devices);

	public abstract void saveDevices();

	public abstract IrType getType();

	public abstract boolean isEnabled();

	public abstract boolean isAvailable();

	public abstract void startDevice(IrDevice device);

	public abstract void stopDevice(IrDevice device);

	/**
	 * Empties the in-memory list and the saved type; devices saved by the subclass are left to
	 * clearSavedDevices.
	 */
	public void clearDevices() {
		devices.clear();
		saveType("");
		clearActiveDevice();
	}

	public void removeDevice(IrDevice device) {
		// The device is marked unselected even if it was not in the list.
		if (device != null) {
			devices.remove(device);
			device.setSelected(false);
		}
	}

	public abstract void clearSavedDevices();

	public abstract void loadSavedDevices();

	public abstract void stopScan();

	public void removeListener(DeviceManagerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a string resource id; connecting is checked before connected, so a device reporting
	 * both reads as connecting, and a null or idle device reads as not connected.
	 */
	public int getDeviceState(IrDevice device) {
		int state = R.string.external_ir_device_state_not_connected;
		if (device != null) {
			if (device.isConnecting()) {
				state = R.string.external_ir_device_state_connecting;
			} else if (device.isConnected()) {
				state = R.string.external_ir_device_state_connected;
			}
		}

		return state;
	}

	/**
	 * Each notify method calls its callback on every listener in registration order and does
	 * nothing when there are none.
	 */
	protected void notifyChanged() {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceManagerListener l : listeners) {
				l.onChanged();
			}
		}
	}

	/**
	 * Each type gets its own private preferences file named after its enum constant, e.g.
	 * EXTERNAL_ZMOTE.
	 */
	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(getType().name(), Context.MODE_PRIVATE);
	}

	public abstract int getNotAvailableMessage();

	protected void notifyDeviceAdded(IrDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceManagerListener l : listeners) {
				l.onDeviceAdded(device);
			}
		}
	}

	protected void notifyDeviceRemoved(IrDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceManagerListener l : listeners) {
				l.onDeviceRemoved(device);
			}
		}
	}

	protected void notifyDeviceStateChanged(IrDevice device) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DeviceManagerListener l : listeners) {
				l.onDeviceStateChanged(device);
			}
		}
	}

	/**
	 * Checks Anymote then Zmote and keeps only those whose isAvailable is true, so the list may be
	 * empty.
	 */
	public static List<IrDeviceManager> getAvailableManagers(Context context) {
		List<IrDeviceManager> managers = new ArrayList<IrDeviceManager>();
		IrDeviceManager manager = AnymoteProvider.getInstance(context);
		if (manager.isAvailable()) {
			managers.add(manager);
		}
		manager = ZmoteProvider.getInstance(context);
		if (manager.isAvailable()) {
			managers.add(manager);
		}

		return managers;
	}

	/**
	 * Both providers in the same order, whether available or not.
	 */
	public static List<IrDeviceManager> getAllManagers(Context context) {
		List<IrDeviceManager> managers = new ArrayList<IrDeviceManager>();
		managers.add(AnymoteProvider.getInstance(context));
		managers.add(ZmoteProvider.getInstance(context));
		return managers;
	}

	public abstract List<IrDevice> getDevices();

}
