/*
 * Serves a combined keypad of channel up, down and info plus volume up, down and mute, each mapped
 * by view id to one RemoteService call. It has no digit keys, and release of a held key is handled
 * as in ChannelKeyListener.
 */
package com.draviria.apple1.ui.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.views.OnRepeatTouchFinishedListener;

public class VolumeChannelKeyListener implements OnClickListener, OnRepeatTouchFinishedListener {

    private final Context context;
    private final RemoteService remoteService;

    /**
     * The Application behind the context must be a RemoteApplication; the context is kept for
     * preference reads on each release.
     */
    public VolumeChannelKeyListener(Context applicationContext) {
        super();
        context = applicationContext;
        remoteService = ((RemoteApplication) applicationContext.getApplicationContext())
                .getRemoteService();
    }

    @Override
    public void onRepeatTouchFinished() {
        // Same preference and default as ChannelKeyListener.onRepeatTouchFinished. Keep the two
        // in step so both panels behave alike.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean switchChannel = prefs.getBoolean(context.getString(R.string.settings_key_switch_chanel),
                false);
        // With the setting off, a release sends nothing.
        if (switchChannel) {
            remoteService.sendInfoDelayed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.channel_up:
                // Channel calls pass a null context, as in ChannelKeyListener.
                remoteService.channelUp(null);
                break;
            case R.id.channel_down:
                remoteService.channelDown(null);
                break;
            case R.id.channel_info:
                remoteService.sendInfo();
                break;
            case R.id.vol_up:
                remoteService.volumeUp();
                break;
            case R.id.vol_down:
                remoteService.volumeDown();
                break;
            case R.id.vol_mute:
                remoteService.mute();
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }
}
