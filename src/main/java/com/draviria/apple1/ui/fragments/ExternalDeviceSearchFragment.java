/*
 * Search step of the external infrared device setup. As soon as its view is created, it starts a
 * scan with the manager, shows a progress bar and lists each device the manager reports.
 * onDeviceAdded adds or replaces entries. onChanged marks the end of a scan: it hides the
 * progress, re-enables the scan button and shows a no-device message when the list is empty.
 * Tapping a device adds it to the manager and starts it, or stops it while it is connecting.
 * Confirm hands over to the config fragment with the same manager type.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.ExternalIrDeviceListAdapter;

import java.util.Collections;

public class ExternalDeviceSearchFragment extends ExternalDeviceBaseFragment implements OnClickListener {

	private ProgressBar progressBar;
	private TextView emptyView;

	/**
	 * msgId is a string resource id. It is used for the manager's not-available message, and
	 * skipped once the fragment is detached.
	 */
	private void showMessage(final int msgId) {
		if (isAdded()&&activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					emptyView.setText(msgId);
					emptyView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void startScan() {
		// Resets the screen before scanning, so only devices from this scan appear. The scan
		// button stays disabled until onChanged re-enables it.
		emptyView.setVisibility(View.INVISIBLE);
		devices.clear();
		adapter.notifyDataSetChanged();
		deviceManager.startScan(getActivity());
		showProgress();
		scanButton.setEnabled(false);
	}

	private void showProgress() {
		if (isAdded()&&activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	private void showEmptyView() {
		if (isAdded()&&activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The list owns emptyView as its empty view, so it may hide it again when the
					// adapter has items.
					emptyView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	private void openConfigFragment() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		Fragment fragment = new ExternalDeviceConfigFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", deviceManagerId);
		fragment.setArguments(args);
		trans.replace(R.id.fragment_container, fragment);
		trans.commit();
	}

	private void onScanClicked() {
		// A disabled manager shows its not-available message instead of starting a scan.
		if (deviceManager.isEnabled()) {
			startScan();
		} else {
			showMessage(deviceManager.getNotAvailableMessage());
		}
	}

	@Override
	public void onChanged() {
		// Called when the scan ends. The no-device text is set only when nothing was found.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showEmptyView();
				scanButton.setEnabled(true);
				if (devices.isEmpty()) {
					emptyView.setText(R.string.external_ir_device_no_device_found);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.external_ir_device_scan_button:
			onScanClicked();
			break;
		case R.id.external_ir_device_confirm_button:
			// Falls through to the default branch, which only breaks.
			openConfigFragment();
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.external_ir_device_setup_fragment, container, false);

		TextView title = (TextView) layout.findViewById(R.id.dialog_title);
		title.setText(R.string.external_ir_device_scan_title);

		scanButton = (Button) layout.findViewById(R.id.external_ir_device_scan_button);
		scanButton.setOnClickListener(this);

		confirmButton = (Button) layout.findViewById(R.id.external_ir_device_confirm_button);
		confirmButton.setOnClickListener(this);

		progressBar = (ProgressBar) layout.findViewById(R.id.loading_progress);

		emptyView = (TextView) layout.findViewById(R.id.external_ir_emptyView);

		ListView list = (ListView) layout.findViewById(R.id.external_ir_device_list);
		// Item clicks go to the onItemClick override below, which replaces the base toggle.
		list.setOnItemClickListener(this);
		list.setEmptyView(emptyView);

		initDeviceManager();
		adapter = new ExternalIrDeviceListAdapter(activity, devices, deviceManager);
		list.setAdapter(adapter);

		setupBanner(layout, AdPlacement.EXTERNAL_DEVICE_SEARCH_BANNER);

		// Scanning starts at once, so adapter, emptyView, progressBar, scanButton and the manager
		// must all be set before this call.
		onScanClicked();
		return layout;
	}

	@Override
	public void onDeviceAdded(final IrDevice deviceToAdd) {
		boolean found = false;
		// a device already in the list is replaced by the newly reported instance
		if (devices.contains(deviceToAdd)) {
			for (IrDevice device : devices) {
				if (device.equals(deviceToAdd)) {
					// replaceAll swaps every element equal to the stored one for the new instance,
					// and the loop then stops.
					Collections.replaceAll(devices, device, deviceToAdd);
					found = true;
					break;
				}
			}
		}

		if (!found) {
			devices.add(deviceToAdd);
		}

		// Hides the progress bar on the first result, even though the scan may still be running.
		showEmptyView();
		refreshAdapter();
	}

	@Override
	public void onDeviceRemoved(IrDevice device) {
		if (isAdded()) {
			refreshAdapter();
		}
	}

	@Override
	public void onDeviceStateChanged(IrDevice device) {
		if (isAdded()) {
			refreshAdapter();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final IrDevice device = (IrDevice) adapter.getItem(position);
		if (device != null) {
			if (device.isConnecting()) {
				deviceManager.stopDevice(device);
			} else {
				// Unlike the base class, a device that is not connecting is first added to the
				// manager and then started.
				deviceManager.addDevice(device);
				deviceManager.startDevice(device);
			}
			adapter.notifyDataSetChanged();
		}
	}

}
