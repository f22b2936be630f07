/*
 * Lists every remote key with its B series code and the profile it goes to by default. Each
 * constant also carries a mutable targetDevice. Enum constants are single instances, so that field
 * is shared app-wide, and senders consult it before the key's mapping. The image and label lookups
 * return 0 for every key.
 */
package com.draviria.apple1.remote;

/**
 * The remote's keys. name() is the key's name on the wire and in IR profiles and push commands;
 * code is the number a B series TV gets. A key goes to the profile it is mapped to (its default
 * device type until the user maps it); setTargetDevice overrides that for its next send only.
 */
public enum IrKey {

	KEY_0(0, DeviceType.TV),
	KEY_1(1, DeviceType.TV),
	KEY_2(2, DeviceType.TV),
	KEY_3(3, DeviceType.TV),
	KEY_4(4, DeviceType.TV),
	KEY_5(5, DeviceType.TV),
	KEY_6(6, DeviceType.TV),
	KEY_7(7, DeviceType.TV),
	KEY_8(8, DeviceType.TV),
	KEY_9(9, DeviceType.TV),
	/**
	 * Each code equals its constant's ordinal here, from 0 for KEY_0 to 57 for KEY_PCMODE. Codes
	 * are passed explicitly, so reordering the constants does not change them.
	 */
	KEY_PLUS100(10, DeviceType.TV),
	KEY_CHUP(11, DeviceType.TV),
	KEY_CHDOWN(12, DeviceType.TV),
	KEY_PRECH(13, DeviceType.TV),
	KEY_CH_LIST(14, DeviceType.TV),
	KEY_INFO(15, DeviceType.TV),
	KEY_GUIDE(16, DeviceType.TV),
	KEY_TTX_MIX(17, DeviceType.TV),
	KEY_VOLUP(18, DeviceType.TV),
	KEY_VOLDOWN(19, DeviceType.TV),
	KEY_MUTE(20, DeviceType.TV),
	KEY_MENU(21, DeviceType.TV),
	KEY_TOOLS(22, DeviceType.TV),
	KEY_UP(23, DeviceType.TV),
	KEY_DOWN(24, DeviceType.TV),
	KEY_LEFT(25, DeviceType.TV),
	KEY_RIGHT(26, DeviceType.TV),
	KEY_ENTER(27, DeviceType.TV),
	KEY_RETURN(28, DeviceType.TV),
	KEY_EXIT(29, DeviceType.TV),
	KEY_RSS(30, DeviceType.TV),
	KEY_W_LINK(31, DeviceType.TV),
	KEY_TOPMENU(32, DeviceType.TV),
	KEY_RED(33, DeviceType.TV),
	KEY_GREEN(34, DeviceType.TV),
	KEY_YELLOW(35, DeviceType.TV),
	KEY_CYAN(36, DeviceType.TV),
	KEY_PLAY(37, DeviceType.TV),
	KEY_PAUSE(38, DeviceType.TV),
	KEY_STOP(39, DeviceType.TV),
	KEY_REWIND(40, DeviceType.TV),
	KEY_FF(41, DeviceType.TV),
	KEY_REWIND_(42, DeviceType.TV),
	KEY_FF_(43, DeviceType.TV),
	KEY_REC(44, DeviceType.TV),
	KEY_PICTURE_SIZE(45, DeviceType.TV),
	KEY_SUB_TITLE(46, DeviceType.TV),
	KEY_AD(47, DeviceType.TV),
	KEY_PANNEL_CHDOWN(48, DeviceType.TV),
	KEY_TURBO(49, DeviceType.TV),
	KEY_SEARCH(50, DeviceType.TV),
	/**
	 * KEY_POWEROFF is the only key whose default is ALL, so by default it reaches every enabled
	 * profile.
	 */
	KEY_POWEROFF(51, DeviceType.ALL),
	KEY_SOURCE(52, DeviceType.TV),
	KEY_TV(53, DeviceType.TV),
	KEY_HDMI(54, DeviceType.TV),
	KEY_AV1(55, DeviceType.TV),
	KEY_COMPONENT1(56, DeviceType.TV),
	KEY_PCMODE(57, DeviceType.TV);

	private final int code;
	private final DeviceType defaultDeviceType;
	/**
	 * volatile, so a target set on one thread is seen by a sender on another. Nothing in this enum
	 * resets it to null.
	 */
	private volatile DeviceType targetDevice;

	private IrKey(int code, DeviceType defaultDeviceType) {
		this.code = code;
		this.defaultDeviceType = defaultDeviceType;
	}

	public int getCode() {
		return code;
	}

	public DeviceType getDefaultDeviceType() {
		return defaultDeviceType;
	}

	/**
	 * The device the next send goes to, or null to use the key's mapping.
	 */
	public DeviceType getDeviceType() {
		return targetDevice;
	}

	/**
	 * Passing null returns later sends to the key's mapping.
	 */
	public void setTargetDevice(DeviceType targetDevice) {
		this.targetDevice = targetDevice;
	}

	/**
	 * Keys have no art of their own: 0 makes the key setup list show the key's name.
	 */
	public int getImageResId() {
		return 0;
	}

	public int getLabelResId() {
		return 0;
	}
}
