/*
 * Maps taps on volume and media keys to one RemoteService call each. Long presses on rewind and
 * fast forward send alternate commands instead. Keys are paired with commands case by case by view
 * id, so reassigning a key means editing its case body.
 */
package com.draviria.apple1.ui.keys;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;

public class MediaKeyListener implements OnClickListener, OnLongClickListener {

    private final RemoteService remoteService;

    /**
     * Only the RemoteService is kept; the context is used once to reach it through
     * RemoteApplication, whose type the cast requires.
     */
    public MediaKeyListener(Context context) {
        super();
        remoteService = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.vol_up:
            remoteService.volumeUp();
            break;
        case R.id.vol_down:
            remoteService.volumeDown();
            break;
        case R.id.vol_mute:
            remoteService.mute();
            break;
        case R.id.media_key_3d:
            remoteService.sendPanelChannelDown();
            break;
        case R.id.media_key_social:
            remoteService.sendTurbo();
            break;
        case R.id.media_key_emanual:
            remoteService.sendTopMenu();
            break;
        case R.id.media_key_psize:
            remoteService.sendPictureSize();
            break;
        case R.id.media_key_rew:
            remoteService.sendRewind();
            break;
        case R.id.media_key_fwd:
            remoteService.sendFastForward();
            break;
        case R.id.media_key_pause:
            remoteService.sendPause();
            break;
        case R.id.media_key_play:
            remoteService.sendPlay();
            break;
        case R.id.media_key_stop:
            remoteService.sendStop();
            break;
        case R.id.media_key_rec:
            remoteService.sendRecord();
            break;
        case R.id.media_key_search:
            remoteService.sendSearch();
            break;
        case R.id.media_key_ad_subt:
            remoteService.sendSubtitleToggle();
            break;
        // Unlisted ids send nothing.
        default:
            break;
        }

    }

    /**
     * Returns true only for rewind and fast forward. That consumes the press, so the plain rewind
     * or fast-forward click is not sent as well. For any other key it returns false, and Android
     * then delivers the normal click handled by onClick.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = true;
        switch (v.getId()) {
        case R.id.media_key_rew:
            remoteService.sendRewindAlt();
            break;
        case R.id.media_key_fwd:
            remoteService.sendFastForwardAlt();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
