/*
 * Builds the screen where the user picks how to reach the TV: a network button, an infrared button
 * shown only when the IR controller has a local device, and one button per available IR device
 * manager. Picking one replaces the content of fragment_container with the matching setup
 * fragment. The fragment registers with RemoteService and IrController in onCreateView and
 * unregisters in onDestroyView. Their events all end in updateConnectionState, which refreshes the
 * state and type labels. appContext is set in onAttach and must be present before onCreateView
 * runs, and onClick clears interstitialPending, which onDestroyView checks.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.infrared.profile.IrCallback;
import com.draviria.apple1.infrared.profile.IrController;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.views.TwoLineButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TvConnectionFragment extends AdBannerFragment implements OnClickListener, IrCallback,
        DeviceListener {

    // Stays true until the user picks a connection type; an interstitial is shown otherwise.
    private AtomicBoolean interstitialPending = new AtomicBoolean(true);
    /**
     * Both come from RemoteApplication in onCreateView and stay null until then; onDestroyView
     * unregisters from them, so it relies on onCreateView having run.
     */
    private IrController irController;
    private RemoteService remoteService;
    /**
     * Container that addDeviceButtons appends one button per device manager to.
     */
    private LinearLayout buttonPanel;
    private Context appContext;
    private TextView stateText;
    private TextView typeText;

    /**
     * Returns null for a null manager, which addDeviceButtons skips. The button is tagged with the
     * manager's IrType. onClick treats any tagged view as one of these buttons and casts its tag
     * to IrType, so the fixed network and infrared buttons must stay untagged.
     */
    private View createDeviceButton(final IrDeviceManager manager) {
        TwoLineButton btn = null;
        if (manager != null) {
            LayoutInflater inflater = LayoutInflater.from(appContext);
            btn = (TwoLineButton) inflater.inflate(R.layout.connection_button, null);
            btn.setTitle(manager.getType().getNameRes());
            btn.setDescription(manager.getType().getDescRes());
            btn.setTag(manager.getType());
            btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            btn.setOnClickListener(this);
        }
        return btn;
    }

    /**
     * The layout may lack this button, hence the null check. The click listener is attached only
     * when the controller reports a local infrared device; otherwise the button is hidden with
     * GONE and takes no space.
     */
    private void updateInfraredButton(View v) {
        View btn = v.findViewById(R.id.dialog_selection_infrared_button);
        if (btn != null) {
            if (((RemoteApplication) appContext.getApplicationContext()).getIrController().hasLocalDevice()) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The chosen IrType travels as its enum name string under the EXTRA_EXTERNAL_DEVICE_MANAGER
     * key. No addToBackStack call is made, so Back does not return here, and this fragment's
     * onDestroyView runs once the replacement happens.
     */
    private void openExternalDevice(String type) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ExternalDeviceConfigFragment fragment = new ExternalDeviceConfigFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", type);
        fragment.setArguments(args);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    /**
     * The isAdded guard is needed because listener callbacks can arrive while the fragment is
     * detached, when getString and getResources cannot be used. With no device, the screen shows
     * not connected and the type "-". An infrared device shows its IrType name, or an empty type
     * if there is none, and counts as connected only when the controller is both enabled and
     * ready. Any other device shows its host name and always counts as connected.
     */
    private void updateConnectionState() {
        int color = R.color.tv_connection_device_connected;
        String stateString;
        if (isAdded()) {
            Device device = remoteService.getConnectedDevice();
            if (device != null) {
                if (device.isInfraRedDevice()) {
                    IrType type = irController.getIrType();
                    if (type != null) {
                        typeText.setText(getString(type.getNameRes()));
                    } else {
                        typeText.setText("");
                    }

                    if (irController.isEnabled()) {
                        if (irController.isReady()) {
                            stateString = getString(R.string.tv_connection_fragment_state_connected);
                        } else {
                            color = R.color.tv_connection_device_not_connected;
                            stateString = getString(R.string.tv_connection_fragment_state_not_connected);
                        }
                    } else {
                        color = R.color.tv_connection_device_not_connected;
                        stateString = getString(R.string.tv_connection_fragment_state_not_connected);
                    }

                } else {
                    String hostName = device.getHostName();
                    typeText.setText(hostName);
                    stateString = getString(R.string.tv_connection_fragment_state_connected);
                }

            } else {
                color = R.color.tv_connection_device_not_connected;
                stateString = getString(R.string.tv_connection_fragment_state_not_connected);
                typeText.setText("-");
            }

            // color holds a resource id, so it is resolved to an actual color value here.
            stateText.setTextColor(getResources().getColor(color));
            stateText.setText(stateString);
        }
    }

    /**
     * A null or empty manager list adds nothing. Each button gets a 5dp top margin converted to
     * pixels and rounded, for example 10px at a display density of 2.0; these layout params
     * replace the ones createDeviceButton set.
     */
    private void addDeviceButtons() {
        List<IrDeviceManager> managers = IrDeviceManager.getAvailableManagers(appContext);
        if ((managers != null) && !managers.isEmpty()) {
            for (IrDeviceManager manager : managers) {
                View btn = createDeviceButton(manager);
                if (btn != null) {
                    float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                            getResources().getDisplayMetrics());
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, Math.round(topMargin), 0, 0);
                    buttonPanel.addView(btn, lp);
                }
            }
        }
    }

    /**
     * Same replace-without-back-stack pattern as openExternalDevice, but with no arguments.
     */
    private void openInfraredFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        InfraredSetupFragment fragment = new InfraredSetupFragment();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    private void openNetworkFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ConnectionFragment fragment = new ConnectionFragment();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    /**
     * Each connection event ignores its argument and lets updateConnectionState reread the current
     * state from the services.
     */
    @Override
    public void onConnected(Device device) {
        updateConnectionState();
    }

    /**
     * Search results are ignored here.
     */
    @Override
    public void onDevicesFound(List<Device> devices) {
    }

    @Override
    public void onSearchFinished() {
        updateConnectionState();
    }

    @Override
    public void onDisconnected() {
        updateConnectionState();
    }

    @Override
    public void onChanged() {
        updateConnectionState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * Tagged views are the device-manager buttons, and the fixed buttons are told apart by id. A
     * view with any other id changes nothing and leaves the interstitial pending. Clearing the
     * flag after opening is still in time, because commit applies the replacement later and
     * onDestroyView follows it.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            interstitialPending.set(false);
            openExternalDevice(((IrType) tag).name());
        } else {
            switch (v.getId()) {
            case R.id.dialog_selection_network_button:
                openNetworkFragment();
                interstitialPending.set(false);
                break;
            case R.id.dialog_selection_infrared_button:
                openInfraredFragment();
                interstitialPending.set(false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The registrations here are undone in onDestroyView, so each created view adds one listener
     * and one callback. The label views must be looked up before updateConnectionState writes into
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        remoteService = ((RemoteApplication) appContext.getApplicationContext()).getRemoteService();
        remoteService.addListener(this);

        irController = ((RemoteApplication) appContext.getApplicationContext()).getIrController();
        irController.addCallback(this);

        View v = inflater.inflate(R.layout.selection_dialog_layout, container, false);
        View networkButton = v.findViewById(R.id.dialog_selection_network_button);
        networkButton.setOnClickListener(this);
        stateText = (TextView) v.findViewById(R.id.tv_connection_current_state);
        typeText = (TextView) v.findViewById(R.id.tv_connection_current_type);
        buttonPanel = (LinearLayout) v.findViewById(R.id.ir_sender_button_panel);
        TextView title = (TextView) v.findViewById(R.id.dialog_title);
        title.setText(R.string.tv_connection_fragment_state_title);
        updateInfraredButton(v);
        addDeviceButtons();
        updateConnectionState();
        setupBanner(v, AdPlacement.CONNECTION_BANNER);
        return v;
    }

    /**
     * Unregistering stops later events from reaching updateConnectionState after the views are
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        remoteService.removeListener(this);
        irController.removeCallback(this);
        // Shown only when the user leaves without choosing a connection type, not when the screen
        // is only rebuilt.
        if (interstitialPending.get() && !getActivity().isChangingConfigurations()) {
            AdManager.showInterstitial(appContext, AdPlacement.CONNECTION_INTERSTITIAL);
        }
    }
}
