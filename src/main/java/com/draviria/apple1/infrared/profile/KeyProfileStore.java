/*
 * Maps each IrKey to a DeviceType through a single shared instance. The map starts with each key's
 * default, and is then replaced by the map serialized to a private app file if that file can be
 * read. setKeyMap replaces the map and writes it back, and getDeviceType falls back to the key's
 * default.
 */
package com.draviria.apple1.infrared.profile;

import android.content.Context;

import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class KeyProfileStore {

	private final String fileName = "infraredKeySetup";
	private HashMap<IrKey, DeviceType> keyMap = new HashMap<IrKey, DeviceType>();
	private static KeyProfileStore instance;

	private KeyProfileStore() {
		resetDefaults();
	}

	/**
	 * The first call loads from disk; later calls return the same instance whatever context they
	 * pass.
	 */
	final static KeyProfileStore getInstance(Context context) {

		if (instance == null) {
			instance = new KeyProfileStore();
			instance.loadKeyMap(context);
		}

		return instance;
	}

	private void saveKeyMap(Context context) {
		try {

			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(keyMap);
			oos.close();
			fos.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	private void loadKeyMap(Context context) {

		try {
			FileInputStream fin = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fin);
			// Replaces the whole map; if the file is missing or reading fails, the defaults set by
			// the constructor remain.
			keyMap = (HashMap<IrKey, DeviceType>) ois.readObject();
			ois.close();
			fin.close();
		} catch (Exception e) {
		}
	}

	public DeviceType getDeviceType(IrKey irKey) {

		// A key absent from the loaded map falls back to that key's own default.
		return keyMap != null && keyMap.containsKey(irKey) ? keyMap.get(irKey) : irKey.getDefaultDeviceType();

	}

	public HashMap<IrKey, DeviceType> copyKeyMap() {
		return new HashMap<IrKey, DeviceType>(keyMap);
	}

	public void setKeyMap(Context context, HashMap<IrKey, DeviceType> keyMap) {
		// Keeps the given map object itself rather than a copy, then writes it to the file.
		this.keyMap = keyMap;
		saveKeyMap(context);
	}

	/**
	 * Changes only the map in memory; nothing is written until setKeyMap.
	 */
	public void resetDefaults() {
		keyMap.clear();
		for (IrKey key : IrKey.values()) {
			keyMap.put(key, key.getDefaultDeviceType());
		}
	}

}
