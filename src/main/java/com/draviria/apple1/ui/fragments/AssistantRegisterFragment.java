/*
 * Runs the screen that pairs this device with the assistant. onStart adds the fragment as a
 * RegistrationListener under the app id, and the manager's callbacks are what enable the buttons
 * and set the registered flag. That flag decides whether the function button unregisters or starts
 * pairing, and whether leaving through confirm first clears an unfinished registration. onStop
 * removes the listener again under the same id.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.assistant.AssistantManager;
import com.draviria.apple1.assistant.RegistrationListener;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;

public class AssistantRegisterFragment extends AdBannerFragment implements View.OnClickListener,
                                                                    RegistrationListener {

	private AssistantManager registrationManager;
	private Button functionButton;
	private Button confirmButton;
	private TextSwitcher statusSwitcher;
	private boolean registered = false;

	public AssistantRegisterFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cloning the inflater with the dialog theme styles only this layout and leaves the
		// activity's theme as it is.
		final LayoutInflater themedInflater =
				inflater.cloneInContext(new android.support.v7.view.ContextThemeWrapper(getActivity(),
						R.style.theme_dialog_remote));

		View rootView = themedInflater.inflate(R.layout.assistant_register_fragment, container, false);

		functionButton = (Button) rootView.findViewById(R.id.function_button);
		functionButton.setOnClickListener(this);

		confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);

		statusSwitcher = (TextSwitcher) rootView.findViewById(R.id.status_text);

		setupBanner(rootView, AdPlacement.ASSISTANT_BANNER);

		RemoteApplication app = ((RemoteApplication) getActivity().getApplication());
		registrationManager = app.getAssistant();
		// Both buttons stay disabled until a listener callback reports a state, so no request can
		// be sent before the manager has answered.
		setButtonsEnabled(false);

		TextView titleView = (TextView) rootView.findViewById(R.id.dialog_title);
		titleView.setText(R.string.assistant_register_custom_skill_title);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentScreenActivity parentActivity =
				(FragmentScreenActivity) getActivity();
		// Back press is blocked when a network is available at start and left free when offline.
		// The value is read once here and not refreshed afterwards.
		parentActivity.setBackPressBlocked(AppUtils.isNetworkAvailable(parentActivity));
		registrationManager.addRegistrationListener(this,
				AppUtils.getOrCreateAppId(getActivity()));
	}

	private void setButtonsEnabled(boolean enabled) {
		functionButton.setEnabled(enabled);
		confirmButton.setEnabled(enabled);
	}

	@Override
	public void onStop() {
		super.onStop();
		registrationManager.removeRegistrationListener(this,
				AppUtils.getOrCreateAppId(getActivity()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.function_button:

				if (registered) {
					registrationManager.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
				} else {
					registrationManager.startDevicePairing(AppUtils.getOrCreateAppId(getActivity()));
				}

				// Disabling both buttons until the next callback stops a second tap from sending
				// another request while the first is pending.
				setButtonsEnabled(false);
				break;
			case R.id.confirm_button:
				registrationManager.removeRegistrationListener(this,
						AppUtils.getOrCreateAppId(getActivity()));

				// Leaving while not registered, for example after onRegistrationStarted turned
				// this button into cancel, unregisters so no half-finished pairing stays behind.
				if (!registered) {
					registrationManager.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
				}

				getActivity().finish();
				break;
		}
	}

	@Override
	public void onDeviceRegistered() {
		showRegistered();
	}

	private void showNotRegistered() {
		setButtonsEnabled(true);
		functionButton.setText(R.string.assistant_register_button);
		confirmButton.setText(R.string.assistant_confirm_button);
		registered = false;
		statusSwitcher.setText(Html
				.fromHtml(getString(R.string.assistant_status_text_device_not_registered)));

	}

	/**
	 * Setting registered to true flips the function button to its unregister action on the next
	 * tap.
	 */
	private void showRegistered() {
		setButtonsEnabled(true);
		functionButton.setText(R.string.assistant_unregister_button);
		confirmButton.setText(R.string.assistant_confirm_button);
		registered = true;
		statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
	}

	@Override
	public void onRegistrationStarted(String code) {
		statusSwitcher.setText(Html.fromHtml(getString(
				R.string.assistant_status_text_register_device_hint, code)));
		confirmButton.setEnabled(true);
		confirmButton.setText(R.string.assistant_cancel_button);
		functionButton.setEnabled(false);
	}

	@Override
	public void onRegistrationCleared() {
		showNotRegistered();
	}
}
