/*
 * Lists discovered hosts with a name line, an address line and the description of each host's key
 * mapping type. The name line is the host name when one is known, otherwise the IP address. The
 * address line then carries the IP and MAC joined by " / " in the first case and only the MAC in
 * the second. A null or empty MAC counts as an empty string.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;

import java.util.List;

public class HostListAdapter extends ArrayAdapter<Device> {

    private final Context context;
    private final List<Device> hosts;

    public HostListAdapter(Context context, int textViewResourceId, List<Device> hosts) {
        super(context, textViewResourceId, hosts);
        this.hosts = hosts;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.device_list_element, null);

            HostViewHolder viewHolder = new HostViewHolder();
            viewHolder.hostNameText = (TextView) view.findViewById(R.id.device_list_host_name);
            viewHolder.hostAddressText = (TextView) view.findViewById(R.id.device_list_host_address);
            viewHolder.typeText = (TextView) view.findViewById(R.id.device_type);

            view.setTag(viewHolder);
        }

        Device host = hosts.get(position);

        String hostName;
        String address = host.getMacAddress();
        // Null and empty MAC both become "", so the concatenation below never prints "null".
        if (TextUtils.isEmpty(address)) {
            address = "";
        }

        if (host.getHostName() != null) {
            hostName = host.getHostName();
            address = host.getIpAddress().getHostAddress() + " / " + address;
        } else {
            hostName = host.getIpAddress().getHostAddress();
        }

        HostViewHolder viewHolder = (HostViewHolder) view.getTag();
        viewHolder.hostNameText.setText(hostName);
        // getKeyMappingType must return non-null for every host, or this row throws.
        String type = host.getKeyMappingType().getDescription();
        viewHolder.typeText.setText(type);
        // Each branch sets the text, so a recycled row never keeps the previous host's address.
        if (!TextUtils.isEmpty(address)) {
            viewHolder.hostAddressText.setText(address);
        } else {
            viewHolder.hostAddressText.setText("");
        }

        return view;
    }

    static class HostViewHolder {
        TextView hostNameText;
        TextView hostAddressText;
        TextView typeText;
    }
}
