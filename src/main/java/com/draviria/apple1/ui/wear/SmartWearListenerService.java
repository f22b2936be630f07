/*
 * Receives messages from the wearable and routes them by path. "/tv_command" carries a
 * remote-control command, "/tv_channels" carries a channel to tune, and "/remote_control" with
 * "control_sync_channels" triggers a channel upload through ChannelSyncClient. The payload is
 * decoded as a string with the platform default charset. Commands for the TV are dropped silently
 * when the remote service has no connection; nothing is queued for later.
 */
package com.draviria.apple1.ui.wear;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.service.RemoteService;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class SmartWearListenerService extends WearableListenerService
{
    @Override
    public void onMessageReceived(MessageEvent event)
    {
        dispatchMessage(event.getPath(), event.getData());
    }

    private void dispatchMessage(String path, byte[] data)
    {
        // Paths or messages that match no branch below are ignored without any reply.
        String message = new String(data);

        if ("/tv_command".equals(path)) {
            AnalyticsTracker.logWearableButtonClicked();
            dispatchTvCommand(message);
        } else if ("/remote_control".equals(path)) {
            if ("control_sync_channels".equals(message)) {
                // Only the first sync marks the wearable as set up and logs the setup event; every
                // sync logs the started event.
                if (!AppUtils.isWearableSetup(this)) {
                    AppUtils.setWearableSetup(this);
                    AnalyticsTracker.logWearableSetup();
                }

                // The service is passed as the context, but the client is built on the application
                // context.
                ChannelSyncClient syncClient = ChannelSyncClient.getInstance(this);
                syncClient.syncChannels(this);
                AnalyticsTracker.logWearableStarted();
            }
        } else if ("/tv_channels".equals(path)) {
            AnalyticsTracker.logWearableChannelClicked();
            handleChannelList(message);
        }
    }

    private void dispatchTvCommand(String command)
    {
        BaseApplication app = (BaseApplication) getApplication();
        RemoteService remoteService = app.getRemoteService();
        if (!remoteService.isConnected()) {
            return ;
        }

        // Unmatched command strings do nothing. Media next maps to the alternate fast-forward call
        // and media prev to the alternate rewind call.
        if ("command_channel_up".equals(command)) {
            remoteService.channelUp(app);
        } else if ("command_channel_down".equals(command)) {
            remoteService.channelDown(app);
        } else if ("command_volume_up".equals(command)) {
            remoteService.volumeUp();
        } else if ("command_volume_down".equals(command)) {
            remoteService.volumeDown();
        } else if ("command_volume_mute".equals(command)) {
            remoteService.mute();
        } else if ("command_media_next".equals(command)) {
            remoteService.sendFastForwardAlt();
        } else if ("command_media_stop".equals(command)) {
            remoteService.sendStop();
        } else if ("command_media_prev".equals(command)) {
            remoteService.sendRewindAlt();
        } else if ("command_media_pause".equals(command)) {
            remoteService.sendPause();
        } else if ("command_media_play".equals(command)) {
            remoteService.sendPlay();
        }
    }

    private void handleChannelList(String message)
    {
        BaseApplication app = (BaseApplication) getApplication();
        RemoteService remoteService = app.getRemoteService();
        if (remoteService.isConnected()) {
            // The message text is handed to the service unchanged as the channel to tune.
            remoteService.tuneChannel(app, message);
        }
    }
}
