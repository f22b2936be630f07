/*
 * Form that adds a channel to the ChannelProvider content provider or, when arguments are given,
 * edits or deletes an existing one. onCreateView fills the fields from the arguments, then applies
 * any icon handed over beforehand through setIconUrl or setIconBitmap. Tapping the icon opens an
 * image search with this fragment as target, and a long press clears the icon. Save and delete
 * queue a BackgroundTask on BackgroundTask.executor, and returnToChannelList then removes the
 * fragment and finishes the activity at once. Each task writes through the content resolver,
 * reorders rows with AppUtils.moveChannel and, for an existing id, removes that id from the
 * application cache.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.ImageLoader;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;

public class NewChannelFragment extends AdBannerFragment implements View.OnClickListener,
                                                             View.OnLongClickListener {
	private TextView tvPosition;
	private TextView programPosition;
	private AutoCompleteTextView nameField;
	private Button deleteButton;
	private ImageButton iconButton;
	/**
	 * Stays -1 without arguments, which makes SaveChannelTask insert. With arguments it takes
	 * channel_id (0 if that key is missing), and save then updates the row with that _id.
	 */
	private int channelId = -1;
	// Whether the channel has a custom icon
	private boolean hasIcon = false;
	// Icon set before the view is created, applied in onCreateView
	private String iconUrl;
	private Bitmap iconBitmap;
	/**
	 * Set by the constructor or by onAttach; onAttach replaces it with the application context.
	 * Both tasks and the two cursor queries depend on it.
	 */
	private Context context;

	public NewChannelFragment() {
	}

	public NewChannelFragment(Context context) {
		this.context = context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LayoutInflater themedInflater =
				inflater.cloneInContext(new android.support.v7.view.ContextThemeWrapper(
						getActivity(), R.style.theme_dialog_remote));
		// The dialog theme applies only to views from this cloned inflater.
		View rootView = themedInflater.inflate(R.layout.new_channel_fragment, container, false);
		TextView titleView = (TextView) rootView.findViewById(R.id.dialog_title);
		titleView.setText(R.string.main_control_panel_new_chanel);
		deleteButton = (Button) rootView.findViewById(R.id.new_channel_fragment_delete_button);
		deleteButton.setOnClickListener(this);
		Button okButton = (Button) rootView.findViewById(R.id.new_channel_fragment_ok_button);
		okButton.setOnClickListener(this);
		tvPosition = (TextView) rootView.findViewById(R.id.new_chanel_tv_position);
		programPosition = (TextView) rootView.findViewById(R.id.new_chanel_program_position);
		nameField = (AutoCompleteTextView) rootView.findViewById(R.id.new_chanel_name_textfield);
		iconButton = (ImageButton) rootView.findViewById(R.id.tv_channels_icon);
		iconButton.setOnClickListener(this);
		iconButton.setOnLongClickListener(this);
		Bundle argBundle = getArguments();

		if (argBundle != null) {
			channelId = argBundle.getInt("channel_id");
			String name = argBundle.getString("channel_name");
			nameField.setText(name);
			byte[] iconData = argBundle.getByteArray("channel_icon");

			if (iconData != null) {
				// The decoded bitmap sits on the button, and hasIcon tells SaveChannelTask to
				// write it back as PNG.
				iconButton.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
				hasIcon = true;
			}

			tvPosition.setText("" + argBundle.getString("channel_tv_pos"));
			// channel_remote_pos is 0-based but shown 1-based, so a stored 2 appears as 3.
			// getTargetPosition subtracts the 1 again.
			programPosition.setText("" + (argBundle.getInt("channel_remote_pos") + 1));
			// Delete is enabled here only when arguments describe an existing channel.
			deleteButton.setEnabled(true);
		}

		// A pending URL wins over a pending bitmap. Each is cleared after use, so a later rebuild
		// of the view, such as returning from the image search, does not apply it again.
		if (iconUrl != null) {
			ImageLoader.loadImage(iconUrl, getActivity()
					.getApplicationContext(), iconButton);
			hasIcon = true;
			iconUrl = null;
		} else if (iconBitmap != null) {
			iconButton.setImageBitmap(iconBitmap);
			hasIcon = true;
			iconBitmap = null;
		}
		
		setupBanner(rootView, AdPlacement.NEW_CHANNEL_SCREEN_BANNER);

		return rootView;
	}

	protected void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	protected void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.new_channel_fragment_ok_button:
				saveChannel();
				break;
			case R.id.new_channel_fragment_delete_button:
				// The delete task is only queued. returnToChannelList finishes the activity right
				// away without waiting for it to run.
				deleteChannelAsync();
				returnToChannelList();
				break;
			case R.id.tv_channels_icon:
				openImageSearch();
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.tv_channels_icon:

				if (hasIcon) {
					clearIcon();

					return true;
				}

				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * The typed name becomes the search term, and this fragment is registered as target under
	 * request code 111. replace together with addToBackStack lets back return to this form.
	 */
	private void openImageSearch() {
		FragmentTransaction transaction =
				getFragmentManager().beginTransaction();
		ImageSearchFragment imageSearch = new ImageSearchFragment(getActivity().getApplicationContext());
		Bundle args = new Bundle();
		args.putString("extra_search_term", nameField.getText().toString());
		imageSearch.setTargetFragment(this, 111);
		imageSearch.setArguments(args);
		transaction.replace(R.id.fragment_container, imageSearch);
		transaction.addToBackStack("ImageSearchFragment");
		transaction.commit();
	}

	private void clearIcon() {
		if (hasIcon) {
			hasIcon = false;
			// Clearing the image and hasIcon together makes the next save write a null
			// channel_logo.
			iconButton.setImageBitmap(null);
		}
	}

	private void deleteChannelAsync() {
		new DeleteChannelTask().executeOnExecutor(BackgroundTask.executor);
	}

	/**
	 * Clears the image loader cache and hides the keyboard for each field. It then removes this
	 * fragment, pops the back stack up to and including the ChannelFragment entry and finishes the
	 * activity.
	 */
	private void returnToChannelList() {
		ImageLoader.clearCache();
		FragmentActivity activity = getActivity();
		AppUtils.hideKeyboard(activity, programPosition);
		AppUtils.hideKeyboard(activity, tvPosition);
		AppUtils.hideKeyboard(activity, nameField);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(this).commit();
		fragmentManager.popBackStack("ChannelFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getActivity().finish();
	}

	private void saveChannel() {
		// Only the TV position and the name are required. An empty program position means the last
		// slot, as getTargetPosition shows.
		if (isFormFilled()) {
			new SaveChannelTask().executeOnExecutor(BackgroundTask.executor);
			// The form closes straight after queuing, so the save completes after the screen is
			// gone.
			returnToChannelList();
		} else {
			showErrorDialog();
		}
	}

	/**
	 * Counts every row by querying the whole table; a null cursor counts as 0.
	 */
	private int countChannels() {
		Cursor channelCursor = context.getContentResolver().query(ChannelProvider.CONTENT_URI,
				null, null, null, null);
		int retVal = 0;

		if (channelCursor != null) {
			retVal = channelCursor.getCount();
			channelCursor.close();
		}

		return retVal;
	}

	/**
	 * Turns the 1-based program position into a 0-based order clamped to the rows present. With 5
	 * rows, maxPos is 4: "3" gives 2, empty text becomes "5" and gives 4, "9" is cut to 4, "0" is
	 * raised to 0, and text that does not parse keeps 4. A null cursor returns 0.
	 */
	private int getTargetPosition() {
		int maxPos = 0;
		Cursor channelCursor = context.getContentResolver().query(ChannelProvider.CONTENT_URI,
				null, null, null, null);

		if (channelCursor != null) {
			// With no rows the count minus 1 is -1, so max raises it to 0.
			maxPos = Math.max(channelCursor.getCount() - 1, 0);
			String newPosition = programPosition.getText().toString();

			if (TextUtils.isEmpty(newPosition)) {
				newPosition = "" + channelCursor.getCount();
			}

			try {
				int calculatedPosition = Integer.valueOf(newPosition);

				// The position is 1 based in the UI, so we decrease
				// to get the right position
				calculatedPosition = Math.max(calculatedPosition - 1, 0);
				// We have to check if the calculated position
				// is valid (smaller than the last available position).
				// If it's invalid move the channel to the last position
				maxPos = Math.min(calculatedPosition, maxPos);
			} catch (NumberFormatException nfe) {
				// Invalid input keeps the last position
			}

			channelCursor.close();
		}

		return maxPos;
	}

	private boolean isFormFilled() {
		String tvPosition = this.tvPosition.getText().toString();
		String name = nameField.getText().toString();

		return !TextUtils.isEmpty(tvPosition) && !TextUtils.isEmpty(name);
	}

	private void showErrorDialog() {
		ErrorDialogFragment dialog = new ErrorDialogFragment();
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
		dialog.show(getFragmentManager(), "ERROR_DIALOG");
	}

	private class SaveChannelTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * Builds the values from the form and writes them, then moves the channel from its current
		 * order to the one the user entered.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			String name = nameField.getText().toString();
			// Counted before any insert, so for a new channel this is the order just past the
			// existing rows; for example, 4 existing rows give order 4.
			int position = countChannels();
			ContentValues channelValues = new ContentValues();
			
			// We save the logo only if it's not a default one.
			if (hasIcon) {
				Drawable icon = iconButton.getDrawable();
				Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
				
				// If no bitmap can be read, channel_logo is simply left out of the values.
				if (iconBitmap != null) {
					byte[] pngRawData = ImageLoader.bitmapToPng(iconBitmap);
					channelValues.put("channel_logo", pngRawData);
				}
			} else {
				// Without an icon the logo column is written as null, which also removes a logo an
				// existing row had.
				channelValues.putNull("channel_logo");
			}
			
			// The typed name goes into the channel_id column, and channel_list_number gets the TV
			// position text.
			channelValues.put("channel_id", name);
			channelValues.put("channel_list_number", tvPosition
					.getText().toString());

			if (channelId != -1) {
				String channelParams[] = {
					"" + channelId
				};
				context.getContentResolver().update(ChannelProvider.CONTENT_URI, channelValues,
						"_id=?", channelParams);
				// For an update the move starts from the channel's stored order in the arguments
				// rather than from the count.
				position = getArguments().getInt("channel_remote_pos");
				RemoteApplication app = (RemoteApplication) context.getApplicationContext();
				// The cache is keyed by the row id as a Long, so the edited channel is looked up
				// again next time.
				app.getCache().remove(Long.valueOf(channelId));
			} else {
				channelValues.put("channel_order", Integer.valueOf(position));
				context.getContentResolver().insert(ChannelProvider.CONTENT_URI,
						channelValues);
			}

			// A null observer argument means every observer registered on the URI is told about
			// the change.
			context.getContentResolver().notifyChange(ChannelProvider.CONTENT_URI, null);

			// Move the adjusted channel to it's position
			int newPos = getTargetPosition();
			AppUtils.moveChannel(context, position, newPos);

			return null;
		}
	}

	private class DeleteChannelTask extends BackgroundTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Get the max position in the list
			int lastIndex = countChannels() - 1;
			// Old position, limited to the last index
			int oldPos = Math.min(lastIndex, getArguments()
					.getInt("channel_remote_pos"));
			// Move the item to the last position
			AppUtils.moveChannel(context, oldPos, lastIndex);
			// The row is deleted only after the move, so the row removed is the one now sitting at
			// lastIndex. For example, with 5 rows and channel_remote_pos 7, oldPos is min(4, 7) =
			// 4 and no move is needed.
			String channelParams[] = {
				"" + channelId
			};
			context.getContentResolver().delete(ChannelProvider.CONTENT_URI, "_id=?",
					channelParams);
			RemoteApplication app = (RemoteApplication) context.getApplicationContext();
			app.getCache().remove(Long.valueOf(channelId));

			return null;
		}

	}

	/**
	 * Static and nested, so the fragment manager can recreate it without an outer instance. It
	 * shows one fixed message that the form is incomplete.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View dialogView = inflater.inflate(R.layout.custom_dialog_layout, container, false);
			TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
			dialogTitle.setText(getString(R.string.channel_fragment_error_dialog_title));
			TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_message);
			dialogText.setText(R.string.channel_fragment_error_dialog_text);
			Button okButton = (Button) dialogView.findViewById(R.id.dialog_confirm_button);
			okButton.setText(R.string.channel_fragment_confirm_button);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ErrorDialogFragment.this.dismiss();
				}
			});

			View cancelButton = dialogView.findViewById(R.id.dialog_cancel_button);
			// Hiding the cancel button leaves OK as the only way to dismiss.
			cancelButton.setVisibility(View.GONE);

			return dialogView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// dimAmount 0.6 together with FLAG_DIM_BEHIND darkens the screen behind the dialog.
			// The dialog already exists by this point, so getDialog can be used here.
			getDialog().getWindow().getAttributes().dimAmount = 0.6f;
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

}
