/*
 * Drives a home-screen or lockscreen widget of TV remote buttons. onUpdate builds the subclass's
 * layout for each widget, binds the smart-TV icon to the remote activity, and binds each command
 * button to a broadcast back to the subclass's receiver. onReceive takes those broadcasts and,
 * when the remote service is connected, sends the matching command at once. When the service is
 * not connected but a saved device exists, the command and context are parked on the receiving
 * instance, which registers itself as the service's device listener and asks for a state refresh.
 * onConnected then sends the parked command, while onDisconnected drops it.
 */
package com.draviria.apple1.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.TVRemoteActivity;

import java.util.List;

public abstract class RemoteWidgetProvider extends AppWidgetProvider implements DeviceListener {
    /**
     * Action of the command waiting for a connection; set in onReceive, sent and cleared in
     * onConnected, cleared unsent in onDisconnected.
     */
    public String pendingCommand;
    /**
     * Context used to reach the service for the parked command; non-null means a command is
     * waiting, which is the test both connection callbacks make.
     */
    public Context pendingContext;
    /**
     * The instance registered with the remote service for a reconnect. Android makes a new
     * receiver instance for every broadcast, so this is the one to unregister.
     */
    private static RemoteWidgetProvider listening;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own RemoteViews because the layout depends on that widget's
        // host.
        for (int appWidgetId : appWidgetIds) {
            final int layoutResId;
            // Host-category options exist only from API 17; before that, or when the option is
            // absent (default -1), the home-screen layout is used, and only a keyguard host gets
            // the lockscreen layout.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    (appWidgetManager.getAppWidgetOptions(
                            appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) ==
                            AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)) {
                layoutResId = getLockscreenLayoutResId();
            } else {
                layoutResId = getLayoutResId();
            }

            final RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
            bindWidgetButtons(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Binds the same seven targets whatever layout was chosen; the power action is accepted by
     * onReceive, but no button here sends it.
     */
    private void bindWidgetButtons(final Context context, final RemoteViews views) {
        // Bind TV Remote intent to smart TV icon
        final PendingIntent mainRemote = PendingIntent.getActivity(
                context, 0 /* no requestCode */,
                new Intent(context, TVRemoteActivity.class), 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.widget_smart_icon, mainRemote);
        // Bind remote commands
        bindCommandButton(context, views, R.id.widget_vol_up, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP");
        bindCommandButton(context, views, R.id.widget_vol_down, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_DOWN");
        bindCommandButton(context, views, R.id.widget_vol_mute, "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_MUTE");
        bindCommandButton(context, views, R.id.widget_channel_up, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_UP");
        bindCommandButton(context, views, R.id.widget_channel_down, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_DOWN");
        bindCommandButton(context, views, R.id.widget_channel_info, "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_INFO");
        bindCommandButton(context, views, R.id.widget_child_safety, "com.draviria.apple1.widget.COMMAND_BUTTON_CHILD_SAFETY");
    }

    /**
     * The explicit intent targets the subclass's receiver, so a click comes back to onReceive; the
     * action string is all that tells the buttons apart, since request code and extras are the
     * same for each.
     */
    private void bindCommandButton(Context context, RemoteViews views, int resId, String command) {
        final Intent intent = new Intent(context, getReceiverClass());
        intent.setAction(command);
        final PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                context, 0 /* no requestCode */, intent, 0 /* no flags */
        );
        views.setOnClickPendingIntent(resId, actionPendingIntent);
    }

    protected abstract Class<? extends RemoteWidgetProvider> getReceiverClass();
    protected abstract int getLayoutResId();
    protected abstract int getLockscreenLayoutResId();

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last widget of this provider is removed; dropping the registration left by
        // a pending reconnect stops the service calling back into that old receiver.
        RemoteService remoteService = ((BaseApplication) context.getApplicationContext()).getRemoteService();
        remoteService.removeListener(listening);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the command actions are handled here; widget lifecycle broadcasts go to the
        // AppWidgetProvider base, which routes them to onUpdate and onDisabled.
        if (isCommandAction(intent.getAction())) {
            AnalyticsTracker.logAppWidget();
            RemoteService remoteService =
                    ((RemoteApplication) context.getApplicationContext()).getRemoteService();
            if (remoteService.isConnected()) {
                // Any listener left from an earlier wait is removed before sending, so its
                // onConnected can no longer fire a second, older command.
                remoteService.removeListener(listening);
                dispatchCommand(context, intent.getAction());
            } else {
                // Without a saved device there is nothing to reconnect to, so the press is
                // dropped.
                if (remoteService.hasSavedDevice()) {
                    pendingCommand = intent.getAction();
                    // The previous waiting instance is swapped for this one, so at most one
                    // receiver listens and only the latest press is sent after connecting.
                    remoteService.removeListener(listening);
                    listening = this;
                    remoteService.addListener(this);
                    pendingContext = context;
                    // The command is not sent here but later, from onConnected on this instance.
                    remoteService.refreshState();
                }
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Maps an action to one service call; a null context (nothing pending) or an unrecognized
     * action does nothing.
     */
    private void dispatchCommand(Context context, String action) {
        if (context == null) return;
        final RemoteService remoteService =
                ((RemoteApplication) context.getApplicationContext()).getRemoteService();
        if ("com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP".equals(action)) {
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
            // Sends the stored child-safety PIN as channel digits, passing the two stored pre- and
            // post-enter flags through unchanged.
            remoteService.sendChannelDigits(ChildSafety.getChildSafetyPin(context),
                    ChildSafety.isChildSafetyPreEnter(context),
                    ChildSafety.isChildSafetyPostEnter(context));
        } else if ("com.draviria.apple1.widget.COMMAND_BUTTON_POWER".equals(action)) {
            remoteService.sendPowerOff();
        }
    }

    private boolean isCommandAction(String action) {
        // Must list the same actions as dispatchCommand; an action missing here never reaches it.
        return "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_UP".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_DOWN".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_VOL_MUTE".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action)
                || "com.draviria.apple1.widget.COMMAND_BUTTON_POWER".equals(action);
    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // do not care
    }

    @Override
    public void onSearchFinished() {
        // Do not care
    }

    @Override
    public void onConnected(Device device) {
        // Sends the parked command once the link is up, stops the service's polling, then clears
        // both fields so a later connect sends nothing.
        if (pendingContext != null) {
            dispatchCommand(pendingContext, pendingCommand);
            ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteService().stopPolling();
            pendingContext = null;
            pendingCommand = null;
        }
    }

    @Override
    public void onDisconnected() {
        // A failed connection discards the parked command without sending it.
        if (pendingContext != null) {
            pendingCommand = null;
            ((RemoteApplication) pendingContext.getApplicationContext()).getRemoteService().stopPolling();
            pendingContext = null;
        }
    }
}
