/*
 * Shared base for the external infrared device screens. It reads the manager type from the
 * fragment arguments, creates the matching IrDeviceManager and listens to it. Subclasses fill
 * devices and adapter. Removal and state-change callbacks refresh the adapter only while the
 * fragment is added, and tapping an item starts or stops that device. onAttach must run before
 * initDeviceManager, because it supplies the activity used to create the manager and allocates the
 * device list. onDetach unregisters from the manager and stops its scan.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.draviria.apple1.infrared.device.DeviceManagerListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.device.IrDeviceManager;

import java.util.ArrayList;

public abstract class ExternalDeviceBaseFragment extends AdBannerFragment
implements OnItemClickListener, DeviceManagerListener {

	protected Activity activity;
	protected String deviceManagerId;
	protected IrDeviceManager deviceManager;
	protected Button scanButton;
	protected Button confirmButton;
	/**
	 * A new empty list is created on each attach; subclasses fill it and pass it to their adapter.
	 */
	protected ArrayList<IrDevice> devices;
	protected ArrayAdapter adapter;

	/**
	 * Returns null when there are no arguments or the key is absent.
	 */
	private String readArgument(String argument) {
		String value = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			value = bundle.getString(argument);
		}
		return value;
	}

	protected void initDeviceManager() {
		deviceManagerId = readArgument("EXTRA_EXTERNAL_DEVICE_MANAGER");
		// The result is null-checked, so a null manager simply leaves the fragment without a
		// registered listener.
		deviceManager = IrDeviceManager.createForType(activity, deviceManagerId);
		if (deviceManager != null) {
			deviceManager.addListener(this);
		}
	}

	@Override
	public void onDeviceRemoved(final IrDevice device) {
		if (isAdded()) {
			refreshAdapter();
		}
	}

	protected void refreshAdapter() {
		// Manager callbacks may come from another thread, and adapter changes must run on the UI
		// thread. The activity is read once, as onDetach may clear it meanwhile.
		Activity attached = activity;
		if (attached == null) {
			return;
		}
		attached.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onDeviceStateChanged(IrDevice device) {
		if (isAdded()) {
			refreshAdapter();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		devices = new ArrayList<IrDevice>();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared before unregistering, so refreshAdapter calls that arrive after detach find no
		// activity and return.
		activity = null;
		if (deviceManager != null) {
			deviceManager.removeListener(this);
			deviceManager.stopScan();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
		final IrDevice device = (IrDevice) adapter.getItem(index);
		if (device != null) {
			// A device that is connecting is stopped and any other device is started. The adapter
			// is notified at once so the item shows its new state.
			if (device.isConnecting()) {
				deviceManager.stopDevice(device);
			} else {
				deviceManager.startDevice(device);
			}
			adapter.notifyDataSetChanged();
		}
	}


}
