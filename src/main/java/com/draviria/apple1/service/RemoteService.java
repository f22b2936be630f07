/*
 * Declares what the screens can ask of the TV. That covers named keys (menu, media, colour, info
 * and power), volume, channel steps, tuning by number or name, cursor direction, input and HDMI
 * selection, typed text, digits and raw IrKey sequences. It also covers choosing, saving and
 * searching for the device, the connected state and state polling, and registering DeviceListener
 * observers. Finally, it sets the timeouts used for commands and channel switching. The
 * channel-changing methods are the ones that take a Context.
 */
package com.draviria.apple1.service;

import android.content.Context;

import com.draviria.apple1.model.Device;
import com.draviria.apple1.remote.IrKey;

/**
 * What the app asks of the TV: keys, channels, sources and text, and the connection to the TV.
 * Commands are sent in the background and only while connected.
 */
public interface RemoteService {

	void sendPictureSize();

	void sendSubtitle();

	void sendAd();

	void sendSubtitleToggle();

	void sendRewind();

	void sendPause();

	void sendFastForward();

	void sendRecord();

	void sendPlay();

	void sendStop();

	void sendFastForwardAlt();

	void sendRewindAlt();

	void sendSource();

	void persistDevice();

	boolean hasSavedDevice();

	Device getConnectedDevice();

	void setSwitchChannelTimeout(int timeout);

	void channelUp(Context context);

	void tuneChannel(Context context, String name);

	void tuneChannelNumber(Context context, String number, boolean holdWakeLock);

	void setDevice(Device device);

	void sendDirection(CursorDirection direction);

	void sendHdmiInput(HdmiSource source);

	void sendColorKey(RemoteColor color);

	void sendInputSource(InputSource source);

	void addListener(DeviceListener listener);

	void sendText(String text);

	void sendChannelDigits(String digits, boolean start, boolean end);

	void sendKeys(boolean wakeLock, IrKey... keys);

	void searchDevices();

	void setCommandTimeout(int commandTimeout);

	void channelDown(Context context);

	void tuneChannelByName(Context context, String name, boolean holdWakeLock);

	void removeListener(DeviceListener listener);

	void volumeUp();

	void sendDigit(int digit);

	void volumeDown();

	void mute();

	void powerOff();

	boolean isConnected();

	void refreshState();

	void stopPolling();

	void sendTeletext();

	void sendPreviousChannel();

	void sendInfo();

	void sendInfoDelayed();

	void showChannelList();

	void sendPowerOff();

	void sendMenu();

	void sendGuide();

	void sendEnter();

	void sendRss();

	void sendTools();

	void sendReturn();

	void sendExit();

	void sendTurbo();

	void sendWLink();

	void sendPanelChannelDown();

	void sendTopMenu();

	void sendSearch();
}
