/*
 * Drives the smart bar through a bound SmartBarService. The constructor starts an auto-creating
 * bind, and the connection callbacks set or clear the service reference. Until the service
 * connects, and after it disconnects, every command is dropped and isBarVisible reports false.
 */
package com.draviria.apple1.ui.smartbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceController implements SmartActionBarController {

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the bound service to return a SmartBarService.LocalBinder from
			// onBind.
			service = ((SmartBarService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	private SmartBarService service;
	private final Context context;

	public ServiceController(final Context context, final Class<?> serviceClass) {
		this.context = context;
		bindToService(serviceClass);
	}

	@Override
	public void showBar() {
		if (service != null) {
			service.show();
		}
	}

	void bindToService(final Class<?> serviceClass) {
		context.bindService(new Intent(context, serviceClass), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void setExpanded(boolean show) {
		if (service != null) {
			service.setBarVisible(show);
		}
	}

	@Override
	public void hideBar() {
		if (service != null) {
			service.hide();
		}
	}

	@Override
	public boolean isBarVisible() {
		boolean visible = false;
		if (service != null) {
			visible = service.isActive();
		}
		return visible;
	}

}
