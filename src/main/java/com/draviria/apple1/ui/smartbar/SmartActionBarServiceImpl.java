/*
 * Runs the smart bar as a service. onCreate inflates the overlay layout, routes its buttons to one
 * click handler, and fills the channel list from ChannelProvider in channel_order through a
 * ChannelListAdapter whose row clicks tune via tvController. Button commands go straight to
 * tvController. The smart button instead slides the bar closed with this service as the animation
 * listener, and only when that animation ends is the remote activity opened and the service
 * stopped. The overlay view, action bar and tvController are fields inherited from
 * SmartBarService.
 */
package com.draviria.apple1.ui.smartbar;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ListView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.ui.TVRemoteActivity;
import com.draviria.apple1.ui.views.OnRepeatTouchFinishedListener;
import com.draviria.apple1.ui.views.RepeatImageButton;

public class SmartActionBarServiceImpl extends SmartBarService implements OnClickListener, AnimationListener,
		OnRepeatTouchFinishedListener {

	private Cursor cursor;
	private ListView channelList;

	@Override
	public void onRepeatTouchFinished() {
		// Called when a held channel up or down button is released. Info is sent after a delay
		// only if the channel-switch setting is on, and that setting defaults to false.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean switchChanel = preferences.getBoolean(getString(R.string.settings_key_switch_chanel), false);
		if (switchChanel) {
			tvController.sendInfoDelayed();
		}
	}

	private void sendChildSafetyPin() {
		// Does nothing without a stored PIN; otherwise the PIN goes out as channel digits, with
		// the stored pre- and post-enter flags passed along.
		if (ChildSafety.hasChildSafetyPin(this)) {
			String pin = ChildSafety.getChildSafetyPin(this);
			boolean preSafetyEnabled = ChildSafety.isChildSafetyPreEnter(this);
			boolean postSafetyEnabled = ChildSafety.isChildSafetyPostEnter(this);
			tvController.sendChannelDigits(pin, preSafetyEnabled, postSafetyEnabled);
		}

	}

	@Override
	protected PendingIntent createOpenAppIntent() {
		Intent tvRemoteActivity = new Intent(this, TVRemoteActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for this
		// activity and updates its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, tvRemoteActivity,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	@Override
	protected void onShow() {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(this, TVRemoteActivity.class);
		// NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP returns to
		// an existing remote activity instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		stopSelf();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onClick(View view) {
		// Every click is logged, including clicks from ids not handled below.
		AnalyticsTracker.logSmartBar();
		switch (view.getId()) {
		case R.id.vol_up:
			tvController.volumeUp();
			break;
		case R.id.vol_down:
			tvController.volumeDown();
			break;
		case R.id.vol_mute:
			tvController.mute();
			break;
		case R.id.channel_up:
			tvController.channelUp(null);
			break;
		case R.id.channel_down:
			tvController.channelDown(null);
			break;
		case R.id.channel_info:
			tvController.sendInfo();
			break;
		case R.id.action_bar_smart_button:
			// Passing this service as the listener defers opening the app and stopping the service
			// to onAnimationEnd. If the bar is not open, close does nothing and neither step
			// happens.
			actionBar.close(this);
			break;
		case R.id.child_safety:
			this.sendChildSafetyPin();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		overlayView = LayoutInflater.from(this).inflate(R.layout.smart_action_bar, null);
		actionBar = (SmartActionBarLayout) overlayView.findViewById(R.id.action_bar_main_panel);
		overlayView.setDrawingCacheEnabled(true);
		overlayView.findViewById(R.id.action_bar_smart_button).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_up).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_down).setOnClickListener(this);
		overlayView.findViewById(R.id.vol_mute).setOnClickListener(this);
		overlayView.findViewById(R.id.channel_info).setOnClickListener(this);
		overlayView.findViewById(R.id.child_safety).setOnClickListener(this);

		final RepeatImageButton channelUp = (RepeatImageButton) overlayView.findViewById(R.id.channel_up);
		channelUp.setOnClickListener(this);
		channelUp.setOnRepeatTouchFinishedListener(this);

		final RepeatImageButton channelDown = (RepeatImageButton) overlayView.findViewById(R.id.channel_down);
		channelDown.setOnClickListener(this);
		channelDown.setOnRepeatTouchFinishedListener(this);

		channelList = (ListView) overlayView.findViewById(R.id.action_bar_channel_list_view);

		BitmapLruCache mCache = ((RemoteApplication) getApplicationContext()).getCache();

		// The adapter starts without a cursor and gets one only if the query returns non-null;
		// otherwise the list stays empty.
		ChannelListAdapter adapter = new ChannelListAdapter(this, null, mCache);
		cursor = getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
		if (cursor != null) {
			adapter.changeCursor(cursor);
		}

		adapter.setChannelClickListener(tvController);
		channelList.setAdapter(adapter);
	}
}
