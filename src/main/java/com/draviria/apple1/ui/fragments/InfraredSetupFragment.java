/*
 * Central setup screen for four infrared device slots (TV, cable box, hifi and media), each with a
 * selection button labelled by the chosen profile, a power button and a delete button. A selection
 * button opens InfraredDeviceSelectionFragment with this fragment as target. Its pick comes back
 * through loadDevice, which asks AppRepository to download the profile, and the DownloadListener
 * callbacks put it into the IrDeviceCache and refresh the buttons. Short presses on power flip a
 * profile's enabled flag, and long presses send its power-off code. Confirm rebuilds the codes,
 * switches the remote service to the infrared device and finishes the activity after an
 * interstitial ad.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.DownloadListener;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.infrared.profile.IrController;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.DeviceModel;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.FragmentScreenActivity;

import java.util.ArrayList;

public class InfraredSetupFragment extends AdBannerFragment
        implements OnClickListener, OnLongClickListener, DownloadListener {
    /**
     * Profile cache shared with the IR controller. It is the controller's code provider, cast in
     * onAttach, and confirmSetup hands it back to the controller.
     */
    private IrDeviceCache irDeviceManager;
    private IrController irSender;
    private Context appContext;
    private ImageButton tvPowerButton, cableBoxPowerButton;
    private View confirmButton, tvDeleteButton, cableBoxDeleteButton, hifiDeleteButton, mediaDeleteButton;
    private ImageButton mediaPowerButton;
    private ImageButton hifiPowerButton;
    private Button tvButton, cableBoxButton, hifiButton, mediaButton;
    /**
     * Shows the number reported by onDownloadCountChanged; it is hidden when that number is zero
     * or less.
     */
    private TextView downloadCounter;
    private View configureButton;
    private AppRepository deviceRegistry;
    private RemoteService remoteService;

    /**
     * Refreshes all eight slot views from the cache. It is called on view creation, after a delete
     * and after a download.
     */
    private void updateButtons() {
        updateButtonText(tvButton, DeviceType.TV);
        updateButtonText(cableBoxButton, DeviceType.CABLE_BOX);
        updateButtonText(hifiButton, DeviceType.HIFI);
        updateButtonText(mediaButton, DeviceType.MEDIA);

        updateButtonImage(tvPowerButton, DeviceType.TV);
        updateButtonImage(cableBoxPowerButton, DeviceType.CABLE_BOX);
        updateButtonImage(hifiPowerButton, DeviceType.HIFI);
        updateButtonImage(mediaPowerButton, DeviceType.MEDIA);
    }

    /**
     * Labels the slot as "manufacturer - model" when a profile is cached, otherwise with the
     * no-selection text. A cached but empty profile is still named.
     */
    private void updateButtonText(Button b, DeviceType deviceType) {
        if (b == null) return;
        if (irDeviceManager == null) return;

        XmlRemoteProfile device;
        device = irDeviceManager.getDevice(deviceType);
        if (device != null) {
            b.setText(device.getManufacturer() + " - " + device.getModel());
        } else {
            b.setText(R.string.ir_device_no_selection);
        }
    }

    /**
     * The online image needs a cached, non-empty and enabled profile; every other case shows
     * offline.
     */
    private void updateButtonImage(ImageButton b, DeviceType deviceType) {
        if (b == null) return;
        if (irDeviceManager == null) return;

        XmlRemoteProfile device;
        device = irDeviceManager.getDevice(deviceType);

        if ( device != null && !device.isEmpty()) {
            b.setImageResource(device.getEnabled() ? R.drawable.shutdown_online : R.drawable.shutdown_offline);
        } else {
            b.setImageResource(R.drawable.shutdown_offline);
        }
    }

    /**
     * Maps a slot type to its selection button. Any other DeviceType leaves b null, and nothing
     * changes.
     */
    private void setButtonText(DeviceType deviceType, String text) {
        Button b=null;
        switch (deviceType) {
            case TV:
                b = tvButton;
                break;
            case CABLE_BOX:
                b = cableBoxButton;
                break;
            case HIFI:
                b = hifiButton;
                break;
            case MEDIA:
                b = mediaButton;
                break;
        }
        if (b != null) { b.setText(text); }
    }

    /**
     * type is a DeviceType name. It is stored twice: as the requested slot, and as a true flag
     * under its own key, so the selection screen starts with that type's toggle checked.
     */
    private void openDeviceSelection(String type) {
        Fragment fragment = new InfraredDeviceSelectionFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString(InfraredDeviceSelectionFragment.REQUEST_DEVICE_TYPE, type);
        bundle.putBoolean(type, true);

        // set fragment arguments
        fragment.setTargetFragment(this, 0);
        fragment.setArguments(bundle);

        // execute fragment
        transaction.replace(R.id.fragment_container, fragment);
        // With addToBackStack, a pop from the selection screen brings this screen back.
        transaction.addToBackStack(InfraredDeviceSelectionFragment.class.getSimpleName());
        transaction.commit();
    }

    private void openKeySetup() {
        Fragment fragment = new InfraredKeySetupFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Key setup gets no arguments; it reads everything it needs from the cache.
        fragment.setTargetFragment(this, 0);

        // execute fragment
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(InfraredKeySetupFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * Only a cached, non-empty profile can be switched. The new state goes both into the profile
     * and, through ChannelFiles, into a per-type flag. Example: an enabled TV profile becomes
     * disabled, and the TV flag is set to false.
     */
    private void togglePower(DeviceType deviceType) {
        XmlRemoteProfile device;
        device = irDeviceManager.getDevice(deviceType);
        if (device != null && !device.isEmpty() ) {
            boolean enabled = device.getEnabled();
            device.setEnabled(!enabled);
            ChannelFiles.setChannelFlag(appContext, deviceType, !enabled);
        }
    }

    private void confirmSetup() {
        // reloadCodes decides the branch. On true, any connected non-infrared device is powered
        // off, then the controller takes the cache and the service is pointed at the IR device. On
        // false, only an already connected IR session is reset. Both branches end in finishSetup.
        if (irDeviceManager.reloadCodes(appContext)) {
            releaseNonInfraredDevice();
            irSender.setCodeProvider(irDeviceManager);
            remoteService.setDevice(Device.getIRDevice());
        } else {
            resetIrSession();
        }
        finishSetup();
    }

    /**
     * Sends only the first of the profile's power-off codes. It returns true whenever such a code
     * exists, even if sending threw. It returns false for a missing or empty profile, or when
     * there is no power-off code.
     */
    private boolean sendPowerOff(DeviceType deviceType) {
        XmlRemoteProfile device;
        device = irDeviceManager.getDevice(deviceType);
        if (device != null && !device.isEmpty()) {
            ArrayList<IrCode> powerCodes = device.getCodes(IrKey.KEY_POWEROFF);
            if (powerCodes != null && powerCodes.size() > 0) {
                IrCode irCode = powerCodes.get(0);
                try {
                    irSender.sendCode(irCode);
                } catch (Exception ignored) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Powers off the connected device only when it is not an infrared one; with nothing connected,
     * nothing happens.
     */
    private void releaseNonInfraredDevice() {
        Device device = remoteService.getConnectedDevice();
        if (device != null) {
            if (!device.isInfraRedDevice()) {
                remoteService.powerOff();
            }
        }
    }

    /**
     * Removes the cached profile and its channel data for the type, then refreshes every slot from
     * the cache.
     */
    private void deleteDevice(final DeviceType deviceType) {
        irDeviceManager.removeDevice(deviceType);
        ChannelFiles.deleteChannelData(appContext, deviceType);
        updateButtons();
    }

    private void resetIrSession() {
        Device device = remoteService.getConnectedDevice();
        if (device != null ) {
            if (device.isInfraRedDevice()) {
                irSender.reset();
            }
        }
    }

    /**
     * Both confirm branches end here; finishing the activity closes this screen along with it.
     */
    private void finishSetup() {
        AdManager.showInterstitial(appContext, AdPlacement.CONNECTION_INTERSTITIAL);
        getActivity().finish();
    }

    @Override
    public void onFailure(DeviceType deviceType) {
        // isAdded guards getString, which needs an attached fragment. When detached, the slot
        // keeps its loading text.
        if (isAdded()) {
            setButtonText(deviceType, getString(R.string.ir_device_no_selection));
        }
    }

    @Override
    public void onConfigDownloaded(DeviceType deviceType, XmlRemoteProfile config) {
        // The profile's file is already saved, so it is cached and counted even while the
        // selection screen still covers this one; the slot shows it when the view is rebuilt.
        irDeviceManager.putDevice(deviceType, config);
        // Each successful download is counted under the profile name.
        deviceRegistry.incrementIrDownloads(config.getName());
        // Views are refreshed only while attached; otherwise updateButtons runs from onCreateView
        // when the screen is rebuilt.
        if (isAdded()) {
            updateButtons();
        }
    }

    @Override
    public void onDownloadCountChanged(final Integer count) {
        // The change is posted with runOnUiThread so it touches views on the main thread,
        // whichever thread reports the count. A missing, finishing or detached host skips it.
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && this.isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: a count of 3 shows "3", while 0 hides the counter but, being
                    // INVISIBLE, keeps its space in the layout.
                    if (count > 0) {
                        downloadCounter.setVisibility(View.VISIBLE);
                        downloadCounter.setText(String.valueOf(count));
                    } else {
                        downloadCounter.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Called by the selection screen on its target. deviceType must be a DeviceType constant name,
     * or valueOf throws IllegalArgumentException. The slot shows the loading text until
     * onConfigDownloaded or onFailure replaces it.
     */
    public void loadDevice(String deviceType, DeviceModel device) {
        DeviceType dt =DeviceType.valueOf(deviceType);
        setButtonText(dt, getString(R.string.ir_device_loading));
        deviceRegistry.downloadIrConfig(dt, device,this, true );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        appContext = activity.getApplicationContext();

        RemoteApplication app = (RemoteApplication)activity.getApplication();

        deviceRegistry = app.getAuthenticator();

        irSender = app.getIrController();

        // The controller's code provider must be an IrDeviceCache for this cast to succeed.
        irDeviceManager = (IrDeviceCache)irSender.getCodeProvider();
        remoteService = app.getRemoteService();
    }

    @Override
    public void onClick(View v) {
        // Setup buttons open the selection screen for their slot, delete buttons clear it, and
        // power presses refresh only that slot's image after toggling.
        switch (v.getId()) {
            case R.id.ir_device_tv_setup_button:
                openDeviceSelection(DeviceType.TV.name());
                break;
            case R.id.ir_device_tv_power:
                togglePower(DeviceType.TV);
                updateButtonImage(tvPowerButton, DeviceType.TV);
                break;
            case R.id.ir_device_cable_box_setup_button:
                openDeviceSelection(DeviceType.CABLE_BOX.name());
                break;
            case R.id.ir_device_cable_box_power:
                togglePower(DeviceType.CABLE_BOX);
                updateButtonImage(cableBoxPowerButton, DeviceType.CABLE_BOX);
                break;
            case R.id.ir_device_audio_setup_button:
                openDeviceSelection(DeviceType.HIFI.name());
                break;
            case R.id.ir_device_audio_power:
                togglePower(DeviceType.HIFI);
                updateButtonImage(hifiPowerButton, DeviceType.HIFI);
                break;
            case R.id.ir_device_player_setup_button:
                openDeviceSelection(DeviceType.MEDIA.toString());
                break;
            case R.id.ir_device_player_power:
                togglePower(DeviceType.MEDIA);
                updateButtonImage(mediaPowerButton,DeviceType.MEDIA);
                break;
            case R.id.ir_device_tv_delete:
                deleteDevice(DeviceType.TV);
                break;
            case R.id.ir_device_cable_box_delete:
                deleteDevice(DeviceType.CABLE_BOX);
                break;
            case R.id.ir_device_player_delete:
                deleteDevice(DeviceType.MEDIA);
                break;
            case R.id.ir_device_audio_delete:
                deleteDevice(DeviceType.HIFI);
                break;
            case R.id.ir_setup_configure_button:
                openKeySetup();
                break;
            case R.id.ir_setup_confirm_button:
                confirmSetup();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The inflater is cloned with a theme wrapper, so the layout is styled by
        // theme_dialog_remote rather than the plain activity theme.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(
                getActivity(), R.style.theme_dialog_remote));

        view = localInflater.inflate(R.layout.ir_setup_fragment, container, false);

        setupBanner(view, AdPlacement.IR_SETUP_BANNER);

        tvButton = (Button)view.findViewById(R.id.ir_device_tv_setup_button);
        tvButton.setOnClickListener(this);

        cableBoxButton = (Button)view.findViewById(R.id.ir_device_cable_box_setup_button);
        cableBoxButton.setOnClickListener(this);

        hifiButton = (Button)view.findViewById(R.id.ir_device_audio_setup_button);
        hifiButton.setOnClickListener(this);

        mediaButton = (Button)view.findViewById(R.id.ir_device_player_setup_button);
        mediaButton.setOnClickListener(this);

        tvPowerButton = (ImageButton)view.findViewById(R.id.ir_device_tv_power);
        // Each power button takes both listeners; onLongClick's result decides whether the click
        // also runs.
        tvPowerButton.setOnLongClickListener(this);
        tvPowerButton.setOnClickListener(this);

        cableBoxPowerButton = (ImageButton)view.findViewById(R.id.ir_device_cable_box_power);
        cableBoxPowerButton.setOnLongClickListener(this);
        cableBoxPowerButton.setOnClickListener(this);

        hifiPowerButton = (ImageButton)view.findViewById(R.id.ir_device_audio_power);
        hifiPowerButton.setOnLongClickListener(this);
        hifiPowerButton.setOnClickListener(this);

        mediaPowerButton = (ImageButton)view.findViewById(R.id.ir_device_player_power);
        mediaPowerButton.setOnLongClickListener(this);
        mediaPowerButton.setOnClickListener(this);

        tvDeleteButton = view.findViewById(R.id.ir_device_tv_delete);
        tvDeleteButton.setOnClickListener(this);

        cableBoxDeleteButton = view.findViewById(R.id.ir_device_cable_box_delete);
        cableBoxDeleteButton.setOnClickListener(this);

        hifiDeleteButton = view.findViewById(R.id.ir_device_audio_delete);
        hifiDeleteButton.setOnClickListener(this);

        mediaDeleteButton = view.findViewById(R.id.ir_device_player_delete);
        mediaDeleteButton.setOnClickListener(this);

        configureButton = view.findViewById(R.id.ir_setup_configure_button);
        configureButton.setOnClickListener(this);

        confirmButton = view.findViewById(R.id.ir_setup_confirm_button);
        confirmButton.setOnClickListener(this);

        // The counter gets no listener; it changes only through onDownloadCountChanged.
        downloadCounter = (TextView)view.findViewById(R.id.configuration_download_counter);
        // Labels and power images are filled once all views exist, since the update methods skip
        // null views.
        updateButtons();
        return view;
    }

    /**
     * Returning true consumes the press, so the short-click toggle does not also fire. When it
     * returns false, for example for a TV profile with no power-off code, Android still delivers
     * onClick on release, and the enabled flag flips as for a short press.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result;
        switch (v.getId()) {
            case R.id.ir_device_tv_power:
                result = sendPowerOff(DeviceType.TV);
                break;
            case R.id.ir_device_cable_box_power:
                result = sendPowerOff(DeviceType.CABLE_BOX);
                break;
            case R.id.ir_device_player_power:
                result = sendPowerOff(DeviceType.MEDIA);
                break;
            case R.id.ir_device_audio_power:
                result = sendPowerOff(DeviceType.HIFI);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        // Back presses are blocked each time this screen starts, undoing the unblock done in the
        // selection screen's onStart.
        super.onStart();

        ((FragmentScreenActivity)getActivity()).setBackPressBlocked(true);
        // Registered here and removed in onStop, so the repository's listener list holds this
        // screen only while it is started.
        deviceRegistry.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        deviceRegistry.removeListener(this);
    }
}
