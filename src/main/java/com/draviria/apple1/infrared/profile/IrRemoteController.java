/*
 * Sends IR codes through one of two transmitters. An external one restored from saved
 * device-manager preferences takes priority over the built-in one. sendKey asks the current
 * IrCodeProvider for a key's codes and transmits them one by one with a pause between them.
 * Setting a provider or resetting notifies the registered IrCallbacks. setActiveDevice and
 * disconnect switch or drop the external transmitter and leave the built-in one as fallback.
 */
package com.draviria.apple1.infrared.profile;

import android.content.Context;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.infrared.device.anymote.AnymoteProvider;
import com.draviria.apple1.infrared.device.zmote.ZmoteProvider;
import com.draviria.apple1.ir.transmitter.IrTransmitter;
import com.draviria.apple1.remote.IrKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements {@link IrController} to transmit infrared codes
 * to an external or internal infrared transmitter.
 *
 */
public class IrRemoteController implements IrController {

	private IrCodeProvider codeProvider;
	private IrTransmitter localDevice;
	private IrTransmitter remoteDevice;
	private ArrayList<IrCallback> callbacks;
	/** The delay in milliseconds between the codes sent for one key. */
	private int commandTimeout;
	private Context context;
	
	public IrRemoteController(Context context) {
		this.context = context;
		// A null result here counts as no built-in transmitter in every null check below.
		localDevice = IrTransmitter.create(context);
		// The pause is parsed from a string resource; a non-numeric value throws
		// NumberFormatException here.
		commandTimeout = Integer.valueOf(context.getString(R.string.command_timeout));
		callbacks = new ArrayList<IrCallback>();
		// Without a saved manager remoteDevice stays null and the built-in transmitter is used.
		IrDeviceManager manager = IrDeviceManager.fromPreferences(context);
		if (manager != null) {
			manager.loadSavedDevices();
			remoteDevice = manager.createTransmitter(true);
		}
	}
	
	/**
	 * Does nothing when neither transmitter exists.
	 */
	private void sendToDevice(IrCode irCode) {
		IrTransmitter device = getActiveDevice();
		if (device != null)
			device.transmit(irCode);
	}
	
	/**
	 * True as soon as any manager reports itself available; false when there are none or
	 * getAllManagers returns null.
	 */
	private boolean isAnyManagerAvailable() {
		boolean connected = false;
		List<IrDeviceManager> managers = IrDeviceManager.getAllManagers(context);
		if (managers != null && !managers.isEmpty())
			for (IrDeviceManager manager : managers) {
				connected = manager.isAvailable();
				if (connected)
					break;
			}
		return connected;
	}
	
	private void notifyCallbacks() {
		for (IrCallback callback : callbacks)
			callback.onChanged();
	}
	
	/**
	 * The external transmitter wins whenever it is set, even if a built-in one exists.
	 */
	private IrTransmitter getActiveDevice() {
		IrTransmitter result = null;
		if (remoteDevice != null)
			result = remoteDevice;
		else if (localDevice != null)
			result = localDevice;
		return result;
	}
	
	@Override
	public IrCodeProvider getCodeProvider() {
		return codeProvider;
	}

	@Override
	public void sendKey(IrKey key) {
		// Both a non-empty provider and a transmitter are required; otherwise the key is silently
		// dropped.
		if (isProviderReady() && hasActiveDevice()) {
			ArrayList<IrCode> codes = codeProvider.getCodes(key);
			IrCode irCode;
			if (codes != null && !codes.isEmpty()) {
				int count = codes.size();
				int i = 0;
				// Example: three codes with commandTimeout 200 send code 1, wait 200 ms, send code
				// 2, wait 200 ms, send code 3, with no wait after the last. The sleep blocks the
				// calling thread, and an exception skips only the current code.
				for (Iterator<IrCode> it = codes.iterator(); it.hasNext(); ) {
					irCode = it.next();
					try {
						sendToDevice(irCode);
						//if there are more commands to send, wait a moment
						i++;
						if (i < count)
							Thread.sleep(commandTimeout);
					} catch (Exception e) { }
				}
			}
		}
	}
	
	@Override
	public void addCallback(IrCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	@Override
	public void setCodeProvider(IrCodeProvider codeProvider) {	
		// Callbacks are told even when the same provider, or null, is set.
		this.codeProvider = codeProvider;
		notifyCallbacks();
	}
	
	@Override
	public void setActiveDevice(IrTransmitter remoteDevice) {
		// The previous external transmitter is closed unless the same one (by equals) is set
		// again; passing null closes it and falls back to the built-in one.
		if (this.remoteDevice != null && !this.remoteDevice.equals(remoteDevice))
			this.remoteDevice.close();
		this.remoteDevice = remoteDevice;
	}
	
	@Override
	public void sendCode(IrCode irCode) {
		// Does not check the provider, so it works before any codes are loaded.
		if (hasActiveDevice() && irCode != null)
			sendToDevice(irCode);
	}	
	
	@Override
	public boolean supportsType(IrType type) {
		boolean result = false, remoteCheck = false;
		// ANY has no break, so after asking the device managers it runs the INTERNAL case and also
		// accepts the built-in transmitter. INTERNAL alone checks only the built-in one, and the
		// external types ask their provider singletons.
		switch (type) {
		case ANY:
			remoteCheck = isAnyManagerAvailable();
		case INTERNAL:
			//local device is not null 
			if (localDevice != null)
				result = true; 
			//or an external blaster can be used
			result |= remoteCheck;
			break;
		case EXTERNAL_ANYMOTE:
			result = AnymoteProvider.getInstance(context).isAvailable();
			break;
		case EXTERNAL_ZMOTE:
			result = ZmoteProvider.getInstance(context).isAvailable();
			break;
		default:
			break;
		}
		return result;
	}
	
	@Override
	public void reset() {
		// Without a provider nothing happens, not even file deletion; otherwise codes and channel
		// files are removed before the callbacks are told.
		if (codeProvider != null) {
			codeProvider.clear();
			ChannelFiles.deleteAllChannelData(context);
			notifyCallbacks();
		}
	}
	
	@Override
	public void removeCallback(IrCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public boolean hasLocalDevice() {
		return (localDevice != null);
	}

	@Override
	public IrType getIrType() {
		// Reports the type of the transmitter that getActiveDevice would choose, or null when
		// there is none.
		IrType result = null;
		if (remoteDevice != null)
			result = remoteDevice.getType();
		else if (localDevice != null)
			result = localDevice.getType();
		return result;
	}

	@Override
	public boolean isReady() {
		// isReady asks the chosen transmitter's isAvailable and isEnabled asks its isSupported;
		// neither looks at the code provider.
		IrTransmitter device = getActiveDevice();
		return device != null ? device.isAvailable() : false;
	}

	@Override
	public boolean isEnabled() {
		IrTransmitter device = getActiveDevice();
		return device != null ? device.isSupported() : false;
	}

	@Override
	public void awaitReady() {
		// Only an external transmitter is waited for; with just the built-in one this returns at
		// once.
		if (remoteDevice != null)
			remoteDevice.awaitReady();
	}

	@Override
	public boolean isProviderReady() {
		return (codeProvider != null && !codeProvider.isEmpty());
	}

	@Override
	public void disconnect() {
		// Unlike setActiveDevice(null), this calls disconnect rather than close before dropping
		// the transmitter; the built-in one then becomes active.
		if (remoteDevice != null) {
			remoteDevice.disconnect();
			remoteDevice = null;
		}
	}

	/**
	 * Not part of IrController; true whenever either transmitter exists, even if it is not
	 * available.
	 */
	public boolean hasActiveDevice() {
		return (getActiveDevice() != null);
	}

}
