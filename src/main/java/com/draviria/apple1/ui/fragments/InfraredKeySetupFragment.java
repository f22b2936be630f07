/*
 * Screen for mapping remote keys to infrared codes, shown as one list with a heading row before
 * each key group. The mappings come from, and go back to, the IrDeviceCache held by the app's IR
 * controller. onCreateView loads them into the adapter, reset clears the store and reloads it, and
 * confirm saves the adapter's mappings and pops the screen. Four labels show whether a TV, cable
 * box, hifi or media profile is present and enabled.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKeyLayouts;
import com.draviria.apple1.remote.IrKeyLayouts.IrKeyItem;
import com.draviria.apple1.ui.IrKeySetupAdapter;

import java.util.ArrayList;

public class InfraredKeySetupFragment extends AdBannerFragment implements OnClickListener {
    private IrKeySetupAdapter keyAdapter;

    /**
     * Taken from the IR controller's code provider, which must be an IrDeviceCache or the cast in
     * onCreateView fails.
     */
    private IrDeviceCache deviceManager;
    private Context appContext;

    /**
     * Clears the stored map first, then reloads it, so the adapter shows whatever loadMap returns
     * for an emptied store. The screen stays open.
     */
    private void resetKeys() {
        deviceManager.clearStore(appContext);
        keyAdapter.setKeyMappings(deviceManager.loadMap(appContext));
    }

    /**
     * Shows enabledImage only for a profile that exists and is enabled; a missing or disabled
     * profile gets disabledImage. A null view or manager leaves the label untouched.
     */
    private void updateLabel(ImageView label, IrDeviceCache manager, DeviceType deviceType, int enabledImage, int disabledImage) {
        if (label == null) return;
        if (manager == null) return;

        XmlRemoteProfile device;
        device = manager.getDevice(deviceType);
        if (device != null && device.getEnabled()) {
            label.setImageResource(enabledImage);
        } else {
            label.setImageResource(disabledImage);
        }
    }

    private void confirmKeys() {
        // Edits made in the adapter are written to the store only here.
        deviceManager.saveMap(appContext, keyAdapter.getKeyMappings());
    }

    private void closeFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // appContext must be set here, because onCreateView reads it to reach the application and
        // the cache.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ir_key_setup_confirm_button:
                confirmKeys();
                closeFragment();
                break;
            case R.id.ir_key_setup_reset_button:
                // Reset keeps the screen open, so the cleared mappings can be edited again.
                resetKeys();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.ir_key_setup_fragment, container, false);

        setupBanner(view, AdPlacement.IR_KEY_SETUP_BANNER);

        View resetButton = view.findViewById(R.id.ir_key_setup_reset_button);
        resetButton.setOnClickListener(this);

        View confirmButton = view.findViewById(R.id.ir_key_setup_confirm_button);
        confirmButton.setOnClickListener(this);

        // Each section is a heading item with no key, made by IrKeyItem.of(null, title), followed
        // by that section's keys. The order of the add calls below is the order handed to the
        // adapter.
        ArrayList<IrKeyItem> keyList = new ArrayList<>();

        // channel keys
        keyList.add(IrKeyItem.of(null, R.string.ir_key_section_channels));
        keyList.addAll(IrKeyLayouts.getChannelKeys());

        // keys for smart devices
        keyList.add(IrKeyItem.of(null, R.string.ir_key_section_smart));
        keyList.addAll(IrKeyLayouts.getSmartKeys());

        // keys for audio devices
        keyList.add(IrKeyItem.of(null, R.string.ir_key_section_audio));
        keyList.addAll(IrKeyLayouts.getAudioKeys());

        // keys for media player
        keyList.add(IrKeyItem.of(null, R.string.ir_key_section_media));
        keyList.addAll(IrKeyLayouts.getMediaKeys());

        // tv keys
        keyList.add(IrKeyItem.of(null, R.string.ir_key_section_tv));
        keyList.addAll(IrKeyLayouts.getTvKeys());

        deviceManager = (IrDeviceCache)((RemoteApplication)appContext.getApplicationContext()).getIrController().getCodeProvider();
        // The adapter gets the stored map at creation, so mappings saved earlier show at once.
        keyAdapter = new IrKeySetupAdapter(appContext, 0, keyList, deviceManager.loadMap(appContext));

        ListView list = (ListView)view.findViewById(R.id.key_setup_list);
        list.setAdapter(keyAdapter);

        ImageView label;
        label = (ImageView)view.findViewById(R.id.lable_tv);
        // Labels are set once per view creation and do not follow later changes to the profiles.
        updateLabel(label, deviceManager, DeviceType.TV, R.drawable.device_tv_active, R.drawable.device_tv_inactive);

        label = (ImageView)view.findViewById(R.id.lable_cable);
        updateLabel(label, deviceManager, DeviceType.CABLE_BOX, R.drawable.device_cable_active, R.drawable.device_cable_inactive);

        label = (ImageView)view.findViewById(R.id.lable_hifi);
        updateLabel(label, deviceManager, DeviceType.HIFI, R.drawable.device_hifi_active, R.drawable.device_hifi_inactive);

        label = (ImageView)view.findViewById(R.id.lable_media);
        updateLabel(label, deviceManager, DeviceType.MEDIA, R.drawable.device_media_active, R.drawable.device_media_inactive);

        return view;
    }
}
