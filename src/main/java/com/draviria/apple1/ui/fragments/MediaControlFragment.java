/*
 * Media key pad whose buttons each call one RemoteService method, such as play, pause, rewind or
 * the channel list. The service comes from the application behind the context passed to the
 * constructor. When any call throws, the exception is swallowed and the service reference is
 * fetched again from that context for the next press. Rewind and fast forward also get a shared
 * MediaKeyListener for long presses.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.keys.MediaKeyListener;

public class MediaControlFragment extends Fragment implements OnClickListener {
    /**
     * Filled by the context constructor and fetched again in onClick after a failed call.
     */
    private RemoteService remoteService;
    private Context context;

    /**
     * The framework recreates fragments through a no-argument constructor; this one sets neither
     * field.
     */
    public MediaControlFragment() {

    }

    /**
     * The given context is kept, and its application, which must be a RemoteApplication, supplies
     * the service.
     */
    public MediaControlFragment( Context applicationContext) {
        this.context = applicationContext;
        remoteService = ((RemoteApplication)applicationContext.getApplicationContext()).getRemoteService();
    }


    /**
     * Fourteen keys share this fragment as click listener and are told apart by view id in
     * onClick.
     */
    private void bindMediaKeys(View padView) {
        padView.findViewById(R.id.channel_key_ch_list).setOnClickListener(this);
        padView.findViewById(R.id.media_key_3d).setOnClickListener(this);
        padView.findViewById(R.id.media_key_social).setOnClickListener(this);
        padView.findViewById(R.id.media_key_ad).setOnClickListener(this);
        padView.findViewById(R.id.media_key_subt).setOnClickListener(this);
        padView.findViewById(R.id.media_key_emanual).setOnClickListener(this);
        padView.findViewById(R.id.media_key_psize).setOnClickListener(this);
        padView.findViewById(R.id.channel_media_p).setOnClickListener(this);
        padView.findViewById(R.id.media_key_rew).setOnClickListener(this);
        padView.findViewById(R.id.media_key_pause).setOnClickListener(this);
        padView.findViewById(R.id.media_key_fwd).setOnClickListener(this);
        padView.findViewById(R.id.media_key_rec).setOnClickListener(this);
        padView.findViewById(R.id.media_key_play).setOnClickListener(this);
        padView.findViewById(R.id.media_key_stop).setOnClickListener(this);
        // A long press winds on or back further.
        MediaKeyListener longPress = new MediaKeyListener(padView.getContext());
        padView.findViewById(R.id.media_key_rew).setOnLongClickListener(longPress);
        padView.findViewById(R.id.media_key_fwd).setOnLongClickListener(longPress);
    }

    @Override
    public void onClick(View v) {
        try {
            // Each listed id maps to exactly one service call; an id not listed does nothing.
            switch (v.getId()) {
                case R.id.channel_media_p:
                    remoteService.sendWLink();
                    break;
                case R.id.media_key_3d:
                    remoteService.sendPanelChannelDown();
                    break;
                case R.id.channel_key_ch_list:
                    remoteService.showChannelList();
                    break;
                case R.id.media_key_ad:
                    remoteService.sendAd();
                    break;
                case R.id.media_key_social:
                    remoteService.sendTurbo();
                    break;
                case R.id.media_key_subt:
                    remoteService.sendSubtitle();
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

            }
        } catch (Exception e) {
            // Any exception from a call lands here and that press is dropped. The service is then
            // looked up again from the stored context for the next press; without a context, the
            // old reference stays.
            if (context != null) {
                remoteService = ((RemoteApplication)context.getApplicationContext()).getRemoteService();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloned with a ContextThemeWrapper, so the pad is styled by theme_dialog_remote.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(
                getActivity(), R.style.theme_dialog_remote));

        View view = localInflater.inflate(R.layout.media_control_pad, container, false);
        // Keys are bound on the freshly inflated pad each time the view is created.
        bindMediaKeys(view);
        return view;
    }
}
