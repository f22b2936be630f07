/*
 * An abstract Android service that shows a floating action bar in a system overlay window,
 * together with a foreground notification whose buttons send TV remote commands. show() adds the
 * overlay, goes foreground with the notification, registers commandReceiver for the button actions
 * and opens the bar 1.5 seconds later; hide() removes the overlay, drops the notification and
 * unregisters the receiver. The active flag makes each of these run once per off/on change.
 * Notification buttons fire package-scoped broadcasts carrying a random per-instance token, and
 * the receiver maps each accepted action to a call on the application's RemoteService. onCreate
 * sets up the window parameters and subscribes to connection events, which refresh the
 * notification while the bar is active.
 */
package com.draviria.apple1.ui.smartbar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SmartBarService extends Service implements DeviceListener {

	/**
	 * startForeground and updateNotification both use this ID, so a refresh replaces the
	 * foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1001;

	/**
	 * Each action string is used twice: once in a button's PendingIntent and once in the
	 * IntentFilter built in show().
	 */
	private static final String VOL_UP = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_VOL_UP";
	private static final String VOL_DOWN = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_VOL_DOWN";
	private static final String VOL_MUTE = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_VOL_MUTE";
	private static final String CHANNEL_UP = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_CHANNEL_UP";
	private static final String CHANNEL_DOWN = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_CHANNEL_DOWN";
	private static final String CHANNEL_INFO = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_CHANNEL_INFO";
	private static final String CHILD_SAFETY = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_CHILD_SAFETY";
	private static final String OPEN_APP = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_OPEN_APP";
	private static final String DEACTIVATE = "com.draviria.apple1.ui.smartbar.COMMAND_BUTTON_DEACTIVATE_ACTION_BAR";
	private static final String EXTRA_COMMAND_TOKEN = "com.draviria.apple1.ui.smartbar.EXTRA_COMMAND_TOKEN";

	/**
	 * Each service instance draws its own token, so broadcasts from buttons built by an earlier
	 * instance fail the check in onReceive.
	 */
	private final String commandToken = UUID.randomUUID().toString();

	protected WindowManager windowManager;
	protected View overlayView;
	protected SmartActionBarLayout actionBar;
	protected WindowManager.LayoutParams layoutParams;
	
	protected RemoteService tvController;
	protected final IBinder binder = new LocalBinder();

	/**
	 * getAndSet on this flag lets show() and hide() act only on a real state change, so a second
	 * show() without a hide() does nothing.
	 */
	protected AtomicBoolean active = new AtomicBoolean(false);

	/**
	 * All buttons use request code 0, but Intent equality includes the action, so each action gets
	 * its own PendingIntent; FLAG_UPDATE_CURRENT overwrites the extras with the current token.
	 */
	private void bindClickAction(RemoteViews parent, int resource, String actionName) {
		Intent actionIntent = new Intent(actionName);
		actionIntent.setPackage(getPackageName());
		actionIntent.putExtra(EXTRA_COMMAND_TOKEN, commandToken);
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		parent.setOnClickPendingIntent(resource, pendingIntent);
	}

	/**
	 * Used as the notification's content intent and for the smart icon in the expanded layout.
	 */
	protected abstract PendingIntent createOpenAppIntent();

	private Notification buildNotification(boolean update) {
		Notification notification;
		// The expanded layout with control buttons needs API 16
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = buildExtendedNotification();
		} else {
			notification = buildSimpleNotification();
		}
		return notification;
	}

	private Notification buildExtendedNotification() {
		RemoteViews remoteView =
				new RemoteViews(getPackageName(), R.layout.extended_notification_layout);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(connectionStateText())
						.setSmallIcon(R.drawable.app_notification_icon)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(createOpenAppIntent());
		Notification notification = mBuilder.build();
		// The state text goes both into the collapsed text and into the custom layout's own
		// TextView.
		remoteView.setTextViewText(R.id.notification_connection_state, connectionStateText());
		bindClickAction(remoteView, R.id.notification_vol_up, VOL_UP);
		bindClickAction(remoteView, R.id.notification_vol_down, VOL_DOWN);
		bindClickAction(remoteView, R.id.notification_vol_mute, VOL_MUTE);
		bindClickAction(remoteView, R.id.notification_channel_up, CHANNEL_UP);
		bindClickAction(remoteView, R.id.notification_channel_down, CHANNEL_DOWN);
		bindClickAction(remoteView, R.id.notification_channel_info, CHANNEL_INFO);
		bindClickAction(remoteView, R.id.notification_child_safety, CHILD_SAFETY);
		// The smart icon launches the subclass intent directly, not through a broadcast, so it
		// skips the token check.
		remoteView.setOnClickPendingIntent(R.id.notification_smart_icon, createOpenAppIntent());
		bindClickAction(remoteView, R.id.notification_close_icon, DEACTIVATE);
		// The custom layout is attached after build(), replacing the expanded view that the
		// builder produced.
		notification.bigContentView = remoteView;
		return notification;
	}

	private Notification buildSimpleNotification() {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(connectionStateText())
						.setSmallIcon(R.drawable.app_notification_icon)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(createOpenAppIntent());
		return mBuilder.build();
	}

	/**
	 * Reads tvController, so this works only after onCreate has fetched it.
	 */
	private String connectionStateText() {
		return tvController.isConnected() ? getString(R.string.tv_connection_fragment_state_connected)
				: getString(R.string.tv_connection_fragment_state_not_connected);
	}

	/**
	 * Re-posting under the same ID rebuilds the whole notification, which is how the connection
	 * text is refreshed.
	 */
	private void updateNotification() {
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, buildNotification(true));
	}

	@Override
	public void onConnected(Device device) {
		// Only while active; otherwise a notification would be posted again after hide() removed
		// it.
		if (active.get()) {
			updateNotification();
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onSearchFinished() {
		if (active.get()) {
			updateNotification();
		}
	}

	@Override
	public void onDevicesFound(List<Device> devices) {
	}


	/**
	 * Changes only the bar view: the overlay window stays attached either way, and hiding also
	 * disables the bar and closes it with a null argument.
	 */
	public void setBarVisible(boolean visible) {
		actionBar.setEnabled(visible);
		actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			actionBar.close(null);
		} else {
			onShow();
		}
	}

	protected abstract void onShow();

	protected void show() {
		// getAndSet returns the previous value, so setup runs only on the false-to-true change;
		// overlayView, layoutParams and actionBar must be set before this.
		if (!active.getAndSet(true)) {
			windowManager.addView(overlayView, layoutParams);
			startForeground(NOTIFICATION_ID, buildNotification(false));

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(VOL_UP);
			intentFilter.addAction(VOL_DOWN);
			intentFilter.addAction(VOL_MUTE);
			intentFilter.addAction(CHANNEL_UP);
			intentFilter.addAction(CHANNEL_DOWN);
			intentFilter.addAction(CHANNEL_INFO);
			intentFilter.addAction(CHILD_SAFETY);
			intentFilter.addAction(OPEN_APP);
			intentFilter.addAction(DEACTIVATE);
			// The receiver is registered only while active; hide() unregisters it under the same
			// flag, so it is never unregistered twice, which would throw.
			registerReceiver(commandReceiver, intentFilter);
			// The Handler binds to the calling thread's Looper; the bar opens 1500 ms after the
			// window is added.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					actionBar.open();
				}
			}, 1500);
		}
	}

	protected void hide() {
		if (active.getAndSet(false)) {
			windowManager.removeView(overlayView);
			// true removes the notification along with leaving the foreground state.
			stopForeground(true);
			unregisterReceiver(commandReceiver);
		}
	}

	public boolean isActive() {
		return active.get();
	}

	public BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getStringExtra returns null when the extra is absent, and equals(null) is false, so
			// broadcasts without the matching token are dropped.
			if (!commandToken.equals(intent.getStringExtra(EXTRA_COMMAND_TOKEN))) {
				return;
			}
			String action = intent.getAction();
			// The service is fetched from the application on each broadcast, from the same source
			// onCreate used for tvController.
			RemoteService service = ((BaseApplication) getApplicationContext()).getRemoteService();
			if (VOL_UP.equals(action)) {
				service.volumeUp();
			} else if (VOL_DOWN.equals(action)) {
				service.volumeDown();
			} else if (VOL_MUTE.equals(action)) {
				service.mute();
			} else if (CHANNEL_UP.equals(action)) {
				service.channelUp(context);
			} else if (CHANNEL_DOWN.equals(action)) {
				service.channelDown(context);
			} else if (CHANNEL_INFO.equals(action)) {
				service.sendInfo();
			} else if (CHILD_SAFETY.equals(action)) {
				// Sends the stored child-safety PIN as channel digits, with the pre- and
				// post-enter flags read from the same settings.
				service.sendChannelDigits(ChildSafety.getChildSafetyPin(context),
						ChildSafety.isChildSafetyPreEnter(context), ChildSafety.isChildSafetyPostEnter(context));
			} else if (DEACTIVATE.equals(action)) {
				// hide() unregisters this receiver from inside its own onReceive and removes the
				// notification that sent the broadcast.
				hide();
			}
		}

	};

	/**
	 * Lets components in this process reach the service instance directly; getService is
	 * package-private.
	 */
	public class LocalBinder extends Binder {
		SmartBarService getService() {
			return SmartBarService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// TYPE_SYSTEM_ALERT needs the overlay permission; NOT_TOUCH_MODAL passes touches outside
		// the bar to windows behind it, NOT_FOCUSABLE leaves key focus with other apps, and
		// WATCH_OUTSIDE_TOUCH still reports outside touches to the bar.
		layoutParams =
				new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.LEFT;

		tvController = ((BaseApplication) getApplicationContext()).getRemoteService();
		// From here on, onConnected and onSearchFinished are delivered to this service.
		tvController.addListener(this);
	}

	@Override
	public void onDestroy() {
		// Cleans up if the bar is still active; does nothing otherwise.
		hide();
		super.onDestroy();
	}

}
