/*
 * Lists device models with manufacturer, model and download count in a configuration list item.
 * getItem goes through getDevice, which returns null for positions past the end instead of
 * throwing, while getView reads the list directly. Rows reuse recycled views and keep their three
 * text views in a holder stored as the view's tag.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.model.DeviceModel;

import java.util.List;

public class DeviceConfigAdapter extends ArrayAdapter {

    private final Context context;
    /**
     * Rows are read as DeviceModel, so the raw list passed in must hold only DeviceModel entries.
     */
    private List<DeviceModel> devices;

    public DeviceConfigAdapter(Context context, int textViewResourceId, List models) {
        super(context, textViewResourceId, models);
        this.context = context;
        this.devices = models;
    }

    public DeviceModel getDevice(int position) {
        // A null list or a position at or past the size gives null; for example, with three
        // devices position 3 returns null. A negative position still reaches get and throws.
        if (devices != null && devices.size() > position) {
            return devices.get(position);
        }

        return null;
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_configuration, null);

            DeviceViewHolder viewHolder = new DeviceViewHolder();
            viewHolder.manufacturerText = (TextView) view.findViewById(R.id.device_manufacturer);
            viewHolder.modelText = (TextView) view.findViewById(R.id.device_model);
            viewHolder.counterText = (TextView) view.findViewById(R.id.device_counter);

            view.setTag(viewHolder);
        }

        DeviceModel device = devices.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) view.getTag();
        viewHolder.manufacturerText.setText(device.getManufacturer());
        viewHolder.modelText.setText(device.getModel());
        // Concatenating with an empty string hands setText a string, so the count shows as text
        // whatever numeric type it has.
        viewHolder.counterText.setText(device.getDownloadNumber() + "");

        return view;
    }

    private static class DeviceViewHolder {
        TextView manufacturerText;
        TextView modelText;
        TextView counterText;
    }
}
