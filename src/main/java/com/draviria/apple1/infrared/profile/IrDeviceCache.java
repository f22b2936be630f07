/*
 * Holds one XmlRemoteProfile per device type, read from channel files by refreshAll, plus a flat
 * key-to-code table that reloadCodes rebuilds from the profile each key is assigned to. getCodes
 * answers a key from every enabled profile when its default device type is ALL. Otherwise it uses
 * the key's preferred device, with the flat table as fallback. Both maps are singleton state
 * shared by all callers. The table starts empty, so isEmpty reports true until refreshAll or
 * reloadCodes has filled it.
 */
package com.draviria.apple1.infrared.profile;

import android.content.Context;

import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Singleton store of the IR codes of the configured devices,
 * loaded from the stored channel files.
 *
 */
public final class IrDeviceCache extends BaseIrStore {

	private static IrDeviceCache instance; 
	/** Codes by Device Type (unique) */
	private HashMap<DeviceType, XmlRemoteProfile> byDevice;
	/** Codes by Key */
	private HashMap<IrKey, IrCode> codes;

	private IrDeviceCache() { }
	
	/**
	 * Lazily creates the singleton together with both maps, so instance methods can assume they
	 * are non-null; the private constructor makes this the only way to get one.
	 */
	public static IrDeviceCache getInstance() {
		if (instance == null) {
			instance = new IrDeviceCache();
			instance.byDevice = new HashMap<DeviceType, XmlRemoteProfile>();
			instance.codes = new HashMap<IrKey, IrCode>();
		}
		return instance;
	}
	
	/**
	 * Returns null when the device has no profile, or its profile is empty or disabled;
	 * collectCodesFor then falls back to the flat table.
	 */
	private IrCode findCode(IrKey key, DeviceType type) {
		IrCode irCode = null;
		XmlRemoteProfile profile = byDevice.get(type);
		if (profile != null && !profile.isEmpty() && profile.getEnabled())
			irCode = profile.getCode(key);
		return irCode;
	}
	
	/**
	 * True only if a non-empty profile was read and it is enabled. A missing or empty file leaves
	 * any earlier profile for that device in place rather than removing it.
	 */
	private boolean loadDevice(Context context, DeviceType type) {
		boolean result = false;
		XmlRemoteProfile profile = readDeviceFile(context, type);
		if (profile != null && !profile.isEmpty()) {
			putDevice(type, profile);
			result = profile.getEnabled();
		}
		return result;
	}
	
	/**
	 * Returns null when a FileNotFoundException occurs before the profile is constructed.
	 */
	private XmlRemoteProfile readDeviceFile(Context context, DeviceType type) {
		XmlRemoteProfile profile = null;
		try {
			byte[] data = ChannelFiles.loadChannelData(context, type);
			boolean enabled = ChannelFiles.isChannelEnabled(context, type);
			profile = new XmlRemoteProfile(enabled);
			profile.loadFromXml(data);
		} catch (FileNotFoundException e) { }
		return profile;
	}
	
	/**
	 * Yields at most one code. Example: a key whose getDeviceType is CABLE_BOX uses the cable box
	 * profile if that profile is loaded, enabled and non-empty; otherwise it uses the flat-table
	 * entry, which may come from the TV profile.
	 */
	private ArrayList<IrCode> collectCodesFor(IrKey key) {
		ArrayList<IrCode> result = new ArrayList<IrCode>();
		//if the key specifies a device, look up the code by device type
		DeviceType preferredType = key.getDeviceType();
		IrCode code = null;
		if (preferredType != null)
			code = findCode(key, preferredType);
		//if we haven't found a result by now, look up the code by key 
		if (code == null)
			code = codes.get(key);
		if (code != null)
			result.add(code);
		return result;
	}
	
	/**
	 * Takes this key's code from every non-empty enabled profile, in the map's unspecified order,
	 * and sendKey transmits them with a pause between each. The checked list skips a profile equal
	 * to one already used under another device type.
	 */
	private ArrayList<IrCode> collectAllCodes(IrKey key) {
		ArrayList<IrCode> result = new ArrayList<IrCode>();
		//for each XMLRemoteProfile
		Collection<XmlRemoteProfile> profiles = byDevice.values();
		ArrayList<XmlRemoteProfile> checked = new ArrayList<XmlRemoteProfile>();
		for (XmlRemoteProfile profile : profiles) {
			if (profile.isEmpty() || !profile.getEnabled() || checked.contains(profile))
				continue;
			HashMap<IrKey, IrCode> map = profile.copyCodes();
			IrCode code = map.get(key);
			//if it has a code, then add it to the list
			if (code != null) {
				result.add(code);
				checked.add(profile);
			}
		}
		checked.clear();
		return result;
	}
	
	/**
	 * Keys whose findProfile result is null get no entry; otherwise whatever getCode returns is
	 * stored, even null, and it still makes the table non-empty.
	 */
	private void loadAllCodes(Context context) {
		for (IrKey key : IrKey.values()) {
			XmlRemoteProfile profile = findProfile(context, key);
			if (profile != null) {
				IrCode irCode = profile.getCode(key);
				codes.put(key, irCode);
			}
		}
	}
	
	/**
	 * Returns the {@link XmlRemoteProfile} of the {@link DeviceType} assigned to the
	 * given {@link IrKey}, or the TV profile if that one is missing, disabled or
	 * has no code for the key.
	 * @param context - a context with file access
	 * @param key - an IR key
	 * @return {@code XmlRemoteProfile} to look up the key's IR code in, or
	 * {@code null} if there is none or the TV profile is disabled too
	 */
	public XmlRemoteProfile findProfile(Context context, IrKey key) {
    	// Example: a key assigned to HIFI whose HIFI profile is disabled falls back to TV, and the
    	// result is null if TV is absent or disabled. The TV profile is not checked for the key.
    	DeviceType type = getDeviceType(context, key);
    	XmlRemoteProfile profile = byDevice.get(type);
    	if (profile == null || !profile.getEnabled() || !profile.hasCode(key))
    		profile = byDevice.get(DeviceType.TV);
    	return profile != null && profile.getEnabled() ? profile : null;
    } 
	
	@Override
	public ArrayList<IrCode> getCodes(IrKey key) {
		ArrayList<IrCode> result;
		//this section checks if the key works with all device types
		//if so, it looks up the code for every device
		DeviceType defaultType = key.getDefaultDeviceType();
		// getDefaultDeviceType must not return null, since switching on a null enum throws
		// NullPointerException.
		switch (defaultType) {
			case ALL:
				result = collectAllCodes(key);
				break;
			default:
				result = collectCodesFor(key);
		}
		return result;
	}
	
	public void removeDevice(DeviceType deviceType) {
		byDevice.remove(deviceType);
	}
	
	/**
	 * Null or empty profiles are ignored and an existing entry survives; removeDevice is the way
	 * to drop one.
	 */
	public void putDevice(DeviceType deviceType, XmlRemoteProfile profile) {
		if (profile != null && !profile.isEmpty())
			byDevice.put(deviceType, profile);
	}
	
	/**
	 * The user's assignment in KeyProfileStore wins; unassigned keys use their default device
	 * type.
	 */
	public DeviceType getDeviceType(Context context, IrKey key) {
		DeviceType deviceType = getStorage(context).getDeviceType(key);
		return deviceType == null ? key.getDefaultDeviceType() : deviceType;
	}
	
	public XmlRemoteProfile getDevice(DeviceType deviceType) {
		return byDevice.get(deviceType);
	}
	
	/**
	 * Empties both maps but keeps the singleton; refreshAll must run again before getCodes can
	 * return anything.
	 */
	@Override
	public void clear() {
		codes.clear();
		byDevice.clear();
	}

	/**
	 * Reflects only the flat table, so profiles loaded without reloadCodes still count as empty
	 * and IrRemoteController will not send.
	 */
	@Override
	public boolean isEmpty() {
		return (codes == null || codes.isEmpty());
	}
	
	/**
	 * True if at least one of the four devices loaded an enabled profile; the flat table's state
	 * plays no part. Profiles must be in byDevice before reloadCodes runs, because findProfile
	 * reads them.
	 */
	public boolean refreshAll(Context context) {
		boolean result = false;
		//load every file into a different Remote Profile
		//load known keys into the main store
		result |= loadDevice(context, DeviceType.TV);
		result |= loadDevice(context, DeviceType.CABLE_BOX);
		result |= loadDevice(context, DeviceType.HIFI);
		result |= loadDevice(context, DeviceType.MEDIA);
		reloadCodes(context);
		return result;
	}
	
	/**
	 * True when at least one key received an entry.
	 */
	public boolean reloadCodes(Context context) {
		codes.clear();		
		loadAllCodes(context);
		return !codes.isEmpty();
	}

}
