/*
 * Screen for picking a TV on the network and connecting to it. It registers as a DeviceListener on
 * the app's RemoteService and hosts two child pages, automatic and manual, in a ViewPager kept in
 * step with a TabLayout. It owns the shared function button: when connected, a click powers off;
 * otherwise the click goes to the page of the selected tab. Pages call back connectToDevice or
 * connectToAddress, both of which open ConnectionDialog; confirming the dialog wraps the device in
 * a connection class for the chosen type, hands it to the service and shows a connecting state.
 * Service callbacks then update the state text, the button label and whether it is enabled, and
 * polling.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.model.BSeriesConnection;
import com.draviria.apple1.model.CSeriesConnection;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.Device.DeviceType;
import com.draviria.apple1.model.NetworkDevice;
import com.draviria.apple1.model.SamsungConnection;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.DeviceTypeAdapter;
import com.draviria.apple1.ui.FragmentListPagerAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionFragment extends AdBannerFragment implements View.OnClickListener,
        DeviceListener {

    /**
     * Set in onCreateView; the child pages fetch the same instance from RemoteApplication.
     */
    private RemoteService service;
    /**
     * onClick casts getItem at the selected tab position to View.OnClickListener, so every page
     * given to this adapter must implement it.
     */
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * stateText shows connected, connecting or not connected in matching colors; functionButton's
     * label switches between automatic, manual and disconnect.
     */
    private TextView stateText;
    private Button functionButton;

    private void showManualButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_manual);
    }

    private void showAutomaticButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_automatic);
    }

    private void showDisconnectButtonLabel() {
        functionButton.setText(R.string.tv_connection_fragment_function_button_disconnect);
    }

    /**
     * Service callbacks can arrive after the fragment is detached, and getString and getActivity
     * need it attached. When connected, a non-empty host name selects the "connected with device"
     * text; an empty or null name falls back to the plain connected text. color is a resource id,
     * resolved to a color through ContextCompat.
     */
    private void updateConnectionState() {
        if (isAdded()) {
            String text;
            int color;
            if (service.isConnected()) {
                String deviceName = service.getConnectedDevice().getHostName();

                if (TextUtils.isEmpty(deviceName)) {
                    text = getString(R.string.tv_connection_fragment_state_connected);
                } else {
                    text = getString(R.string.tv_connection_fragment_state_connected_with_device,
                            deviceName);
                }
                color = R.color.tv_connection_device_connected;
            } else {
                color = R.color.tv_connection_device_not_connected;
                text = getString(R.string.tv_connection_fragment_state_not_connected);
            }

            stateText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), color));
            stateText.setText(text);
        }
    }

    /**
     * Does nothing when no device is set or the device is infrared; only network devices stop
     * polling.
     */
    private void stopPollingForNetworkDevice() {
        Device previousDevice = service.getConnectedDevice();
        if (previousDevice != null && !previousDevice.isInfraRedDevice()) {
            service.stopPolling();
        }

    }

    private void cancelConnection() {
        service.powerOff();
    }

    /**
     * Unregisters first so that no service callback reaches this fragment during teardown. It then
     * removes the fragment, pops the back stack down to and including the "TVDiscoveryFragment"
     * entry, and finishes the activity.
     */
    private void exitDiscovery() {
        service.removeListener(this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStack("TVDiscoveryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity().finish();
    }

    /**
     * Confirms the chosen device and lets the user pick its network type. setDevice must be called
     * before show, and the target fragment must be a ConnectionFragment, because confirming calls
     * showConnecting on it.
     */
    public static class ConnectionDialog extends DialogFragment {
        private Device device;

        /**
         * Keeps the order of deviceTypes, so spinner position i shows the description of
         * deviceTypes.get(i).
         */
        private String[] getDeviceTypeNames(List<DeviceType> deviceTypes) {
            List<String> deviceTypeNamesList = new ArrayList<>(deviceTypes.size());

            for (DeviceType deviceType : deviceTypes) {
                deviceTypeNamesList.add(deviceType.getDescription());
            }
            return deviceTypeNamesList.toArray(new String[0]);
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Re-created by the framework (after a rotation, say), the dialog has no device and
            // closes; the TV is chosen again.
            if (device == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.confirm_connection_fragment, null);
            ((TextView) view.findViewById(R.id.device_name_text)).setText(device.getHostName());

            // The spinner lists only network device types, and the same list is used later to turn
            // the selected position back into a type.
            final List<DeviceType> deviceTypes = Device.getNetworkDeviceTypes();

            String[] deviceTypeNames = getDeviceTypeNames(deviceTypes);
            final Spinner typeSpinner = (Spinner) view.findViewById(R.id.tv_model_spinner);

            ArrayAdapter<String> adapter = new DeviceTypeAdapter(
                    getActivity(), 0, deviceTypeNames);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            typeSpinner.setAdapter(adapter);

            // indexOf returns -1 when the device's current key mapping type is not a network type;
            // the spinner then keeps its default first item.
            int defaultPosition = deviceTypes.indexOf(device.getKeyMappingType());

            if (defaultPosition != -1) {
                typeSpinner.setSelection(defaultPosition);
            }

            Button confirmButton = (Button) view.findViewById(R.id.dialog_confirm_button);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoteService service = ((RemoteApplication) getActivity()
                            .getApplicationContext()).getRemoteService();

                    // Valid because the names were built from deviceTypes in the same order.
                    DeviceType selectedDeviceType = deviceTypes.get(typeSpinner.getSelectedItemPosition());

                    // B_SERIES is wrapped in BSeriesConnection; K_SERIES and M_SERIES in
                    // SamsungConnection, which also receives the type; every other type in
                    // CSeriesConnection. In each case the original device is passed into the
                    // wrapper.
                    switch (selectedDeviceType) {
                        case B_SERIES:
                            device = new BSeriesConnection(device);
                            break;
                        case K_SERIES:
                        case M_SERIES:
                            device = new SamsungConnection(device, selectedDeviceType);
                            break;
                        default:
                            device = new CSeriesConnection(device);
                            break;
                    }
                    if (device != null) {
                        // The type is set on the wrapper, not the original device, before it goes
                        // to the service; showConnecting then marks the state until a service
                        // callback replaces it.
                        device.setKeyMappingType(selectedDeviceType);
                        service.setDevice(device);
                        ((ConnectionFragment) getTargetFragment()).showConnecting();
                    }

                    // The dialog closes after confirming; the connection result arrives later
                    // through the fragment's DeviceListener callbacks.
                    dialog.cancel();
                }
            });

            dialog.setContentView(view);
            return dialog;

        }

    }

    /**
     * After a connect, the button is enabled and becomes Disconnect, the state text shows the
     * device, and polling stops when the device is a network one.
     */
    @Override
    public void onConnected(Device device) {
        setFunctionButtonEnabled(true);
        showDisconnectButtonLabel();
        updateConnectionState();
        stopPollingForNetworkDevice();
    }

    /**
     * Called by the manual page with a string that already matched the IP pattern, so getByName
     * parses a literal address. If it throws UnknownHostException, the exception is caught and no
     * dialog opens.
     */
    void connectToAddress(String address) {
        try {
            AnalyticsTracker.logNetworkManual();
            Device device = new NetworkDevice();
            device.setIpAddress(InetAddress.getByName(address));
            showConnectionDialog(device);
        } catch (UnknownHostException e) {

        }
    }

    /**
     * Re-enables the button that the automatic page disabled when its search began.
     */
    @Override
    public void onDevicesFound(List<Device> list) {
        setFunctionButtonEnabled(true);
    }

    void setFunctionButtonEnabled(boolean enabled) {
        functionButton.setEnabled(enabled);
    }

    /**
     * Tab 0 is the automatic page and any other tab the manual one, matching the order in which
     * the tabs were added.
     */
    @Override
    public void onSearchFinished() {
        updateConnectionState();
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButtonLabel();
        } else {
            showManualButtonLabel();
        }
    }

    void connectToDevice(Device device) {
        AnalyticsTracker.logNetworkAutomatic();
        showConnectionDialog(device);
    }

    /**
     * Like onSearchFinished, but it also enables the button and stops polling on the service.
     */
    @Override
    public void onDisconnected() {
        updateConnectionState();
        setFunctionButtonEnabled(true);
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButtonLabel();
        } else {
            showManualButtonLabel();
        }
        service.stopPolling();

    }

    /**
     * Called from ConnectionDialog's confirm button; updateConnectionState overwrites this text on
     * the next connect, disconnect or search-finished callback.
     */
    void showConnecting() {
        stateText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),
                R.color.tv_connection_device_connecting));
        stateText.setText(R.string.tv_connection_fragment_state_connecting);
    }

    /**
     * Setting the target fragment is what lets the dialog call showConnecting back on this
     * fragment.
     */
    public void showConnectionDialog(Device device) {
        ConnectionDialog dialog = new ConnectionDialog();
        dialog.setDevice(device);
        dialog.setTargetFragment(this, 0);

        dialog.show(getFragmentManager(), "CONNECTION_DIALOG");
    }

    /**
     * The cancel button stops network polling and then leaves the screen. The function button
     * disconnects when connected, and otherwise delegates to the selected page.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_connection_fragment_cancel_button:
                stopPollingForNetworkDevice();
                exitDiscovery();
                break;

            case R.id.tv_connection_function_button:
                if (service.isConnected()) {
                    cancelConnection();
                } else {
                    // Relies on getItem at the selected tab position returning the page built for
                    // that tab, which is automatic at 0 and manual at 1.
                    View.OnClickListener listener = (View.OnClickListener) pagerAdapter
                            .getItem(tabLayout.getSelectedTabPosition());
                    listener.onClick(view);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_discovery_fragment, container, false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.tv_connection_fragment_selection_network);

        service = ((RemoteApplication) getActivity().getApplicationContext())
                .getRemoteService();
        service.addListener(this);

        stateText = (TextView) view.findViewById(R.id.tv_connection_current_state);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Tab indices matter: 0 is automatic and 1 is manual, and the button-label logic and
        // onClick's page lookup both depend on this.
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.tv_connection_automatical_discovery));
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.tv_connection_manual_discovery));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // List order must match tab order: automatic first, manual second. The pages are this
        // fragment's children and call back through getParentFragment.
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment = new AutoDiscoveryFragment();
        fragments.add(fragment);
        fragment = new ManualDiscoveryFragment();
        fragments.add(fragment);

        // The child fragment manager makes this fragment the getParentFragment of both pages,
        // which they cast to ConnectionFragment.
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Swiping the pager updates the selected tab, and the tab listener below moves the pager
        // when a tab is tapped, so the two stay in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                pager.setCurrentItem(position);
                // While connected, the label stays Disconnect whichever tab is shown.
                if (service.isConnected()) {
                    showDisconnectButtonLabel();
                } else {
                    if (position == 0) {
                        showAutomaticButtonLabel();
                    } else {
                        showManualButtonLabel();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        view.findViewById(R.id.tv_connection_fragment_cancel_button).setOnClickListener(
                this);

        functionButton = (Button) view.findViewById(R.id.tv_connection_function_button);
        functionButton.setOnClickListener(this);

        // The initial label assumes the first tab, automatic, is the one selected.
        if (service.isConnected()) {
            showDisconnectButtonLabel();
        } else {
            showAutomaticButtonLabel();
        }

        updateConnectionState();
        setupBanner(view, AdPlacement.TV_DISCOVERY_SCREEN_BANNER);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView. The interstitial shows each time this view
        // is torn down.
        service.removeListener(this);

        // Every time this view is torn down, the connection interstitial is requested for display.
        AdManager.showInterstitial(getActivity(), AdPlacement.CONNECTION_INTERSTITIAL);
    }
}
