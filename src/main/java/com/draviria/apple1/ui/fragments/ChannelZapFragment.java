/*
 * Runs a channel-zapping screen. A loader delivers the channel rows ordered by channel_order, and
 * the cursor goes to a ZapController, which starts zapping. Tapping the logo switcher stops or
 * restarts the zapping. The controller is built in onAttach, and this fragment registers as its
 * listener in onCreate, so attach must come before onCreate and before the loader callbacks that
 * use the controller. Controller callbacks post their view changes to the UI thread: the channel
 * name turns white while zapping runs and default blue when it stops. onAttach sets the
 * keep-screen-on flag and onDestroy clears it, removes the listener, closes the controller and
 * closes the cursor.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.account.ChannelZapper;
import com.draviria.apple1.account.ZapController;
import com.draviria.apple1.account.ZapListener;

public class ChannelZapFragment extends Fragment implements LoaderCallbacks<Cursor>, OnClickListener, ZapListener {

	private TextView	  channelNameView;
	private ViewSwitcher	 channelSwitcher;
	/**
	 * Created in onAttach; onCreate, onLoadFinished, onClick and onDestroy all dereference it, so
	 * none of them may run before attach.
	 */
	private ZapController	zapController;
	/**
	 * Last cursor delivered by the loader. onDestroy closes it if it is still set, while
	 * onLoaderReset only drops the reference.
	 */
	private Cursor		   channelCursor;

	private Context context;

	/**
	 * The context is read in onCreateLoader, onStopped and onDestroy; onAttach sets it to the
	 * activity, also when the framework re-creates the fragment with the no-argument constructor.
	 */
	public ChannelZapFragment(Context context) {
		this.context = context;
	}

	public ChannelZapFragment() {

	}

	private void startZap() {
		zapController.start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries all rows and columns of the channel provider with no selection, sorted by
		// channel_order. The context is already set here because onAttach runs before onCreate
		// calls initLoader.
		return new CursorLoader(context, ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
	}

	@Override
	public void onStarted() {
		// Controller callbacks may arrive off the UI thread, so the colour change is posted
		// through the attached activity.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelNameView.setTextColor(Color.WHITE);
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		channelCursor = null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each finished load replaces the controller's cursor and starts zapping again.
		channelCursor = data;
		zapController.setCursor(channelCursor);
		startZap();
	}

	@Override
	public void onChannelLogo(final String channelName, final Bitmap bitmap) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelNameView.setText(channelName);
				// Alternates the two children: the new bitmap goes into the hidden child, which is
				// then shown. For example, with child 0 visible, child 1 gets the bitmap and
				// showNext reveals it; the next logo goes back into child 0 and showPrevious
				// reveals that.
				if (channelSwitcher.getDisplayedChild() == 0) {
					((ImageView) channelSwitcher.getChildAt(1)).setImageBitmap(bitmap);
					channelSwitcher.showNext();
				} else {
					((ImageView) channelSwitcher.getChildAt(0)).setImageBitmap(bitmap);
					channelSwitcher.showPrevious();
				}
			}
		});
	}

	@Override
	public void onStopped() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				channelNameView.setTextColor(context.getResources().getColor(R.color.default_blue_color));
			}
		});
	}

	@Override
	public void onFinished() {
		// When the controller reports that zapping is finished, the hosting activity is closed.
		getActivity().finish();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		RemoteService remoteService = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
		boolean showInfo = false;
		Bundle args = getArguments();
		if (args != null) {
			// Missing arguments or a missing key both leave the info flag false.
			showInfo = args.getBoolean("extra_show_info_channel", false);
		}

		zapController = new ChannelZapper(activity, remoteService, showInfo);
		// Keeps the display on while zapping may run; onDestroy clears the flag on the same
		// window.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.channel_zap_channel_switcher:
				// Tapping the logo toggles the zapping: a running zap is stopped and a stopped one
				// is started.
				if (zapController.isRunning()) {
					zapController.stop();
				} else {
					zapController.start();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader id 1 is the only loader here, and its callbacks go to this fragment. The listener
		// is added only after onAttach has built the controller.
		getLoaderManager().initLoader(1, null, this);
		zapController.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.channel_zap_fragment, container, false);
		channelNameView = (TextView) layout.findViewById(R.id.channel_zap_channel_name);
		channelSwitcher = (ViewSwitcher) layout.findViewById(R.id.channel_zap_channel_switcher);
		channelSwitcher.setOnClickListener(this);
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Unregistering first means this fragment gets no further callbacks before the controller
		// is closed.
		zapController.removeListener(this);
		zapController.close();
		if (channelCursor != null) {
			channelCursor.close();
			channelCursor = null;
		}
	}

}
