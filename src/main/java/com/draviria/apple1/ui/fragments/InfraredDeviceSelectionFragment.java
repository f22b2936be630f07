/*
 * Lets the user pick an infrared device model from a list loaded through the app's repository,
 * narrowed by a manufacturer search text and four device-type toggles. Loading starts when the
 * view is created, and the repository calls back into onLoaded or onEmpty. Every later change of
 * search text or toggle rebuilds the adapter from the cached list. A tap hands the chosen model
 * and the requested slot type from the arguments to the target fragment's loadDevice, then pops
 * this screen off the back stack. The target fragment must be an InfraredSetupFragment and the
 * arguments must carry REQUEST_DEVICE_TYPE.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.ListCallback;
import com.draviria.apple1.model.DeviceModel;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.ui.DeviceConfigAdapter;
import com.draviria.apple1.ui.FragmentScreenActivity;

import java.util.ArrayList;
import java.util.List;

public class InfraredDeviceSelectionFragment extends AdBannerFragment implements TextWatcher, OnItemClickListener, OnCheckedChangeListener, ListCallback<DeviceModel> {
    /**
     * Argument key for the slot name, a DeviceType constant name, which is passed back unchanged
     * to the target fragment when a row is tapped.
     */
    public static final String REQUEST_DEVICE_TYPE="request_device_type";
    /**
     * Full list from the last onLoaded. It stays null until then, and after onEmpty, so every
     * filter before a successful load yields an empty list.
     */
    private List<DeviceModel> devices;
    private ToggleButton tvToggle, cableToggle, hifiToggle, mediaToggle;
    private ListView deviceList;
    private DeviceConfigAdapter adapter;
    private AppRepository deviceRegistry;
    private Context context;
    private ProgressBar progressBar;
    private EditText searchField;

    /**
     * Keeps devices whose manufacturer contains the filter text, ignoring case, and that also pass
     * the type toggles. For example, with only the TV toggle on and filter "AB", a TV-type model
     * whose manufacturer contains "ab" is kept, while a cable-type model from the same
     * manufacturer is dropped.
     */
    private ArrayList<DeviceModel> filterDevices(String filter) {
        ArrayList<DeviceModel> filteredDevices = new ArrayList<>();
        if ( devices != null ) {
            for (DeviceModel device : devices) {
                if (AppUtils.containsIgnoreCase(device.getManufacturer(), filter)) {
                    if (matchesFilters(device)) {
                        filteredDevices.add(device);
                    }
                }
            }
        }
        return filteredDevices;
    }

    /**
     * A device passes when at least one checked toggle matches one of its type flags. With all
     * four toggles off nothing passes, so the list shows empty.
     */
    private boolean matchesFilters(DeviceModel device) {
        boolean matches = false;
        matches = matches || (tvToggle.isChecked() && device.isTVType());
        matches = matches || (cableToggle.isChecked() && device.isCableType());
        matches = matches || (hifiToggle.isChecked() && device.isHifiType());
        matches = matches || (mediaToggle.isChecked() && device.isMediaType());
        return matches;
    }

    /**
     * The progress bar stays visible until the repository reports back through onLoaded or
     * onEmpty.
     */
    private void startLoading() {
        showProgress();
        deviceRegistry.loadIrConfigs(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void popBackStack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onEmpty() {
        // Only the spinner is cleared; the list keeps whatever adapter it had, or none.
        hideProgress();
    }

    @Override
    public void onLoaded(List<DeviceModel> models) {
        hideProgress();
        devices = models;
        // Filters with the search text as it is now, so text typed while the load was running
        // still applies.
        adapter = new DeviceConfigAdapter(context, 0, filterDevices(searchField.getText().toString()));
        this.deviceList.setAdapter(adapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit builds a fresh adapter over the whole cached list rather than narrowing the
        // current one, so deleting characters widens the result again.
        adapter = new DeviceConfigAdapter(context, 0, filterDevices(s.toString()));
        deviceList.setAdapter(adapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context, not the activity, is what the adapters built later receive.
        context = activity.getApplicationContext();
        RemoteApplication app = (RemoteApplication)activity.getApplication();
        // The setup screen obtains its repository through the same getAuthenticator call, and uses
        // it for the config download that follows a selection here.
        deviceRegistry = app.getAuthenticator();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggle changes reuse the current search text, so text and type filters always combine.
        adapter = new DeviceConfigAdapter(context, 0, filterDevices(searchField.getText().toString()));
        deviceList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ir_device_selection_fragment, container, false);

        setupBanner(view, AdPlacement.IR_DEVICE_SELECTION_BANNER);

        deviceList=(ListView)view.findViewById(R.id.configuration_list);
        deviceList.setOnItemClickListener(this);
        progressBar=(ProgressBar)view.findViewById(R.id.loading_progress);
        searchField=(EditText)view.findViewById(R.id.search_ir_device);
        searchField.addTextChangedListener(this);
        Bundle arguments = getArguments();
        tvToggle=(ToggleButton)view.findViewById(R.id.device_tv_button);
        // Bundle.getBoolean returns false for absent keys, so a toggle starts checked only if its
        // DeviceType name was put into the arguments as true. The setup screen puts true under the
        // requested type.
        tvToggle.setChecked(arguments.getBoolean(DeviceType.TV.name()));
        tvToggle.setOnCheckedChangeListener(this);
        cableToggle=(ToggleButton)view.findViewById(R.id.device_cable_button);
        cableToggle.setChecked(arguments.getBoolean(DeviceType.CABLE_BOX.name()));
        cableToggle.setOnCheckedChangeListener(this);
        hifiToggle=(ToggleButton)view.findViewById(R.id.device_hifi_button);
        hifiToggle.setChecked(arguments.getBoolean(DeviceType.HIFI.name()));
        hifiToggle.setOnCheckedChangeListener(this);
        mediaToggle=(ToggleButton)view.findViewById(R.id.device_media_button);
        mediaToggle.setChecked(arguments.getBoolean(DeviceType.MEDIA.name()));
        mediaToggle.setOnCheckedChangeListener(this);
        // Loading starts only after all views exist, because the callbacks read searchField,
        // deviceList and the toggles.
        startLoading();
        return view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The adapter is built in onLoaded, afterTextChanged or onCheckedChanged, so it exists
        // once any row is on screen.
        DeviceModel device = adapter.getDevice(position);
        if (device != null) {
            // The slot name goes back as a string; loadDevice turns it into a DeviceType with
            // valueOf.
            String deviceType = getArguments().getString(REQUEST_DEVICE_TYPE);
            InfraredSetupFragment setupFragment = (InfraredSetupFragment)getTargetFragment();
            setupFragment.loadDevice(deviceType, device);
        }
        // The screen closes after every tap, also when the row had no device.
        popBackStack();
    }

    @Override
    public void onStart() {
        // Back presses are allowed here; the setup screen blocks them again in its own onStart.
        super.onStart();
        ((FragmentScreenActivity)getActivity()).setBackPressBlocked(false);
    }
}
