/*
 * Base for the home-screen and lock-screen widgets that show a channel grid plus remote-control
 * buttons. Subclasses supply the layouts, the theme flag and their own class, so all broadcasts
 * return to the concrete provider. onUpdate builds views for each widget id: buttons send
 * broadcasts back to the provider, and the grid is filled by SmartTVWidgetRemoteViewService with a
 * click template that each item completes with its channel number. onReceive turns those
 * broadcasts into RemoteService calls. When no device is connected but one is saved, the command
 * is parked on this instance, which registers as a DeviceListener and runs the command in
 * onConnected. A ContentObserver on the channel provider, running on a shared worker thread,
 * broadcasts a refresh that reloads the grid.
 */
package com.draviria.apple1.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;

import java.util.List;

public abstract class BaseChannelWidgetProvider extends AppWidgetProvider implements DeviceListener
{
    /**
     * Started once per process by the first constructor and shared by every provider subclass; it
     * is never stopped in this class.
     */
    private static HandlerThread workerThread;
    /**
     * Replaced in every constructor with a new Handler on the same looper. The observer keeps the
     * handler it was created with.
     */
    private static Handler workerHandler;

    /**
     * Static, so a single observer serves the dark and light providers alike. It is created in
     * onEnabled and cleared in onDisabled.
     */
    private static ChannelObserver channelObserver;
    /**
     * The instance registered with the remote service for a reconnect. Android makes a new
     * receiver instance for every broadcast, so this is the one to unregister.
     */
    private static BaseChannelWidgetProvider listening;

    /**
     * The pending fields are set in onReceive while disconnected and consumed by onConnected or
     * dropped by onDisconnected. Because each broadcast gets a new instance, they matter only on
     * the instance stored in listening.
     */
    public String pendingAction;
    public String pendingChannelNumber;
    protected Context pendingContext;

    /**
     * Runs for every broadcast, because the system creates a new receiver instance each time.
     */
    public BaseChannelWidgetProvider()
    {
        super();
        if (workerThread == null) {
            workerThread = new HandlerThread("ChannelWorkerThread");
            workerThread.start();
        }
        workerHandler = new Handler(workerThread.getLooper());
    }

    protected abstract int getLayoutId();
    protected abstract int getLockscreenLayoutId();
    protected abstract boolean isLightWidget();
    protected abstract ComponentName getComponentName(Context context);
    protected abstract Class<? extends BaseChannelWidgetProvider> getProviderClass();

    private void bindClickIntents(Context context, RemoteViews widget)
    {
        // If the package has no launch intent, the icon is left without a click action.
        Intent intent = AppUtils.getLaunchIntent(context, context.getPackageName());
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            widget.setOnClickPendingIntent(R.id.widget_smart_icon, pendingIntent);
        }

        setCommandButton(context, widget, R.id.widget_vol_up, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP");
        setCommandButton(context, widget, R.id.widget_vol_down, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_DOWN");
        setCommandButton(context, widget, R.id.widget_vol_mute, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_MUTE");
        setCommandButton(context, widget, R.id.widget_channel_up, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_UP");
        setCommandButton(context, widget, R.id.widget_channel_down, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_DOWN");
        setCommandButton(context, widget, R.id.widget_channel_info, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_INFO");
        setCommandButton(context, widget, R.id.widget_child_safety_lock, "com.draviria.apple1.widget.COMMAND_BUTTON_CHILD_SAFETY");
    }

    /**
     * All buttons use request code 0, so only the distinct action strings keep their
     * PendingIntents from matching and overwriting one another.
     */
    private void setCommandButton(Context context, RemoteViews widget, int widgetId, String action)
    {
        Intent intent = new Intent(context, getProviderClass());
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        widget.setOnClickPendingIntent(widgetId, pendingIntent);
    }

    private void handleChannelClick(Context context, String channelNumber)
    {
        BaseApplication app = (BaseApplication) context.getApplicationContext();
        RemoteService remoteService = app.getRemoteService();
        remoteService.tuneChannel(context, channelNumber);
    }

    /**
     * Maps one action to one RemoteService call and does not check the connection; callers do that
     * first. A null context returns at once, and unknown actions, including REFRESH_ACTION, do
     * nothing.
     */
    private void handleCommand(Context context, String action, String channelNumber)
    {
        if (context == null) {
            return ;
        }

        BaseApplication app = (BaseApplication) context.getApplicationContext();
        RemoteService remoteService = app.getRemoteService();
        if ("com.draviria.apple1.widget.CLICK_ACTION".equals(action)) {
            handleChannelClick(context, channelNumber);
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP".equals(action)) {
            remoteService.volumeUp();
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_VOL_DOWN".equals(action)) {
            remoteService.volumeDown();
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_VOL_MUTE".equals(action)) {
            remoteService.mute();
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action)) {
            remoteService.channelUp(context);
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action)) {
            remoteService.channelDown(context);
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action)) {
            remoteService.sendInfo();
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action)) {
            // Sends the stored child-safety PIN as channel digits, using the stored pre-enter and
            // post-enter flags.
            remoteService.sendChannelDigits(ChildSafety.getChildSafetyPin(context),
                    ChildSafety.isChildSafetyPreEnter(context), ChildSafety.isChildSafetyPostEnter(context));
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_POWER".equals(action)) {
            remoteService.sendPowerOff();
        }
    }

    /**
     * Lists the actions this class handles itself; anything else goes to AppWidgetProvider's own
     * dispatch in onReceive.
     */
    private boolean isCommandAction(String action)
    {
        return ("com.draviria.apple1.widget.CLICK_ACTION".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_DOWN".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_MUTE".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action) ||
               "com.draviria.apple1.widget.REFRESH_ACTION".equals(action) ||
               "com.draviria.apple1.widget.COMMAND_BUTTON_POWER".equals(action));
    }

    @Override
    public void onDevicesFound(List<Device> devices) {}

    @Override
    public void onConnected(Device device)
    {
        // Only the instance that parked a command has pendingContext set, so other listener calls
        // do nothing. The parked command runs once, polling stops, and the context and action are
        // cleared so it cannot run again.
        if (pendingContext != null) {
            handleCommand(pendingContext, pendingAction, pendingChannelNumber);

            BaseApplication app = (BaseApplication) pendingContext.getApplicationContext();
            RemoteService remoteService = app.getRemoteService();
            remoteService.stopPolling();
            pendingContext = null;
            pendingAction = null;
        }
    }

    @Override
    public void onDisconnected()
    {
        // A disconnect discards the parked command without running it and stops polling as well.
        if (pendingContext != null) {
            pendingAction = null;

            BaseApplication app = (BaseApplication) pendingContext.getApplicationContext();
            RemoteService remoteService = app.getRemoteService();
            remoteService.stopPolling();
            pendingContext = null;
            pendingChannelNumber = null;
        }
    }

    @Override
    public void onSearchFinished() {}

    @Override
    public void onDisabled(Context context)
    {
        // Runs when the last widget of this provider is removed. It unregisters the shared
        // observer and removes whichever instance was left listening for a reconnect.
        super.onDisabled(context);

        if (channelObserver != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(channelObserver);
            channelObserver = null;
        }

        BaseApplication app = (BaseApplication) context.getApplicationContext();
        RemoteService remoteService = app.getRemoteService();
        remoteService.removeListener(listening);
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        ContentResolver resolver = context.getContentResolver();
        // The observer is bound to the enabling context and the worker handler.
        // notifyForDescendants is true, so a change to any URI under CONTENT_URI triggers it.
        if (channelObserver == null) {
            channelObserver = new ChannelObserver(context, workerHandler);
        }
        resolver.registerContentObserver(ChannelProvider.CONTENT_URI, true, channelObserver);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (isCommandAction(action)) {
            // A refresh marks the grid of every widget id of this provider as changed, which makes
            // each factory's onDataSetChanged requery its cursor.
            if ("com.draviria.apple1.widget.REFRESH_ACTION".equals(action)) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(getComponentName(context)), R.id.channel_grid);
            } else {
                BaseApplication app = (BaseApplication) context.getApplicationContext();
                RemoteService remoteService = app.getRemoteService();
                // The analytics event is logged for every button or grid click, whether or not a
                // device is connected.
                AnalyticsTracker.logAppWidget();

                if (remoteService.isConnected()) {
                    // Only grid items carry channel_number, through their fill-in intent; for
                    // plain buttons it is null.
                    String channelNumber = intent.getStringExtra("channel_number");
                    handleCommand(context, action, channelNumber);
                } else {
                    // Not connected: remember the command and run it once a device connects
                    if (remoteService.hasSavedDevice()) {
                        // The previous listening instance is removed before this one is added, so
                        // only the newest parked command waits. For example, tapping volume up and
                        // then mute while disconnected leaves only mute to run on connect.
                        pendingAction = action;
                        pendingChannelNumber = intent.getStringExtra("channel_number");
                        remoteService.removeListener(listening);
                        listening = this;
                        remoteService.addListener(this);
                        pendingContext = context;
                        // The command is settled when this instance later receives onConnected or
                        // onDisconnected; both callbacks stop the service's polling.
                        remoteService.refreshState();
                    }
                    super.onReceive(context, intent);
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int i = 0, len = appWidgetIds.length; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views;
            boolean isKeyguard = false;
            // The host category exists only from API 17 onward. On older versions the home layout
            // is always used and isKeyguard stays false.
            if (AppUtils.getSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // A missing category yields -1, which is treated as a home-screen widget.
                int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                isKeyguard = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                int id = isKeyguard ? getLockscreenLayoutId() : getLayoutId();

                views = new RemoteViews(context.getPackageName(), id);
            } else {
                views = new RemoteViews(context.getPackageName(), getLayoutId());
            }

            bindClickIntents(context, views);

            // The adapter intent carries the lock-screen and light flags and the widget id, which
            // the grid factory reads when it is created.
            Intent remoteViewsIntent = new Intent(context, SmartTVWidgetRemoteViewService.class);
            remoteViewsIntent.setAction("com.draviria.apple1.widget.CLICK_ACTION");
            remoteViewsIntent.putExtra("extra_is_keyguard_widget", isKeyguard);
            remoteViewsIntent.putExtra("extra_is_light_widget", isLightWidget());
            remoteViewsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the intent's own URI form into its data makes the intent differ for each
            // widget id, so the system binds a separate factory per widget instead of sharing one.
            remoteViewsIntent.setData(Uri.parse(remoteViewsIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(appWidgetIds[i], R.id.channel_grid, remoteViewsIntent);

            // Template for grid item clicks: a CLICK_ACTION broadcast to this provider, into which
            // each item merges its channel_number. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing matching PendingIntent.
            Intent clickIntent = new Intent(context, getProviderClass());
            clickIntent.setAction("com.draviria.apple1.widget.CLICK_ACTION");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
                context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.channel_grid, clickPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Runs on the worker thread and sends an implicit REFRESH_ACTION broadcast; onReceive turns it
     * into a reload of the grid data.
     */
    class ChannelObserver extends ContentObserver
    {
        private Context context;

        ChannelObserver(Context context, Handler handler)
        {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            Intent intent = new Intent("com.draviria.apple1.widget.REFRESH_ACTION");
            context.sendBroadcast(intent);
        }
    }
}
