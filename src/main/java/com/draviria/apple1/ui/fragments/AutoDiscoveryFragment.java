/*
 * Automatic-search page of the connection screen. When its view is built it registers as a
 * listener on the application's RemoteService. The parent forwards its function-button click here:
 * with Wi-Fi on, the page clears the list, shows the progress bar and asks the service to search,
 * otherwise it shows a Wi-Fi error. Results come back through onDevicesFound, which installs a
 * fresh HostListAdapter, and tapping a row hands that Device to the parent's connectToDevice. The
 * page also sets whether the parent's button is enabled: off while a search runs, on when Wi-Fi is
 * off.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.HostListAdapter;
import com.draviria.apple1.phone.R;

import java.util.List;

/**
 * First page of ConnectionFragment. It lists devices found by RemoteService. getParentFragment()
 * is cast to ConnectionFragment, so it must be a child of one.
 */
public class AutoDiscoveryFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, DeviceListener {

    /**
     * Fetched from RemoteApplication in onCreateView; it is the same service the parent
     * ConnectionFragment listens to, and onDestroy unregisters from it.
     */
    private RemoteService service;

    private ListView deviceList;
    private TextView emptyView;

    private ProgressBar progressBar;

    private void clearDeviceList() {

        // Until the first results arrive the list has no adapter, so there is nothing to clear.
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) deviceList.getAdapter();
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * Old rows are cleared and the progress bar shown before the search starts, so the results
     * delivered to onDevicesFound land on an empty, busy-looking page.
     */
    private void restartSearch() {
        clearDeviceList();
        showProgress();
        service.searchDevices();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * onDevicesFound calls this just before setting the adapter; the ListView then uses the empty
     * view only when the new adapter has no rows.
     */
    private void showDeviceList() {
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The error text replaces the empty-view text; onDevicesFound puts the normal empty text back
     * after the next successful search.
     */
    private void showWifiOffError() {
        emptyView.setText(R.string.tv_connection_fragment_wifi_off_error);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected(Device device) {

    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // Service callbacks can arrive when this page is not attached; getActivity and getString
        // need an attached fragment, so results are dropped then.
        if (isAdded()) {
            showDeviceList();
            // A new adapter replaces the old one on each result, rather than adding rows to the
            // existing one.
            deviceList.setAdapter(new HostListAdapter(getActivity(), 0, devices));
            emptyView.setText(R.string.tv_connection_search_list_empty_view_text);
        }
    }

    @Override
    public void onSearchFinished() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_connection_function_button:
                // On the Wi-Fi path the parent's button stays disabled until the parent's own
                // onDevicesFound callback enables it again.
                if (AppUtils.isWifiConnected(getActivity())) {
                    restartSearch();
                    ((ConnectionFragment) getParentFragment())
                            .setFunctionButtonEnabled(false);
                } else {
                    ((ConnectionFragment) getParentFragment())
                            .setFunctionButtonEnabled(true);
                    showWifiOffError();
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.tv_discovery_automatic_search_fragment, container,
                false);
        service = ((RemoteApplication) getActivity().getApplicationContext())
                .getRemoteService();
        service.addListener(this);

        // With setEmptyView, the ListView shows emptyView instead of rows while its adapter is
        // empty.
        deviceList = (ListView) view.findViewById(R.id.tv_connection_device_list);
        emptyView = (TextView) view.findViewById(R.id.tv_connection_emptyView);
        deviceList.setEmptyView(emptyView);
        deviceList.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.tv_connection_device_discovery_progress);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreateView.
        service.removeListener(this);
    }

    /**
     * The position indexes the adapter installed by the most recent onDevicesFound, and its item
     * is passed on as a Device.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        ((ConnectionFragment) getParentFragment())
                .connectToDevice((Device) deviceList.getAdapter().getItem(position));

    }
}
