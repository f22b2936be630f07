/*
 * Runs the email-based user pairing screen for the assistant, following the device screen but
 * listening through UserStateListener and showing no banner. After onStart adds the listener under
 * the app id, user callbacks move the view between three states. When not registered, the email
 * field is editable. When pairing has started, the field is locked and confirm cancels. When
 * registered, the field is hidden and the function button unregisters. Typing drives the function
 * button through afterTextChanged, and submitEmail hands the address to startUserPairing.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.assistant.AssistantManager;
import com.draviria.apple1.assistant.UserStateListener;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;

public class AssistantRegisterUserFragment extends Fragment implements View.OnClickListener, TextWatcher,
                                                                UserStateListener {

	private AssistantManager registrationManager;
	private Button functionButton;
	private Button confirmButton;
	private TextSwitcher statusSwitcher;
	private EditText emailField;
	private boolean registered = false;

	public AssistantRegisterUserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LayoutInflater themedInflater =
				inflater.cloneInContext(new android.support.v7.view.ContextThemeWrapper(getActivity(),
						R.style.theme_dialog_remote));

		View rootView = themedInflater.inflate(R.layout.assistant_register_user_fragment, container, false);

		functionButton = (Button) rootView.findViewById(R.id.function_button);
		functionButton.setOnClickListener(this);

		confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);

		emailField = (EditText) rootView.findViewById(R.id.register_user_email);
		emailField.addTextChangedListener(this);
		// The next action only hides the keyboard and consumes the event; sending the email still
		// needs the function button.
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					AppUtils.hideKeyboard(getActivity(), emailField);

					return true;
				}

				// Returning false for other actions leaves them to the field's default handling.
				return false;
			}

		});

		statusSwitcher = (TextSwitcher) rootView.findViewById(R.id.status_text);
		RemoteApplication app = ((RemoteApplication) getActivity().getApplication());
		registrationManager = app.getAssistant();
		// Controls start disabled until a user-state callback or typed text enables them.
		setButtonsEnabled(false);

		TextView titleView = (TextView) rootView.findViewById(R.id.dialog_title);
		titleView.setText(R.string.assistant_register_smart_home_skill_title);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentScreenActivity parentActivity =
				(FragmentScreenActivity) getActivity();
		// Back press is blocked only if a network is available when the screen starts, and this is
		// not re-checked later.
		parentActivity.setBackPressBlocked(AppUtils.isNetworkAvailable(parentActivity));
		registrationManager.addUserStateListener(this,
				AppUtils.getOrCreateAppId(getActivity()));
	}

	private void setButtonsEnabled(boolean enabled) {
		functionButton.setEnabled(enabled);
		confirmButton.setEnabled(enabled);
	}

	@Override
	public void onStop() {
		super.onStop();
		registrationManager.removeUserStateListener(this,
				AppUtils.getOrCreateAppId(getActivity()));
	}

	private void submitEmail() {
		AppUtils.hideKeyboard(getActivity(), emailField);
		String email = emailField.getText().toString();

		// Empty text sends nothing and leaves every control as it was; only the keyboard is
		// hidden.
		if (!TextUtils.isEmpty(email)) {
			// The field stays locked until showNotRegistered or showRegistered turns it back on.
			emailField.setEnabled(false);
			registrationManager.startUserPairing(email,
					AppUtils.getOrCreateAppId(getActivity()));
			setButtonsEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.function_button:

				if (registered) {
					registrationManager.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
					// Only the unregister path disables the buttons here, because submitEmail does
					// its own disabling and only when it actually sends something.
					setButtonsEnabled(false);
				} else {
					submitEmail();
				}

				break;
			case R.id.confirm_button:
				registrationManager.removeUserStateListener(this,
						AppUtils.getOrCreateAppId(getActivity()));

				// Leaving while not registered, including cancelling a pairing in progress,
				// unregisters first.
				if (!registered) {
					registrationManager.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
				}

				getActivity().finish();
				break;
		}
	}

	/**
	 * Only confirm is enabled here. The function button waits for afterTextChanged, so text left
	 * in the field from before keeps it disabled until the text is edited.
	 */
	private void showNotRegistered() {
		confirmButton.setEnabled(true);
		functionButton.setEnabled(false);
		functionButton.setText(R.string.assistant_register_button);
		confirmButton.setText(R.string.assistant_confirm_button);
		registered = false;
		statusSwitcher.setText(Html
				.fromHtml(getString(R.string.assistant_status_text_user_not_registered)));
		emailField.setVisibility(View.VISIBLE);
		emailField.setEnabled(true);
	}

	private void showRegistered() {
		setButtonsEnabled(true);
		functionButton.setText(R.string.assistant_unregister_button);
		confirmButton.setText(R.string.assistant_confirm_button);
		registered = true;
		statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
		// INVISIBLE rather than GONE keeps the field's space in the layout, so the other views do
		// not shift between states.
		emailField.setVisibility(View.INVISIBLE);
		emailField.setEnabled(true);
	}

	@Override
	public void onUserRegistered() {
		showRegistered();
	}

	@Override
	public void onUserUnregistered() {
		showNotRegistered();
	}

	@Override
	public void onUserRegistrationStarted() {
		statusSwitcher.setText(Html.fromHtml(getString(R.string.assistant_status_text_register_user_hint)));
		confirmButton.setEnabled(true);
		confirmButton.setText(R.string.assistant_cancel_button);
		functionButton.setEnabled(false);
		emailField.setEnabled(false);
		emailField.setVisibility(View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit re-derives the button state from the text: empty text disables register, and
		// any character enables it.
		functionButton.setEnabled(!TextUtils.isEmpty(s));
	}

}
