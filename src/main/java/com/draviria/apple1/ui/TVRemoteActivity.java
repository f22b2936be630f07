/*
 * Runs the main TV remote screen. It wires the on-screen keys to remoteService and fills a channel
 * grid from a CursorLoader on ChannelProvider. It opens helper screens (channel editor, settings,
 * discovery, source, zap, app picker, tutorial, rating) through startActivityForResult, and
 * onActivityResult branches on the request code to refresh the grid, lock, settings and
 * quick-launch icons when they return. Two flags, isBlurred for the multi-touch pad and
 * isOverlayShowing for the OverlayManager overlay, decide what back presses and repeated taps do.
 * Listeners on the remote service, IR controller and PremiumManager are added in onCreate and
 * removed in onDestroy.
 */
package com.draviria.apple1.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.account.RatingManager;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.billing.PremiumListener;
import com.draviria.apple1.billing.PremiumManager;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.VoidCallback;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.infrared.profile.IrCallback;
import com.draviria.apple1.infrared.profile.IrController;
import com.draviria.apple1.model.BaseItem.DataType;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.ui.keys.ScreenBrightnessController;
import com.draviria.apple1.ui.keys.VolumeChannelKeyListener;
import com.draviria.apple1.ui.overlay.OverlayManager;
import com.draviria.apple1.ui.views.MultiTouchPanel;
import com.draviria.apple1.ui.views.RepeatImageButton;
import com.draviria.apple1.ui.wear.ChannelSyncClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class TVRemoteActivity extends BaseRemoteActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnClickListener,
		VoidCallback, PremiumListener, OnLongClickListener, IrCallback, DeviceListener {

	/**
	 * Request codes for startActivityForResult. openSettings also uses CHANNEL_FRAGMENT, so
	 * returning from settings runs the same refresh as returning from the channel editor.
	 * FRAGMENT_SCREEN has no branch in onActivityResult and only reaches hideOverlay.
	 */
	private final static int STARTUP_TUTORIAL = 345;
	private final static int CHANNEL_FRAGMENT = 123;
	private final static int FRAGMENT_SCREEN = 234;
	private final static int TV_APP_PICKER = 456;

	/**
	 * isBlurred is true while the multi-touch pad replaces the remote, from startBlur to endBlur.
	 * isOverlayShowing is true from fadeInOverlay until a dismissOverlay call actually hides the
	 * overlay.
	 */
	private boolean isBlurred = false, isOverlayShowing = false;

	private GridView channelGrid;

	private ImageButton smartActionButton, powerButton, childSafetyLockButton;
	private ImageButton quickLaunchButtonOne, quickLaunchButtonTwo, quickLaunchButtonThree, quickLaunchButtonFour;
	private View settingsButton;
	private AdView adView;

	private View multiTouchBackground;
	private MultiTouchPanel multiTouchPanel;

	private CursorAdapter channelAdapter;
	/**
	 * The cursor last delivered by the loader, shared with the grid click listeners and
	 * hasChannels. It is null before the first load finishes and after a reset.
	 */
	private Cursor channelCursor;
	private AppRepository contentManager;
	/**
	 * Holds the quick-launch bindings, keyed by the resource entry name of each quick-launch
	 * button.
	 */
	private com.draviria.apple1.apps.AppRepository appLauncher;

	private IrController irController;

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// The channel editor and settings both return here. The grid, lock and settings icons are
		// refreshed and channels are synced through ChannelSyncClient before a possible rate
		// prompt.
		if (aRequestCode == CHANNEL_FRAGMENT) {
			refreshChannelGrid();
			updateLockIcon();
			updateSettingsIcon();
			ChannelSyncClient.getInstance(this).syncChannels(this);
			// When the rate screen has just been started, return early so hideOverlay is skipped
			// for this result.
			if (maybeShowRateDialog()) {
				return;
			}
		} else if (aRequestCode == STARTUP_TUTORIAL) {
			// After the tutorial finishes, a channel file that arrived with the launch intent is
			// imported now. Cancelling the tutorial closes the remote.
			if (aResultCode == RESULT_OK) {
				handleImportIntent(getIntent());
			} else {
				finish();
			}
		} else if (aRequestCode == TV_APP_PICKER) {
			refreshQuickLaunchIcons();
		}
		// Reached by every result except the early return above, including FRAGMENT_SCREEN
		// results.
		hideOverlay();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the multi-touch pad first, then forces the overlay closed, and only then
		// falls through to the default behaviour.
		if (isBlurred) {
			endBlur();
		} else if (isOverlayShowing) {
			dismissOverlay(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
		case R.id.quick_lauch_app_one:
		case R.id.quick_lauch_app_two:
		case R.id.quick_lauch_app_three:
		case R.id.quick_lauch_app_four:
			launchQuickApp(aView);
			break;
		case R.id.smart_action_bar:
			if (isOverlayShowing) {
				dismissOverlay(true);
			} else {
				// -1 is passed here instead of a page constant, unlike the source button, which
				// asks for PAGE_SMART.
				fadeInOverlay(-1);
			}
			break;
		case R.id.main_control_panel_source_button:
			// A short press sends the source key only to infrared devices. Other devices, or no
			// connection, get the source picker screen instead.
			if (remoteService.isConnected() && remoteService.getConnectedDevice().isInfraRedDevice()) {
				remoteService.sendSource();
				fadeInOverlay(OverlayManager.PAGE_SMART);
			} else {
				openSourceFragment();
			}
			break;
		case R.id.child_safety_lock:
			// With a stored PIN the lock key types it on the TV. Without one it opens settings at
			// the child safety dialog, and the returning CHANNEL_FRAGMENT result updates the lock
			// icon.
			if (ChildSafety.hasChildSafetyPin(this)) {
				sendChildSafetyPin();
			} else {
				openSettings("preference_child_safety_dialog", null, null);
			}
			break;
		case R.id.main_control_panel_power_button:
			// Only this path asks connectTv to dim the background.
			connectTv(true);
			break;
		case R.id.touch_droid:
			if (isBlurred) {
				endBlur();
			} else {
				// An open overlay is dismissed without forcing, so OverlayManager.canDismiss may
				// keep it up while the pad starts.
				if (isOverlayShowing)
					dismissOverlay(false);
				startBlur();
			}
			break;
		case R.id.main_control_panel_new_chanel_button:
			startChannelFragment(null);
			break;
		case R.id.main_control_panel_option_button:
			openSettings(null, null, null);
			break;
		}
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.remote_main);

		adView = (AdView) findViewById(R.id.adView);
		AdManager.bindBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		PremiumManager.getInstance(this).addListener(this);
		PremiumManager.getInstance(this).initBilling();
		OverlayManager.getInstance(this).attach(this);
		remoteService.addListener(this);

		appLauncher = ((RemoteApplication) getApplicationContext()).getAppRepository();
		contentManager = ((RemoteApplication) getApplicationContext()).getAuthenticator();
		irController = ((RemoteApplication) getApplicationContext()).getIrController();
		irController.addCallback(this);

		// Configure the main layout
		contentView = findViewById(R.id.main_layout);
		// With backgroundRenderer available, the drawing cache is turned on once here. Without it,
		// startBlur enables the cache only when a snapshot is needed.
		if (backgroundRenderer.isAvailable()) {
			contentView.setDrawingCacheEnabled(true);
			contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		}
		dimOverlay = findViewById(R.id.blur_image_holder);

		multiTouchBackground = findViewById(R.id.multitouch_background);
		multiTouchPanel = (MultiTouchPanel) findViewById(R.id.multitouch_panel);

		findViewById(R.id.main_control_panel_new_chanel_button).setOnClickListener(this);
		powerButton = (ImageButton) findViewById(R.id.main_control_panel_power_button);
		powerButton.setOnClickListener(this);
		powerButton.setOnLongClickListener(this);

		View sourceButton = findViewById(R.id.main_control_panel_source_button);
		sourceButton.setOnClickListener(this);
		sourceButton.setOnLongClickListener(this);

		smartActionButton = (ImageButton) findViewById(R.id.smart_action_bar);
		smartActionButton.setOnClickListener(this);
		smartActionButton.setOnLongClickListener(this);

		settingsButton = findViewById(R.id.main_control_panel_option_button);
		settingsButton.setOnClickListener(this);

		findViewById(R.id.touch_droid).setOnClickListener(this);

		childSafetyLockButton = (ImageButton) findViewById(R.id.child_safety_lock);
		childSafetyLockButton.setOnClickListener(this);
		childSafetyLockButton.setOnLongClickListener(this);

		// Configure the list of channels
		getSupportLoaderManager().initLoader(1, null, this);
		BitmapLruCache cache = ((RemoteApplication) getApplicationContext()).getCache();
		// The adapter starts without a cursor. Loader 1, started just above, delivers one in
		// onLoadFinished, and the grid click listeners read that same cursor.
		channelAdapter = new ChannelCursorAdapter(this, null, cache);
		channelGrid = (GridView) findViewById(R.id.channel_grid);
		channelGrid.setAdapter(channelAdapter);
		channelGrid.setOnScrollListener(OverlayManager.getInstance(this).getScrollListener());
		channelGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions match cursor rows because the adapter is backed by the same
				// cursor. Moving the shared cursor selects the tapped channel before its
				// channel_list_number is sent as the tune string.
				channelCursor.moveToPosition(position);
				remoteService.tuneChannel(TVRemoteActivity.this,
						channelCursor.getString(channelCursor.getColumnIndex("channel_list_number")));
			}
		});
		channelGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				channelCursor.moveToPosition(position);
				// A long press opens the channel editor prefilled with the row. The "channel_name"
				// argument is read from the channel_id column, and the logo is passed as a raw
				// blob.
				Bundle args = new Bundle();
				args.putInt("channel_id", channelCursor.getInt(channelCursor.getColumnIndex("_id")));
				args.putString("channel_tv_pos",
						channelCursor.getString(channelCursor.getColumnIndex("channel_list_number")));
				args.putInt("channel_remote_pos",
						channelCursor.getInt(channelCursor.getColumnIndex("channel_order")));
				args.putString("channel_name",
						channelCursor.getString(channelCursor.getColumnIndex("channel_id")));
				args.putByteArray("channel_icon",
						channelCursor.getBlob(channelCursor.getColumnIndex("channel_logo")));
				startChannelFragment(args);
				return true;
			}
		});

		// Prepare control components
		setupMultiTouch();
		setupRemoteButtons();
		updateChannelInfoSetting();
		updateLockIcon();

		// May start the tutorial, an import, or a Play Services error dialog, as decided in
		// showStartupFlow.
		checkStartupDialogs();

		// Quick-launch buttons are looked up one by one and wired only if the layout contains
		// them.
		quickLaunchButtonOne = (ImageButton) findViewById(R.id.quick_lauch_app_one);
		if (quickLaunchButtonOne != null) {
			quickLaunchButtonOne.setOnClickListener(this);
			quickLaunchButtonOne.setOnLongClickListener(this);
		}
		quickLaunchButtonTwo = (ImageButton) findViewById(R.id.quick_lauch_app_two);
		if (quickLaunchButtonTwo != null) {
			quickLaunchButtonTwo.setOnClickListener(this);
			quickLaunchButtonTwo.setOnLongClickListener(this);
		}
		quickLaunchButtonThree = (ImageButton) findViewById(R.id.quick_lauch_app_three);
		if (quickLaunchButtonThree != null) {
			quickLaunchButtonThree.setOnClickListener(this);
			quickLaunchButtonThree.setOnLongClickListener(this);
		}
		quickLaunchButtonFour = (ImageButton) findViewById(R.id.quick_lauch_app_four);
		if (quickLaunchButtonFour != null) {
			quickLaunchButtonFour.setOnClickListener(this);
			quickLaunchButtonFour.setOnLongClickListener(this);
		}
	}

	@Override
	public boolean onLongClick(View aView) {
		switch (aView.getId()) {
		case R.id.quick_lauch_app_one:
		case R.id.quick_lauch_app_two:
		case R.id.quick_lauch_app_three:
		case R.id.quick_lauch_app_four:
			// Unbinding returns false for an empty slot, so the long press is not consumed there.
			return unbindQuickApp(aView);
			
		case R.id.main_control_panel_source_button:
			// Unlike the short press, the long press sends the source key to any connected device,
			// not only infrared ones.
			if (remoteService.isConnected()) {
				remoteService.sendSource();
				fadeInOverlay(OverlayManager.PAGE_SMART);
				return true;
			}
			break;
		case R.id.smart_action_bar:
			// Toggles the smart bar. Hiding it swaps the button icon back, while showing it also
			// finishes this activity. An exception from either call is swallowed and the long
			// press still counts as handled.
			if (smartBar.isBarVisible()) {
				disableSmartMode();
				smartActionButton.setImageResource(getQuickSmartIcon());
			} else {
				try {
					enableSmartMode();
					finish();
				} catch (Exception e) {
				}
			}
			return true;
		case R.id.main_control_panel_power_button:
			if (remoteService.isConnected()) {
				// After power-off the remote closes itself unless the connected device is
				// infrared.
				sendPowerOff();
				if (!remoteService.getConnectedDevice().isInfraRedDevice())
					finish();
				return true;
			}
			break;
		case R.id.child_safety_lock:
			openSettings("preference_child_safety_dialog", null, null);
			return true;
		case R.id.channel_info:
			// A long press on the info key, wired in setupRemoteButtons, opens the zap screen only
			// when connected and at least one channel is loaded.
			if (remoteService.isConnected() && hasChannels()) {
				showChannelZap();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy. Then every listener added in onCreate
		// is removed and billing, ads and the sync client are released.
		adView.destroy();
		super.onDestroy();
		remoteService.removeListener(this);
		irController.removeCallback(this);
		PremiumManager.getInstance(this).removeListener(this);
		PremiumManager.getInstance(this).release();
		AdManager.releaseAds(this);
		ChannelSyncClient.getInstance(this).disconnectClient();
	}

	@Override
	protected void onNewIntent(Intent aIntent) {
		super.onNewIntent(aIntent);
		// A channel file handed in now is read by checkStartupDialogs through getIntent.
		setIntent(aIntent);
		// Rebinds the banner for the new intent before rerunning the startup checks.
		AdManager.bindBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		checkStartupDialogs();
	}

	@Override
	protected void onOverlayShown() {
		// Callback from the base class. When startBlur took the dimming path, the panel becomes
		// visible only here.
		if (isBlurred) {
			multiTouchPanel.setVisibility(View.VISIBLE);
			AnalyticsTracker.logMultiTouchPad();
		}
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The power icon is redrawn from remoteService.isConnected on every resume, and the ad
		// view resumes only after super.onResume.
		updatePowerIcon();
		adView.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop: state is refreshed here and polling stopped there. The smart bar is
		// collapsed while the screen is visible and expanded again when stopped.
		remoteService.refreshState();
		smartActionButton.setImageResource(getQuickSmartIcon());
		smartBar.setExpanded(false);
		// This activity is the VoidCallback. onSuccess refreshes the settings highlight, and
		// failure is ignored.
		contentManager.fetchRemoteConfig(this);
		// Installed apps and quick-launch icons are refreshed here only on tablets.
		if (AppUtils.isTablet(this)) {
			appLauncher.refreshInstalledApps();
			refreshQuickLaunchIcons();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		remoteService.stopPolling();
		smartBar.setExpanded(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle aArguments) {
		// Loads all channel rows with all columns, sorted by channel_order so grid position
		// follows the remote order.
		return new CursorLoader(getApplicationContext(), ChannelProvider.CONTENT_URI, null, null, null,
				"channel_order");
	}

	@Override
	public void onSuccess() {
		updateSettingsIcon();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> aLoader) {
		channelCursor = null;
		channelAdapter.changeCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> aLoader, Cursor aCursor) {
		channelCursor = aCursor;
		channelAdapter.changeCursor(channelCursor);
	}

	@Override
	public void onConnected(Device device) {
		// Each device state callback (connected, search finished, disconnected, changed) just
		// redraws the power icon.
		updatePowerIcon();
	}

	@Override
	public void onPremiumGranted(String aItemCode) {
		// Not used.
	}

	@Override
	public void onDevicesFound(List<Device> list) {
		// Not used.
	}

	@Override
	public void onSearchFinished() {
		updatePowerIcon();
	}

	@Override
	public void onFailure() {
		// Not used.
	}

	@Override
	public void onPremiumRevoked(String aItemCode) {
		// Not used.
	}

	@Override
	public void onDisconnected() {
		updatePowerIcon();
	}

	@Override
	public void onChanged() {
		updatePowerIcon();
	}

	/**
	 * Re-reads the show-number preference and redraws the visible cells without reloading the
	 * cursor.
	 */
	public void refreshChannelGrid() {
		updateChannelInfoSetting();
		channelGrid.invalidateViews();
	}

	@Override
	public void onFeatureGranted(String featureCode) {
		// Grant and revoke both rebind the same banner placement, leaving the ad decision to
		// AdManager.bindBanner.
		if ("feature_premium_app".equals(featureCode)) {
			AdManager.bindBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		}
	}

	@Override
	public void onFeatureRevoked(String featureCode) {
		if ("feature_premium_app".equals(featureCode)) {
			AdManager.bindBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		}
	}

	private void checkStartupDialogs() {
		// The startup flow runs only when AppUtils allows the current orientation.
		if (AppUtils.isOrientationAllowed(this)) {
			showStartupFlow();
		}
	}

	private void connectTv(boolean aShouldDim) {
		// The interstitial is preloaded before a connection screen opens. With IR support the user
		// picks a connection mode; otherwise the discovery screen opens. Neither screen dims by
		// itself, so dimming depends on aShouldDim.
		AdManager.preloadInterstitial(this, R.string.tv_discovery_failed_interstitial,
				AdPlacement.CONNECTION_INTERSTITIAL);
		if (irController.supportsType(IrType.ANY)) {
			startConnectionModeSelection();
		} else {
			startTvDiscovery();
		}
		
		if (aShouldDim) {
			dimBackground();
		}
	}

	private void disableSmartMode() {
		smartBar.hideBar();
	}

	private boolean hasAnyContentType() {
		// True when any of the four content types has updates; this drives the highlighted
		// settings icon.
		return contentManager.hasUpdates(DataType.TYPE_APP) || contentManager.hasUpdates(DataType.TYPE_NEWS)
				|| contentManager.hasUpdates(DataType.TYPE_VIDEO) || contentManager.hasUpdates(DataType.TYPE_FAQ);
	}

	private boolean hasChannels() {
		return channelCursor != null && channelCursor.getCount() > 0;
	}

	private int getQuickSmartIcon() {
		return smartBar.isBarVisible() ? R.drawable.quick_smart_button_active : R.drawable.quick_smart_button;
	}

	private void enableSmartMode() {
		smartBar.showBar();
	}

	@SuppressLint("NewApi")
	private void startBlur() {
		if (!isBlurred) {
			isBlurred = true;
			// Without the background renderer, the pad is drawn over a snapshot of the remote: the
			// layout's drawing cache becomes a bitmap, which is set as the pad background, and the
			// remote is hidden. With the renderer, only the background is dimmed and
			// onOverlayShown reveals the panel.
			if (!backgroundRenderer.isAvailable()) {
				AnalyticsTracker.logMultiTouchPad();
				// Use a snapshot of the main layout as the touch panel background
				contentView.setDrawingCacheEnabled(true);
				contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
				contentView.buildDrawingCache();
				// setBackground exists only from Jelly Bean onward, so older versions use
				// setBackgroundDrawable.
				if (AppUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
					multiTouchBackground.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} else {
					multiTouchBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
				contentView.setVisibility(View.GONE);
				multiTouchPanel.setVisibility(View.VISIBLE);
			} else {
				dimBackground();
			}
		}
	}

	private void endBlur() {
		if (isBlurred) {
			// Undoes whichever path startBlur took. The renderer path ends the dim, and the
			// snapshot path drops the drawing cache. Both then restore the remote and clear the
			// pad background.
			if (backgroundRenderer.isAvailable()) {
				hideOverlay();
			} else {
				contentView.destroyDrawingCache();
				contentView.setDrawingCacheEnabled(false);
			}
			contentView.setVisibility(View.VISIBLE);
			multiTouchPanel.setVisibility(View.GONE);
			multiTouchBackground.setBackgroundDrawable(null);
			isBlurred = false;
		}
	}

	private void fadeInOverlay(int mode) {
		// The flag makes repeated calls show the overlay only once until dismissOverlay clears
		// it.
		if (!isOverlayShowing) {
			isOverlayShowing = true;
			OverlayManager.getInstance(this).show(mode);
		}
	}

	private void openAppList(String buttonId) {
		// An empty button id is ignored. The picker result comes back as TV_APP_PICKER, which
		// refreshes the quick-launch icons.
		if (!TextUtils.isEmpty(buttonId)) {
			dismissOverlay(false);
			Intent intent = new Intent(TVRemoteActivity.this, FragmentScreenActivity.class);
			intent.putExtra("extra_fragment", "AppListFragment");
			Bundle args = new Bundle();
			args.putString("extra_button_id", buttonId);
			intent.putExtra("extra_fragment_args", args);
			startActivityForResult(intent, TV_APP_PICKER);
			dimBackground();
		}
	}

	private void sendChildSafetyPin() {
		String childSafetyPin = ChildSafety.getChildSafetyPin(this);
		boolean isPreEnter = ChildSafety.isChildSafetyPreEnter(this);
		boolean isPostEnter = ChildSafety.isChildSafetyPostEnter(this);
		// The PIN is sent as channel digits, and the stored flags decide whether an enter key goes
		// before it and after it.
		remoteService.sendChannelDigits(childSafetyPin, isPreEnter, isPostEnter);
	}

	private void sendPowerOff() {
		remoteService.sendPowerOff();
	}

	private void setupMultiTouch() {
		// Gestures on the pad go to a ScreenBrightnessController bound to remoteService.
		multiTouchPanel.setGestureHandler(new ScreenBrightnessController(this, remoteService));
	}

	private void setupRemoteButtons() {
		// One listener serves all volume and channel keys. Channel up and down are
		// RepeatImageButtons and are also told when a held press ends. The info key also routes
		// long presses to onLongClick.
		VolumeChannelKeyListener listener = new VolumeChannelKeyListener(getApplicationContext());
		View tempView = findViewById(R.id.channel_up);
		tempView.setOnClickListener(listener);
		((RepeatImageButton) tempView).setOnRepeatTouchFinishedListener(listener);
		tempView = findViewById(R.id.channel_down);
		((RepeatImageButton) tempView).setOnRepeatTouchFinishedListener(listener);
		tempView.setOnClickListener(listener);
		tempView = findViewById(R.id.vol_up);
		tempView.setOnClickListener(listener);
		tempView = findViewById(R.id.vol_down);
		tempView.setOnClickListener(listener);
		tempView = findViewById(R.id.vol_mute);
		tempView.setOnClickListener(listener);
		tempView = findViewById(R.id.channel_info);
		tempView.setOnClickListener(listener);
		tempView.setOnLongClickListener(this);
	}

	private void showChannelZap() {
		dismissOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "ChannelZapFragment");
		Bundle args = new Bundle();
		// The zap screen is given the switch-channel preference, which defaults to false.
		args.putBoolean("extra_show_info_channel", isShowChannelInfo());
		intent.putExtra("extra_fragment_args", args);
		startActivityForResult(intent, FRAGMENT_SCREEN);
		dimBackground();
	}

	private void startChannelFragment(Bundle aArgs) {
		dismissOverlay(false);
		Intent intent = new Intent(TVRemoteActivity.this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "ChannelFragment");
		// aArgs is null for a new channel. When editing, it carries the row fields from a grid
		// long press.
		intent.putExtra("extra_fragment_args", aArgs);
		startActivityForResult(intent, CHANNEL_FRAGMENT);
		dimBackground();
	}
	
	private void startConnectionModeSelection() {
		dismissOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "TVConnectionModeSelectionFragment");
		startActivityForResult(intent, FRAGMENT_SCREEN);
	}
	
	private void startTvDiscovery() {
		dismissOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "TVDiscoveryFragment");
		startActivityForResult(intent, FRAGMENT_SCREEN);
	}

	private void startTutorial() {
		dismissOverlay(false);
		Intent intent = new Intent(this, TutorialActivity.class);
		startActivityForResult(intent, STARTUP_TUTORIAL);
		Bitmap tutorialBackground = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_background);
		dimWithBitmap(tutorialBackground);
	}

	private void updateChannelInfoSetting() {
		// The show-number preference defaults to true when it was never set.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		((ChannelCursorAdapter) channelAdapter).setShowChannelNumber(preferences.getBoolean(
				getString(R.string.settings_key_show_chanel_info), true));
	}

	private void updatePowerIcon() {
		if (remoteService.isConnected()) {
			powerButton.setImageResource(R.drawable.shutdown_online);
		} else {
			powerButton.setImageResource(R.drawable.shutdown_offline);
		}
	}

	private void updateLockIcon() {
		if (ChildSafety.hasChildSafetyPin(this)) {
			childSafetyLockButton.setImageResource(R.drawable.lock_active);
		} else {
			childSafetyLockButton.setImageResource(R.drawable.lock_inactive);
		}
	}

	private void updateSettingsIcon() {
		int image = R.drawable.settings;
		if (hasAnyContentType()) {
			image = R.drawable.settings_highlighted;
		}
		
		// The settings control may be an ImageButton or a Button, depending on layout. For a
		// Button, the icon goes in the left compound drawable slot.
		if (settingsButton instanceof ImageButton) {
			((ImageButton) settingsButton).setImageResource(image);
		} else if (settingsButton instanceof Button) {
			((Button) settingsButton).setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
		}
	}

	private boolean isFirstRun() {
		// First run lasts while the tutorial still wants to show or the cookie policy has not been
		// shown. For example, a finished tutorial with the policy unseen still counts as first run
		// and starts the tutorial again.
		return TutorialActivity.shouldShowTutorial(this) || !AppUtils.isCookiePolicyShown(this);
	}

	private boolean isShowChannelInfo() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.settings_key_switch_chanel), false);
	}

	private void showStartupFlow() {
		// First run starts the tutorial unless the activity is finishing. Otherwise a pending
		// import wins, and only when there is none is Play Services checked, showing the
		// GoogleApiAvailability error dialog for the reported status code.
		if (isFirstRun()) {
			if (!isFinishing()) {
				startTutorial();
			}
		} else if (!handleImportIntent(getIntent())) {
			if (!AppUtils.isPlayServicesAvailable(this)) {
				GoogleApiAvailability.getInstance()
						.getErrorDialog(this,
								GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this),
								1).show();
			}
		}
	}

	private boolean handleImportIntent(Intent aIntent) {
		// Needs a finished first run and an intent carrying a data URI. The URI is handed to the
		// settings import/export dialog over the tutorial background, and returning true tells the
		// caller the intent was consumed.
		if (!isFirstRun() && aIntent != null && aIntent.getData() != null) {
			int flags = aIntent.getFlags();
			// Intents relaunched from the recent apps list are not imported again
			if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_background);
				openSettings("preference_import_export_dialog", aIntent.getData(), background);
				AnalyticsTracker.logImportChannels();
				return true;
			}
		}
		return false;
	}

	private void dismissOverlay(boolean force) {
		// Unforced calls let OverlayManager.canDismiss veto the hide. The flag is cleared only
		// when the overlay is actually hidden, so a vetoed call leaves it set.
		if (isOverlayShowing && (force || OverlayManager.getInstance(this).canDismiss())) {
			isOverlayShowing = false;
			OverlayManager.getInstance(this).hide();
		}
	}

	private void openSettings(String aAction, Uri aData, Bitmap aBgBitmap) {
		dismissOverlay(false);
		Intent intent = new Intent(this, SettingsActivity.class);
		// An empty action opens settings at the top level, and the plain settings button passes a
		// null bitmap to dimWithBitmap. The result returns as CHANNEL_FRAGMENT, so settings
		// changes trigger the channel editor's refresh.
		if (!TextUtils.isEmpty(aAction)) {
			intent.putExtra("action_open_preference", aAction);
		}
		if (aData != null) {
			intent.setData(aData);
		}
		dimWithBitmap(aBgBitmap);
		startActivityForResult(intent, CHANNEL_FRAGMENT);
	}

	private void openSourceFragment() {
		dismissOverlay(false);
		Intent intent = new Intent(TVRemoteActivity.this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "SourceFragment");
		startActivityForResult(intent, FRAGMENT_SCREEN);
		dimBackground();
	}

	private void launchQuickApp(View button) {
		int buttonId = button.getId();
		// The button's resource entry name, such as quick_lauch_app_two, is the key into
		// appLauncher. A bound app is launched, and an empty slot opens the app picker for that
		// key.
		String buttonName = getResources().getResourceEntryName(buttonId);
		if (!TextUtils.isEmpty(buttonName)) {
			ApplicationInfo appInfo = appLauncher.getAppInfo(buttonName);
			if (appInfo != null) {
				AppUtils.launchApp(this, appInfo);
			} else {
				openAppList(buttonName);
			}
		}
	}

	private boolean unbindQuickApp(View button) {
		int buttonId = button.getId();
		String buttonName = getResources().getResourceEntryName(buttonId);
		if (!TextUtils.isEmpty(buttonName)) {
			// Only a bound slot is cleared, and its icon resets to the add-app image right away.
			ApplicationInfo appInfo = appLauncher.getAppInfo(buttonName);
			if (appInfo != null) {
				appLauncher.removeSelectedApp(buttonName);
				((ImageButton) button).setImageResource(R.drawable.ic_add_app);
				return true;
			}
		}
		return false;
	}

	private void loadQuickAppIcon(ImageButton button) {
		int buttonId = button.getId();
		String buttonName = getResources().getResourceEntryName(buttonId);
		if (!TextUtils.isEmpty(buttonName)) {
			ApplicationInfo appInfo = appLauncher.getAppInfo(buttonName);
			if (appInfo != null) {
				// Empty slots keep their current image; only bound slots get the app's icon from
				// the package manager.
				Drawable icon = appInfo.loadIcon(getPackageManager());
				button.setImageDrawable(icon);
			}
		}
	}

	private void refreshQuickLaunchIcons() {
		// Called after the app picker returns, and on tablets in onStart.
		loadQuickAppIcon(quickLaunchButtonOne);
		loadQuickAppIcon(quickLaunchButtonTwo);
		loadQuickAppIcon(quickLaunchButtonThree);
		loadQuickAppIcon(quickLaunchButtonFour);
	}

	private boolean maybeShowRateDialog() {
		boolean dialogShown = false;
		// The rate screen needs a connection, the remote config's go-ahead and RatingManager's
		// check. Its result comes back as FRAGMENT_SCREEN, and returning true makes
		// onActivityResult skip hideOverlay.
		if (remoteService.isConnected() && contentManager.shouldShowRateDialog() && RatingManager.getInstance().shouldShowRatingDialog(getApplication())) {
			if (isOverlayShowing) {
				dismissOverlay(false);
			}
			Intent intent = new Intent(this, FragmentScreenActivity.class);
			intent.putExtra("extra_fragment", "RateAppFragment");
			startActivityForResult(intent, FRAGMENT_SCREEN);
			dialogShown = true;
		}
		return dialogShown;
	}

}
