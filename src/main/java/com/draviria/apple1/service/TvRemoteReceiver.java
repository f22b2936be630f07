/*
 * Drives a TV remote through a bound connection service. Once the service binds, the receiver
 * listens for "connection_lost" broadcasts and, if the start-behavior preference is on, reconnects
 * to the device saved in default shared preferences. ConnectionRetryTask makes each connect
 * attempt; it runs at once and then every 10 seconds on a single-thread executor until it
 * connects, finds a device already connected, or meets an unsupported device. Each remote command
 * checks isConnected() and hands its keys to a background task. The send tasks share one busy
 * flag, so a command that arrives while another task is sending is dropped, not queued. Listeners
 * are told of connects, disconnects, search results, and (through onSearchFinished) of lost
 * connections and power-off.
 */
package com.draviria.apple1.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.DigitKeyMapper;
import com.draviria.apple1.remote.DeviceSearchTask;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.provider.ChannelProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TvRemoteReceiver extends BroadcastReceiver
	implements RemoteService {

	private final Context context;
	/**
	 * One partial wake lock shared by ConnectionRetryTask, SendKeysTask and SendChannelTask. Each
	 * acquires it only when it is not held and releases it only when it is held, so overlapping
	 * holders share a single hold.
	 */
	private final PowerManager.WakeLock wakeLock;

	/**
	 * Set when the service binds and cleared when it disconnects. While it is null, isConnected()
	 * returns false and asks for the binding again.
	 */
	private TvConnector connection;
	/**
	 * Replaced by a new single-thread executor whenever it is found shut down, since stopPolling()
	 * calls shutdownNow() on it.
	 */
	private ScheduledExecutorService executor;
	/**
	 * Handle of the current retry schedule. It is kept after cancellation, so schedulePoll() can
	 * cancel it before scheduling again.
	 */
	private ScheduledFuture<?> pollFuture;
	/**
	 * One instance is reused for every connect attempt; the device and connection parameters set
	 * on it carry over between runs.
	 */
	private ConnectionRetryTask connectionTask;

	/**
	 * Delays in milliseconds, as passed to Thread.sleep(): one after each HDMI press, and one
	 * after the TV key before the first HDMI press.
	 */
	private final int hdmiTimeout;
	private final int preHdmiTimeout;
	/**
	 * The wait before the info key after a channel change, and the pause after each sent key. Both
	 * can be changed later through their setters.
	 */
	private int switchChannelTimeout;
	private int commandTimeout;

	/**
	 * Shared by every send task through acquireBusy() and releaseBusy(), so only one task sends
	 * keys at a time.
	 */
	private final AtomicBoolean busy;
	/**
	 * Guarded by this receiver's monitor; every iteration and every change locks on it.
	 */
	private final ArrayList<DeviceListener> listeners;

	/**
	 * Bound to the main looper, so listener callbacks from notifyDeviceChanged() run on the main
	 * thread.
	 */
	private Handler handler;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's local binder, so the service must run in this
			// same process.
			connection = ((TvConnectionServiceImpl.LocalBinder) service).getService();
			// The lost-connection receiver is registered only while the service is bound;
			// onServiceDisconnected() unregisters it again.
			context.registerReceiver(TvRemoteReceiver.this, new IntentFilter("connection_lost"));
			// Reconnects to the saved device only after an earlier connection has set the
			// start-behavior flag.
			if (isStartBehaviorEnabled()) {
				autoConnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connection = null;
			context.unregisterReceiver(TvRemoteReceiver.this);
		}
	};

	/**
	 * Reads the command timeouts from the resources and preferences and binds
	 * the connection service.
	 */
	public TvRemoteReceiver(Context context) {
		this.context = context;

		// The HDMI delays come only from string resources, parsed as decimal integers.
		this.hdmiTimeout = Integer.valueOf(context.getString(R.string.hdmi_timeout));
		this.preHdmiTimeout = Integer.valueOf(context
				.getString(R.string.pre_hdmi_timeout));

		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Each preference default is parsed from a string resource. If that string is not a
		// number, the timeout falls back to 400 ms.
		try {
			this.switchChannelTimeout = settings
				.getInt(context
						.getString(R.string.settings_key_switch_channel_timeout),
					Integer.valueOf(
						context.getString(
							R.string.info_command_timeout)));
		} catch (final NumberFormatException e) {
			switchChannelTimeout = 400;
		}
		try {
			this.commandTimeout = settings
				.getInt(context
					.getString(R.string.settings_key_command_timeout),
					Integer.valueOf(
						context.getString(
							R.string.command_timeout)));
		} catch (final NumberFormatException e) {
			commandTimeout = 400;
		}

		this.listeners = new ArrayList<DeviceListener>();
		this.busy = new AtomicBoolean(false);
		final PowerManager powerManager = (PowerManager) context
			.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			"com.draviria.apple1.service.CONNECTION_RETRY_WAKELOG_TAG");

		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.connectionTask = new ConnectionRetryTask();
		this.handler = new Handler(Looper.getMainLooper());

		// Binding is asynchronous. The connection stays null, and every command is skipped, until
		// onServiceConnected() runs.
		bindConnectionService();
	}

	/**
	 * Test-and-set under the receiver's lock. It returns true only for the caller that changed the
	 * flag from false to true, and that caller must then call releaseBusy(). A false result means
	 * another task is sending.
	 */
	private synchronized boolean acquireBusy() {
		final boolean value = !this.busy.get();
		if (value) {
			this.busy.set(true);
		}
		return value;
	}

	private synchronized void releaseBusy() {
		this.busy.set(false);
	}

	/**
	 * Defaults to false, so nothing auto-connects until saveStartBehavior() has run once.
	 */
	private boolean isStartBehaviorEnabled() {
		return PreferenceManager
			.getDefaultSharedPreferences(context)
			.getBoolean(context.getString(
			R.string.settings_key_start_behavior),
			false);
	}

	/**
	 * Runs only when the service is bound and nothing is connected. The device type defaults to
	 * C_SERIES, and the key mapping defaults to the device type itself. The infra-red device needs
	 * no address. Any other type needs both a saved name and a saved address; without them nothing
	 * happens.
	 */
	private void autoConnect() {
		if (connection != null && !isConnected()) {
			if (executor.isShutdown() || executor.isTerminated()) {
				executor = Executors.newSingleThreadScheduledExecutor();
			}
			final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

			// Saved types are enum ordinals, so the order of the Device.DeviceType constants must
			// stay stable for saved values to map back to the same types.
			final Device.DeviceType deviceType = Device.DeviceType.values()[pref.getInt(
				"connected_tv_device_type",
				Device.DeviceType.C_SERIES.ordinal())];

			if (Device.DeviceType.INFRA_RED.equals(deviceType)) {
				setDevice(Device.getIRDevice());
			} else {
				final String deviceName = pref.getString("connected_tv_device_name",
						null);
				final String deviceAddress = pref.getString("connected_tv_device_address",
						null);
				final Device.DeviceType keyMapping = Device.DeviceType.values()[pref
					.getInt("connected_tv_device_key_mapping_type",
					deviceType.ordinal())];

				if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceAddress)) {
					connectDevice(deviceName, deviceAddress, deviceType, keyMapping);
				}
			}
		}
	}

	/**
	 * Sets the flag to true with a synchronous commit(); nothing in this class sets it back to
	 * false.
	 */
	private void saveStartBehavior() {
		final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
			context).edit();
		edit.putBoolean(
				context.getString(R.string.settings_key_start_behavior),
				true);
		edit.commit();
	}

	/**
	 * Keeps at most one retry schedule. Any existing one is cancelled, interrupting a running
	 * attempt, before the task is scheduled again with no initial delay and a 10-second period.
	 */
	private void schedulePoll(Runnable task) {
		if (executor.isShutdown() || executor.isTerminated()) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		if (pollFuture == null) {
			pollFuture = executor.scheduleAtFixedRate(task, 0,
				10, TimeUnit.SECONDS);
		} else {
			pollFuture.cancel(true);
			pollFuture = executor.scheduleAtFixedRate(task, 0,
				10,
				TimeUnit.SECONDS);
		}
	}

	/**
	 * Nothing is sent without a connection or for null or empty digits.
	 */
	private void tuneDigits(String digits, boolean showInfo, boolean confirm,
		boolean holdWakeLock) {
		if (isConnected() && !TextUtils.isEmpty(digits)) {
			// one key per character
			final String[] keycode = digits.split("(?!^)");
			new SendChannelTask(showInfo, holdWakeLock, confirm).executeOnExecutor(
				BackgroundTask.executor,
				keycode);
		}
	}

	/**
	 * Returns the channel_list_number of the first row, in the provider's default order, whose
	 * channel_id contains the name. It returns -1 when there is no cursor or no match. Because the
	 * pattern is %name%, a % or _ in the name acts as a wildcard.
	 */
	private int findChannelNumber(String name) {
		int channel = -1;
		final Cursor cursor = context.getContentResolver().query(
			ChannelProvider.CONTENT_URI,
			new String[]{"channel_list_number"},
			"channel_id LIKE ?",
			new String[]{"%" + name + "%"}, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				channel = cursor.getInt(0);
			}
			cursor.close();
		}
		return channel;
	}

	/**
	 * A non-null device also turns start behavior on. Listeners are called later on the main
	 * thread: onConnected(device) for a device, onDisconnected() for null.
	 */
	private void notifyDeviceChanged(final Device device) {
		if (device != null) {
			saveStartBehavior();
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (TvRemoteReceiver.this) {
					for (final DeviceListener listener : listeners) {
						if (device != null) {
							listener.onConnected(device);
						} else {
							listener.onDisconnected();
						}
					}
				}
			}
		});
	}


	/**
	 * Defaults to false, and returns false for a null context.
	 */
	private boolean isSwitchChannelEnabled(Context context) {
		return context != null ? PreferenceManager
			.getDefaultSharedPreferences(context)
			.getBoolean(
		context.getString(R.string.settings_key_switch_chanel),
		false) : false;
	}

	/**
	 * Maps 0 to 8 to their own keys. Every other value, including negatives and values above 9,
	 * yields KEY_9.
	 */
	private IrKey keyForDigit(int digit) {
		IrKey key;
		switch (digit) {
			case 0:
				key = IrKey.KEY_0;
				break;
			case 1:
				key = IrKey.KEY_1;
				break;
			case 2:
				key = IrKey.KEY_2;
				break;
			case 3:
				key = IrKey.KEY_3;
				break;
			case 4:
				key = IrKey.KEY_4;
				break;
			case 5:
				key = IrKey.KEY_5;
				break;
			case 6:
				key = IrKey.KEY_6;
				break;
			case 7:
				key = IrKey.KEY_7;
				break;
			case 8:
				key = IrKey.KEY_8;
				break;
			default:
				key = IrKey.KEY_9;
				break;
		}
		return key;
	}

	/**
	 * Defaults to true, and returns true for a null context.
	 */
	private boolean isChannelConfirmationEnabled(Context context) {
		return context != null ? PreferenceManager
			.getDefaultSharedPreferences(context)
			.getBoolean(
			context
			.getString(
				R.string.settings_key_send_channel_confirmation),
					true) : true;
	}

	/**
	 * Single-key commands like this one send nothing when not connected. Otherwise SendKeysTask
	 * sends the key and then pauses for commandTimeout.
	 */
	@Override
	public void sendPictureSize() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_PICTURE_SIZE
				});
		}
	}

	@Override
	public void sendSubtitle() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_SUB_TITLE
				});
		}
	}

	@Override
	public void sendAd() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_AD
				});
		}
	}

	/**
	 * Sends the same KEY_SUB_TITLE key as sendSubtitle().
	 */
	@Override
	public void sendSubtitleToggle() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_SUB_TITLE
				});
		}
	}

	@Override
	public void sendRewind() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_REWIND
				});
		}
	}

	@Override
	public void sendPause() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_PAUSE
				});
		}
	}

	@Override
	public void sendFastForward() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_FF
				});
		}
	}

	@Override
	public void sendRecord() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_REC
				});
		}
	}

	@Override
	public void sendPlay() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_PLAY
				});
		}
	}

	@Override
	public void sendStop() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_STOP
			});
		}
	}

	@Override
	public void sendFastForwardAlt() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_FF_
			});
		}
	}

	@Override
	public void sendRewindAlt() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_REWIND_
			});
		}
	}

	@Override
	public void sendSource() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_SOURCE
			});
		}
	}

	/**
	 * Saving runs only while connected, because SaveDeviceTask reads the device from the live
	 * connection.
	 */
	@Override
	public void persistDevice() {
		if (isConnected()) {
			new SaveDeviceTask().executeOnExecutor(BackgroundTask.executor,
				new Void[0]);
		}
	}

	/**
	 * True only when both a name and an address are saved. Saving an infra-red device removes
	 * them, so this then returns false even though a device type is stored.
	 */
	@Override
	public boolean hasSavedDevice() {
		final SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(context);
		final String deviceName = pref.getString("connected_tv_device_name", null);
		final String deviceAddress = pref
				.getString("connected_tv_device_address", null);
		return !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceAddress);
	}

	/**
	 * Each call issues a new bindService() with the same ServiceConnection. isConnected() calls it
	 * whenever the service is not yet bound.
	 */
	void bindConnectionService() {
		context.bindService(new Intent(context, TvConnectionServiceImpl.class),
			serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public Device getConnectedDevice() {
		return connection != null ? connection.getDevice() : null;
	}

	@Override
	public void setSwitchChannelTimeout(int timeout) {
		this.switchChannelTimeout = timeout;
	}

	/**
	 * When the switch-channel setting is on, an info key follows the channel key after
	 * switchChannelTimeout. SendInfoDelayedTask explains when that key can be dropped.
	 */
	@Override
	public void channelUp(Context context) {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_CHUP
			});
			if (isSwitchChannelEnabled(context)) {
				sendInfoDelayed();
			}
		}
	}

	/**
	 * Passes the string on unchanged as a digit string, with no wake lock. No lookup by name
	 * happens here; tuneChannelByName() does that.
	 */
	@Override
	public void tuneChannel(Context context, String name) {
		tuneChannelNumber(context, name, false);
	}

	@Override
	public void tuneChannelNumber(Context context, String number,
		boolean holdWakeLock) {
		// A null context skips the command entirely, because both settings are read through it.
		if (context != null) {
			tuneDigits(number, isSwitchChannelEnabled(context),
				isChannelConfirmationEnabled(context), holdWakeLock);
		}
	}

	@Override
	public void setDevice(Device device) {
		this.connectionTask.setDevice(device);
		schedulePoll(this.connectionTask);
	}

	@Override
	public void sendDirection(CursorDirection direction) {
		if (isConnected()) {
			IrKey key = null;
			switch (direction) {
			case UP:
				key = IrKey.KEY_UP;
				break;
			case RIGHT:
				key = IrKey.KEY_RIGHT;
				break;
			case DOWN:
				key = IrKey.KEY_DOWN;
				break;
			case LEFT:
				key = IrKey.KEY_LEFT;
			}
			// Directions without a case leave key null, so nothing is sent.
			if (key != null) {
				new SendKeysTask().executeOnExecutor(
					BackgroundTask.executor,
					new IrKey[] {key});
			}
		}
	}

	@Override
	public void sendHdmiInput(HdmiSource source) {
		if (isConnected()) {
			// The source's ordinal sets the number of HDMI presses: the first constant gives 1
			// press, the third gives 3.
			final int count = source.ordinal() + 1;
			new HdmiSwitchTask().executeOnExecutor(BackgroundTask.executor,
					new Integer[] { count });
		}
	}

	@Override
	public void sendColorKey(RemoteColor color) {
		if (isConnected()) {
			IrKey key = null;
			switch (color) {
			case RED:
				key = IrKey.KEY_RED;
				break;
			case GREEN:
				key = IrKey.KEY_GREEN;
				break;
			case YELLOW:
				key = IrKey.KEY_YELLOW;
				break;
			case BLUE:
				// BLUE is sent as KEY_CYAN.
				key = IrKey.KEY_CYAN;
			}
			if (key != null) {
				new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
						new IrKey[] { key });
			}
		}
	}

	@Override
	public void sendInputSource(InputSource source) {
		if (isConnected()) {
			IrKey key = null;
			switch (source) {
			case TV:
				key = IrKey.KEY_TV;
				break;
			case COMPONENT:
				key = IrKey.KEY_COMPONENT1;
				break;
			case PC:
				key = IrKey.KEY_PCMODE;
				break;
			case EXT1:
				key = IrKey.KEY_AV1;
			}
			if (key != null) {
				new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
						new IrKey[] { key });
			}
		}
	}

	/**
	 * Adding the same listener twice has no effect, so it is notified only once.
	 */
	@Override
	public void addListener(DeviceListener listener) {
		synchronized (this) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void sendText(String text) {
		if (isConnected()) {
			new SendTextTask().executeOnExecutor(BackgroundTask.executor,
				new String[] {text});
		}
	}

	/**
	 * Ignored unless both name and address are non-empty. Setting the parameters clears any device
	 * set earlier, so the next retry run builds a new device from them.
	 */
	public void connectDevice(String name, String address, Device.DeviceType deviceType,
			Device.DeviceType mapping) {
		if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)) {
			connectionTask.setConnectionParams(name, address, deviceType, mapping);
			schedulePoll(connectionTask);
		}
	}

	@Override
	public void sendChannelDigits(String digits, boolean start, boolean end) {
		if (isConnected() && !TextUtils.isEmpty(digits)) {
			final String[] keycode = digits.split("(?!^)");
			new SendDigitsTask(start, end).executeOnExecutor(
					BackgroundTask.executor, keycode);
		}
	}

	/**
	 * With wakeLock true, the shared wake lock is held from before the send until handleSent()
	 * runs.
	 */
	@Override
	public void sendKeys(boolean wakeLock, IrKey... keys) {
		if (isConnected() && keys != null) {
			new SendKeysTask(wakeLock).executeOnExecutor(
				BackgroundTask.executor, keys);
		}
	}

	@Override
	public void searchDevices() {
		new DeviceSearchTask() {
			@Override
			protected void onPostExecute(List<Device> devices) {
				synchronized (TvRemoteReceiver.this) {
					for (final DeviceListener listener : listeners) {
						listener.onDevicesFound(devices);
					}
				}
			}
		}.executeOnExecutor(BackgroundTask.executor, new Integer[0]);
	}

	@Override
	public void setCommandTimeout(int commandTimeout) {
		this.commandTimeout = commandTimeout;
	}

	@Override
	public void channelDown(Context context) {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_CHDOWN
			});
			if (isSwitchChannelEnabled(context)) {
				sendInfoDelayed();
			}
		}
	}

	/**
	 * Looks the name up in the channel provider and tunes its list number as decimal digits; for
	 * example, 105 is sent as 1, 0, 5. An unknown name sends nothing.
	 */
	@Override
	public void tuneChannelByName(Context context, String name,
		boolean holdWakeLock) {
		if (context != null) {
			final int channel = findChannelNumber(name);
			if (channel != -1) {
				tuneChannelNumber(context, "" + channel, holdWakeLock);
			}
		}
	}

	@Override
	public void removeListener(DeviceListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	@Override
	public void volumeUp() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_VOLUP
			});
		}
	}

	@Override
	public void sendDigit(int digit) {
		if (isConnected()) {
			final IrKey key = keyForDigit(digit);
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
					new IrKey[] { key});
		}
	}

	@Override
	public void volumeDown() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_VOLDOWN
			});
		}
	}

	@Override
	public void mute() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_MUTE
				});
		}
	}

	@Override
	public void powerOff() {
		if (isConnected()) {
			connection.disconnect();
			if (!connection.isConnected()) {
				synchronized (this) {
					for (final DeviceListener listener : this.listeners) {
						listener.onSearchFinished();
					}
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		boolean connected = false;
		if (connection != null) {
			connected = connection.isConnected();
		} else {
			bindConnectionService();
		}
		return connected;
	}

	@Override
	public void refreshState() {
		if (isStartBehaviorEnabled()) {
			if (isConnected()) {
				if (connection != null) {
					synchronized (this) {
						for (final DeviceListener l : listeners) {
							l.onConnected(connection.getDevice());
						}
					}
				}
			} else {
				autoConnect();
			}
		}
	}

	@Override
	public void stopPolling() {
		if (pollFuture != null) {
			pollFuture.cancel(true);
			executor.shutdownNow();
		}
	}

	@Override
	public void sendTeletext() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_TTX_MIX
			});
		}
	}

	@Override
	public void sendPreviousChannel() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_PRECH
			});
		}
	}

	@Override
	public void sendInfo() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_INFO
			});
		}
	}

	@Override
	public void sendInfoDelayed() {
		if (isConnected()) {
			new SendInfoDelayedTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
					IrKey.KEY_INFO
			});
		}
	}

	@Override
	public void showChannelList() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_CH_LIST
			});
		}
	}

	@Override
	public void sendPowerOff() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_POWEROFF
			});
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("connection_lost".equals(action)) {
			// The TV ended the connection: it is dropped, so the state reads not connected.
			if (connection != null) {
				connection.disconnect();
			}
			synchronized (this) {
				for (final DeviceListener listener : this.listeners) {
					listener.onSearchFinished();
				}
			}
		}
	}

	@Override
	public void sendMenu() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_MENU
			});
		}
	}

	@Override
	public void sendGuide() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_GUIDE
			});
		}
	}

	/**
	 * A connect attempt run by the poll schedule. The device and parameters set on it persist
	 * across runs, so a failed attempt is retried with the same device.
	 */
	public class ConnectionRetryTask implements Runnable {

		private Device device;
		private Device.DeviceType deviceType;
		private Device.DeviceType keyMappingType;
		private String address;
		private String hostName;

		private void releaseWakeLock() {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		private void acquireWakeLock() {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}

		public void setDevice(Device device) {
			this.device = device;
		}

		/**
		 * Clearing the device forces the next run to build one from these parameters.
		 */
		public void setConnectionParams(String name, String address, Device.DeviceType type,
				Device.DeviceType keyMappingType) {
			this.hostName = name;
			this.address = address;
			this.deviceType = type;
			this.keyMappingType = keyMappingType;
			this.device = null;
		}

		@Override
		public void run() {
			// This runs on the poll executor, first at once and then every 10 seconds, until
			// polling is cancelled. If the requested device (or, with none, any) is already
			// connected it only stops polling and reports it; the infra-red device is one device,
			// whichever object stands for it. Another device is connected instead.
			if (isConnected() && (device == null || device == connection.getDevice()
					|| device.isInfraRedDevice() && connection.getDevice().isInfraRedDevice())) {
				// Stops further retries before reporting the device that is already connected.
				pollFuture.cancel(true);
				notifyDeviceChanged(connection.getDevice());
			} else {
				// A device built here stays in the field, so later retries reuse it instead of
				// resolving the address again.
				if (device == null) {
					device = Device.getDeviceForType(deviceType);
					device.setKeyMappingType(keyMappingType);
					try {
						device.setHostName(hostName);
						// getByName() can block on a DNS lookup; this runs on the poll thread. On
						// UnknownHostException the address is not set, and the attempt still goes
						// ahead.
						device.setIpAddress(InetAddress.getByName(address));
					} catch (UnknownHostException e1) {
					}
				}
				// The connection is created before supportsDevice() is checked. An unsupported
				// device cancels polling without notifying listeners.
				connection.createConnection(device);
				if (!connection.supportsDevice(device)) {
					pollFuture.cancel(true);
				} else {
					// The wake lock is held across the blocking connect() call.
					acquireWakeLock();
					try {
						connection.connect(device);
						// persistDevice() now sees a live connection and saves this device for
						// autoConnect().
						persistDevice();
						saveStartBehavior();
						notifyDeviceChanged(device);
						releaseWakeLock();
						// Runs last because it cancels the schedule and calls shutdownNow(), which
						// interrupts this running thread.
						stopPolling();
					} catch (final Exception e) {
						notifyDeviceChanged(null);
						releaseWakeLock();
					}
				}
			}
		}
	}

	/**
	 * Presses TV, waits preHdmiTimeout, then presses HDMI the requested number of times with
	 * hdmiTimeout after each press. An IOException ends the presses early.
	 */
	private class HdmiSwitchTask
		extends BackgroundTask<Integer, Void, Void> {

		/**
		 * An interruption only cuts the wait short; the task carries on.
		 */
		private void sleep(int val) {
			try {
				Thread.sleep(val);
			} catch (final InterruptedException e) {
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (acquireBusy()) {
				try {
					connection.sendKey(IrKey.KEY_TV);
					sleep(preHdmiTimeout);
					for (int i = 0; i < params[0].intValue(); i++) {
						connection.sendKey(IrKey.KEY_HDMI);
						sleep(hdmiTimeout);
					}
				} catch (final IOException e) {
				}
				releaseBusy();
			}
			return null;
		}
	}

	/**
	 * Sends one key per digit, optionally framed by ENTER keys, with commandTimeout after each key
	 * except the final ENTER.
	 */
	private class SendDigitsTask
		extends BackgroundTask<String, Void, Void> {

		private boolean sendEnterFirst;
		private boolean sendEnterLast;

		public SendDigitsTask(boolean sendEnterFirst, boolean sendEnterLast) {
			this.sendEnterFirst = sendEnterFirst;
			this.sendEnterLast = sendEnterLast;
		}

		private void sleep(int timeout) {
			try {
				Thread.sleep(timeout);
			} catch (final InterruptedException e) {
			}
		}

		@Override
		protected Void doInBackground(String... digits) {
			if (acquireBusy()) {
				try {
					if (sendEnterFirst) {
						connection.sendKey(IrKey.KEY_ENTER);
						sleep(commandTimeout);
					}
					for (final String digit : digits) {
						final IrKey key = DigitKeyMapper.toKey(Integer.valueOf(digit));
						connection.sendKey(key);
						sleep(commandTimeout);
					}
					if (sendEnterLast) {
						connection.sendKey(IrKey.KEY_ENTER);
					}
				} catch (final IOException e) {
				}
				releaseBusy();
			}
			return null;
		}
	}

	/**
	 * Sends the keys in order with commandTimeout after each one. Its result is the key array,
	 * which is passed on to handleSent().
	 */
	private class SendKeysTask
		extends BackgroundTask<IrKey, Void, IrKey[]> {

		private boolean holdWakeLock;

		private SendKeysTask() {
		}

		private SendKeysTask(boolean holdWakeLock) {
			this.holdWakeLock = holdWakeLock;
		}

		private void releaseWakeLock() {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		private void acquireWakeLock() {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}

		@Override
		protected void onPreExecute() {
			if (holdWakeLock) {
				acquireWakeLock();
			}
		}

		protected void sleep(int timeout) {
			try {
				Thread.sleep(timeout);
			} catch (final InterruptedException e) {
			}
		}

		@Override
		protected void onPostExecute(IrKey[] keys) {
			handleSent(keys);
		}

		/**
		 * Hook that runs before the busy flag is taken; SendInfoDelayedTask waits here.
		 */
		protected void prepareSend() {
		}

		@Override
		protected IrKey[] doInBackground(IrKey... keys) {
			prepareSend();
			// If another task holds the busy flag, nothing is sent. The keys are returned either
			// way, so handleSent() runs on them whether or not they were sent.
			if (acquireBusy()) {
				for (final IrKey key : keys) {
					// A failed key is skipped, and the loop goes on with the next one.
					try {
						connection.sendKey(key);
						sleep(commandTimeout);
					} catch (final IOException e) {
					}
				}
				releaseBusy();
			}
			return keys;
		}

		/**
		 * For a connected network device, a KEY_POWEROFF among the keys triggers powerOff() once.
		 * The wake lock taken in onPreExecute() is then released.
		 */
		protected void handleSent(IrKey... keycode) {
			final Device device = TvRemoteReceiver.this.getConnectedDevice();
			// a network device drops the connection after power off
			if (device != null && !device.isInfraRedDevice()) {
				for (final IrKey key : keycode) {
					if (IrKey.KEY_POWEROFF.equals(key)) {
						powerOff();
						break;
					}
				}
			}
			if (holdWakeLock) {
				releaseWakeLock();
			}
		}
	}

	/**
	 * Sends its keys after switchChannelTimeout, with no pause between keys. The wait happens
	 * before the busy flag is taken. If another task is still sending then (for example, a channel
	 * key followed by its commandTimeout pause), the info key is dropped.
	 */
	private class SendInfoDelayedTask extends SendKeysTask {

		private SendInfoDelayedTask() {
			super();
		}

		@Override
		protected void sleep(int timeout) {
		}

		@Override
		protected void prepareSend() {
			try {
				Thread.sleep(switchChannelTimeout);
			} catch (final InterruptedException e1) {
			}
		}
	}

	@Override
	public void sendEnter() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_ENTER
			});
		}
	}

	@Override
	public void sendRss() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_RSS
			});
		}
	}

	@Override
	public void sendTools() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_TOOLS
			});
		}
	}

	@Override
	public void sendReturn() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_RETURN
			});
		}
	}

	@Override
	public void sendExit() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_EXIT
			});
		}
	}

	@Override
	public void sendTurbo() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_TURBO
			});
		}
	}

	@Override
	public void sendWLink() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_W_LINK
			});
		}
	}

	@Override
	public void sendPanelChannelDown() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_PANNEL_CHDOWN
			});
		}
	}

	@Override
	public void sendTopMenu() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_TOPMENU
			});
		}
	}
	@Override
	public void sendSearch() {
		if (isConnected()) {
			new SendKeysTask().executeOnExecutor(BackgroundTask.executor,
				new IrKey[] {
				IrKey.KEY_SEARCH
			});
		}
	}

	/**
	 * Sends only the first string, and ignores an IOException.
	 */
	private class SendTextTask
		extends BackgroundTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... texts) {
			if (acquireBusy()) {
				try {
					connection.sendText(texts[0]);
				} catch (final IOException e) {
				}
				releaseBusy();
			}
			return null;
		}
	}

	/**
	 * Writes the keys that autoConnect() and hasSavedDevice() read. A network device stores its
	 * name, its address host name and its key-mapping ordinal; an infra-red device removes all
	 * three. The device-type ordinal is stored for both. Nothing is written when the connection
	 * has no device.
	 */
	private class SaveDeviceTask
		extends BackgroundTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			final Device device = connection.getDevice();
			if (device != null) {
				final SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
				if (!device.isInfraRedDevice()) {
					edit.putString("connected_tv_device_name",
							device.getHostName());
					// getHostName() can block on a reverse lookup; this runs inside a background
					// task.
					edit.putString("connected_tv_device_address",
							device.getIpAddress().getHostName());
					edit.putInt("connected_tv_device_key_mapping_type",
							device.getKeyMappingType().ordinal());
				} else {
					edit.remove("connected_tv_device_name");
					edit.remove("connected_tv_device_address");
					edit.remove("connected_tv_device_key_mapping_type");
				}
				edit.putInt("connected_tv_device_type", device.getTVDeviceType()
						.ordinal());
				edit.commit();
			}
			return null;
		}
	}

	/**
	 * Tunes a channel from one-character strings. Digits map through DigitKeyMapper and "-" maps
	 * to KEY_PLUS100, with commandTimeout after each key. ENTER may follow, and the info key may
	 * follow after switchChannelTimeout.
	 */
	private class SendChannelTask
		extends BackgroundTask<String, Void, Void> {

		private boolean showInfo;
		private boolean holdWakeLock;
		private boolean confirmAtEnd;

		public SendChannelTask(boolean showInfo, boolean holdWakeLock,
				boolean confirmAtEnd) {

			this.showInfo = showInfo;
			this.holdWakeLock = holdWakeLock;
			this.confirmAtEnd = confirmAtEnd;
		}

		private void sleep(int timeout) {
			try {
				Thread.sleep(timeout);
			} catch (final InterruptedException e) {
			}
		}

		private void releaseWakeLock() {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		private void acquireWakeLock() {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}

		/**
		 * Sends ENTER only if the connection is still live; errors are ignored.
		 */
		private void confirmChannel() {
			try {
				if (connection.isConnected()) {
					final Device device = connection.getDevice();
					if (device.isInfraRedDevice()) {
						// The target holds for this send only: the connection service clears it
						// after sending.
						IrKey.KEY_ENTER.setTargetDevice(DeviceType.CABLE_BOX);
					}
					connection.sendKey(IrKey.KEY_ENTER);
				}
			} catch (final IOException io) {
			}
		}

		private void sendInfoKey() {
			try {
				connection.sendKey(IrKey.KEY_INFO);
			} catch (final IOException io) {
			}
		}

		@Override
		protected Void doInBackground(String... digits) {
			// ok stays true only if every key went out and the number is short enough to confirm.
			boolean ok = true;
			if (acquireBusy()) {
				boolean plus100Entered = false;
				for (final String digit : digits) {
					IrKey key;
					if ("-".equals(digit)) {
						plus100Entered = true;
						key = IrKey.KEY_PLUS100;
					} else {
						try {
							key = DigitKeyMapper.toKey(Integer
									.valueOf(digit));
						} catch (final NumberFormatException e) {
							releaseBusy();
							return null;
						}
					}
					if (key != null) {
						try {
							connection.sendKey(key);
							sleep(commandTimeout);
						} catch (final IOException e) {
							ok = false;
							showInfo = false;
							break;
						}
					}
				}
				if (confirmAtEnd) {
					// long numbers are not confirmed with enter
					if (digits != null) {
						// Worked numbers: "123" is 3 keys and is confirmed, but "1234" is 4 keys
						// and is not. With "-", "-12" (3 keys) is confirmed and "-123456" (7 keys)
						// is not.
						if (plus100Entered && digits.length >= 7) {
							ok = false;
						} else if (!plus100Entered && digits.length >= 4) {
							ok = false;
						}
					}
					if (ok) {
						confirmChannel();
					}
				}
				// The info key waits switchChannelTimeout after the last digit or the ENTER key.
				if (showInfo) {
					sleep(switchChannelTimeout);
					sendInfoKey();
				}
				releaseBusy();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (holdWakeLock) {
				acquireWakeLock();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (holdWakeLock) {
				releaseWakeLock();
			}
		}
	}
}
