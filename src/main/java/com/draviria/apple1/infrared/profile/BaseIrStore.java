/*
 * Abstract provider whose key-map load, save and reset all go through getStorage; code lookup,
 * clear and isEmpty are left to subclasses.
 */
package com.draviria.apple1.infrared.profile;

import android.content.Context;

import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;

import java.util.HashMap;

/**
 * Base {@link IrCodeProvider} that keeps the assignment of
 * {@link IrKey}s to {@link DeviceType}s in the {@link KeyProfileStore}.
 *
 */
public abstract class BaseIrStore implements IrCodeProvider {

	public HashMap<IrKey, DeviceType> loadMap(Context context) {
		return getStorage(context).copyKeyMap();
	}

	public void saveMap(Context context, HashMap<IrKey, DeviceType> keyMap) {
		getStorage(context).setKeyMap(context, keyMap);
	}

	public void clearStore(Context context) {
		getStorage(context).resetDefaults();
	}

	/**
	 * The single point where the store is obtained; IrDeviceCache also uses it for key-to-device
	 * lookups, and overriding it redirects all three map operations.
	 */
	protected KeyProfileStore getStorage(Context context) {
		return KeyProfileStore.getInstance(context);
	}

}
