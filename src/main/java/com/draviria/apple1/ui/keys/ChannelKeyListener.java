/*
 * Turns taps on the channel keypad into RemoteService calls, chosen by view id. Digit keys don't
 * call the service inside the switch; they store their digit, which is sent once after it. The
 * service is looked up once in the constructor and reused for every event.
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

/**
 * Handles channel, digit, teletext and previous-channel keys. When the setting is on, it also
 * sends a channel switch each time a held key is let go.
 */
public class ChannelKeyListener implements OnClickListener, OnRepeatTouchFinishedListener {

    private final Context context;
    private final RemoteService remoteService;

    /**
     * The Application behind the given context must be a RemoteApplication, or the cast fails. The
     * context itself is kept for reading preferences.
     */
    public ChannelKeyListener(Context applicationContext) {
        super();
        context = applicationContext;
        remoteService = ((RemoteApplication) applicationContext.getApplicationContext())
                .getRemoteService();
    }

    @Override
    public void onRepeatTouchFinished() {
        // Read on each release, so a settings change applies without rebuilding the listener. The
        // preference defaults to off, and VolumeChannelKeyListener reads the same key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean switchChannel = prefs.getBoolean(context.getString(R.string.settings_key_switch_chanel),
                false);
        // sendInfoDelayed is the only call made on release; with the setting off, a release does
        // nothing.
        if (switchChannel) {
            remoteService.sendInfoDelayed();
        }
    }

    @Override
    public void onClick(View v) {
        // -1 marks a non-digit key because 0 is a real digit: channel_key0 sets 0, which passes
        // the check below, so sendDigit(0) is sent.
        int num = -1;
        switch (v.getId()) {
        case R.id.channel_up:
            // A null context is passed here, whereas ScreenBrightnessController passes its
            // activity for the same call.
            remoteService.channelUp(null);
            break;
        case R.id.channel_down:
            remoteService.channelDown(null);
            break;
        case R.id.channel_info:
            remoteService.sendInfo();
            break;
        case R.id.channel_key1:
            num = 1;
            break;
        case R.id.channel_key2:
            num = 2;
            break;
        case R.id.channel_key3:
            num = 3;
            break;
        case R.id.channel_key4:
            num = 4;
            break;
        case R.id.channel_key5:
            num = 5;
            break;
        case R.id.channel_key6:
            num = 6;
            break;
        case R.id.channel_key7:
            num = 7;
            break;
        case R.id.channel_key8:
            num = 8;
            break;
        case R.id.channel_key9:
            num = 9;
            break;
        case R.id.channel_key0:
            num = 0;
            break;
        case R.id.channel_key_txt:
            remoteService.sendTeletext();
            break;
        case R.id.channel_key_pre_ch:
            remoteService.sendPreviousChannel();
            break;
        // Unknown ids leave num at -1, so nothing is sent.
        default:
            break;
        }
        if (num != -1) {
            remoteService.sendDigit(num);
        }
    }

}
