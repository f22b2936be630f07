/*
 * Configuration step of the external infrared device setup. It lists the devices the manager
 * already holds in a grid, starts or stops a device on tap, and removes it on long press. Scan
 * replaces this fragment with the search fragment, passing the same manager type. Confirm calls
 * connect on the manager: if connect returns true, the infrared setup fragment follows; otherwise
 * the devices are cleared and the activity finishes after an interstitial. onStart asks the host
 * activity to block back presses. Analytics events record the start, completion or abort of the
 * setup under the manager type's display name.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.infrared.device.DeviceManagerListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.ExternalIrDeviceGridAdapter;
import com.draviria.apple1.ui.FragmentScreenActivity;

public class ExternalDeviceConfigFragment extends ExternalDeviceBaseFragment
implements OnClickListener, OnItemClickListener, OnItemLongClickListener, DeviceManagerListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.external_ir_device_scan_button:
			openSearchFragment();
			break;
		case R.id.external_ir_device_confirm_button:
			// Falls through to the default branch, which only breaks, so nothing more runs.
			onConfirmClicked();
		default:
			break;
		}
	}

	private void onConfirmClicked() {
		// Stops listening before connect, so manager callbacks during or after the connection no
		// longer reach this screen.
		deviceManager.removeListener(this);
		// The boolean from connect decides the outcome: true counts as setup done, false as setup
		// aborted.
		boolean hasDevices = deviceManager.connect();
		String type = getString(deviceManager.getType().getNameRes());
		if (hasDevices) {
			AnalyticsTracker.logExternalIrSetupDone(type);
			showConnectionComplete();
		} else {
			AnalyticsTracker.logExternalIrSetupAborted(type);
			// On abort, the manager's devices are cleared before the interstitial is shown and the
			// activity closes.
			deviceManager.clearDevices();
			finishSetup();
		}
	}

	private void finishSetup() {
		AdManager.showInterstitial(activity, AdPlacement.CONNECTION_INTERSTITIAL);
		getActivity().finish();
	}

	private void showConnectionComplete() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		// Replaces this fragment in the shared container without adding to the back stack.
		trans.replace(R.id.fragment_container, new InfraredSetupFragment());
		trans.commit();
	}

	private void openSearchFragment() {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = new ExternalDeviceSearchFragment();
		Bundle args = new Bundle();
		// The search fragment needs the same manager type to create its own manager.
		args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", deviceManagerId);
		fragment.setArguments(args);
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.replace(R.id.fragment_container, fragment);
		trans.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.external_ir_device_configuration_fragment, container, false);

		TextView title = (TextView) layout.findViewById(R.id.dialog_title);
		title.setText(R.string.external_ir_device_config_title);

		scanButton = (Button) layout.findViewById(R.id.external_ir_device_scan_button);
		scanButton.setOnClickListener(this);

		confirmButton = (Button) layout.findViewById(R.id.external_ir_device_confirm_button);
		confirmButton.setOnClickListener(this);

		GridView grid = (GridView) layout.findViewById(R.id.external_ir_device_grid);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);

		initDeviceManager();
		if (deviceManager != null) {
			deviceManager.addListener(this);
			// The grid starts with the manager's current devices. Devices the manager adds later
			// are not added here, because onDeviceAdded does nothing.
			devices.addAll(deviceManager.getDevices());
			AnalyticsTracker.logExternalIrSetupStarted(getString(deviceManager.getType().getNameRes()));
		}
		// deviceManager may be null at this point; the adapter receives it as is.
		adapter = new ExternalIrDeviceGridAdapter(activity, devices, deviceManager);
		grid.setAdapter(adapter);

		setupBanner(layout, AdPlacement.EXTERNAL_DEVICE_SETUP_BANNER);

		return layout;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Indexes the local list directly. The device is removed from both the manager and this
		// list, and returning true consumes the long press.
		final IrDevice device = devices.get(position);
		if (device != null) {
			deviceManager.removeDevice(device);
			devices.remove(device);
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onChanged() {
		// ignore
	}

	@Override
	public void onDeviceAdded(IrDevice device) {
		// ignore
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentScreenActivity screen = (FragmentScreenActivity) getActivity();
		// The cast requires the host activity to be a FragmentScreenActivity.
		screen.setBackPressBlocked(true);
	}

}
