/*
 * Shows the installed apps in a grid and, when a button id came in the arguments, stores the
 * tapped app against that button before leaving. onCreateView takes the repository from the
 * application object, builds the adapter and banner and reads the button id. onItemClick resolves
 * the tap through a fresh getInstalledApps call, and closeFragment then tears the screen down.
 */
package com.draviria.apple1.ui.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.apps.AppRepository;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.AppListAdapter;

public class AppListFragment extends AdBannerFragment implements AdapterView.OnItemClickListener {
	private String buttonId;
	private AppRepository appManager;

	public AppListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_launch_fragment, container, false);
		// onItemClick uses this field later, so it must be set before the grid can deliver any
		// click.
		appManager = ((RemoteApplication) getActivity().getApplicationContext()).getAppRepository();
		GridView appGrid = (GridView) rootView.findViewById(R.id.application_grid);
		appGrid.setAdapter(new AppListAdapter(getActivity(), 0, appManager.getInstalledApps()));
		appGrid.setOnItemClickListener(this);

		TextView titleView = (TextView) rootView.findViewById(R.id.dialog_title);

		if (titleView != null) {
			titleView.setText(R.string.app_list_header);
		}

		setupBanner(rootView, AdPlacement.SHORTCUT_LAUNCHER_BANNER);

		Bundle args = getArguments();

		if (args != null) {
			// Without this argument buttonId stays null, and a click only closes the screen.
			buttonId = args.getString("extra_button_id");
		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// TextUtils.isEmpty treats a null id and an empty id alike, so in both cases nothing is
		// saved and the screen just closes.
		if (!TextUtils.isEmpty(buttonId)) {
			// The position indexes a new getInstalledApps result, so it matches the tapped cell
			// only while that list keeps the order the adapter was built with.
			ApplicationInfo appInfo = appManager.getInstalledApps().get(position);
			appManager.saveSelectedApp(appInfo, buttonId);
		}

		closeFragment();
	}

	private void closeFragment() {
		FragmentActivity activity = getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(this).commit();
		// POP_BACK_STACK_INCLUSIVE also pops the entry named AppListFragment along with everything
		// above it. If no entry has that name, nothing is popped.
		fragmentManager.popBackStack("AppListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Finishing the activity ends the screen whatever the back stack still held.
		getActivity().finish();
	}
}
