/*
 * List adapter for choosing which device type sends each IR key. Rows are either section headers
 * (items with a titleRes) or key rows with four radios: TV, cable box, hi-fi and media. A radio is
 * enabled only when the IrDeviceCache has an enabled profile for that type that holds a code for
 * the key. The user's choices are written into the keyMappings map, which callers read back
 * through getKeyMappings or replace with setKeyMappings.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.remote.IrKeyLayouts.IrKeyItem;
import com.draviria.apple1.ui.views.CustomRadioButtonLayout;

import java.util.HashMap;
import java.util.List;

public class IrKeySetupAdapter extends ArrayAdapter<IrKeyItem> {

    private final Context context;

    private IrDeviceCache deviceManager;
    private List<IrKeyItem> items;
    /**
     * The map given to the constructor is kept and written to directly by putKeyMapping, so the
     * caller's map instance sees every selection.
     */
    private HashMap<IrKey, DeviceType> keyMappings;

    public IrKeySetupAdapter(Context context, int layoutId, List<IrKeyItem> items, HashMap<IrKey, DeviceType> keyMappings) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
        this.keyMappings = keyMappings;

        BaseApplication application = (BaseApplication) context.getApplicationContext();

        // Requires the application to be a BaseApplication whose IR controller's code provider is
        // an IrDeviceCache; any other type fails this cast.
        deviceManager = (IrDeviceCache) application.getIrController().getCodeProvider();
    }

    public HashMap<IrKey, DeviceType> getKeyMappings() {
        return keyMappings;
    }

    public void setKeyMappings(HashMap<IrKey, DeviceType> mappings) {
        this.keyMappings = mappings;
        this.notifyDataSetChanged();
    }

    private void putKeyMapping(IrKey key, DeviceType type) {
        keyMappings.put(key, type);
    }

    private void checkRadioForType(KeySetupViewHolder holder, DeviceType type) {
        RadioButton radio = null;
        switch (type) {
            case TV:
                radio = holder.tvRadio;
                break;

            case CABLE_BOX:
                radio = holder.cableRadio;
                break;
            case HIFI:
                radio = holder.hifiRadio;
                break;
            case MEDIA:
                radio = holder.mediaRadio;
                break;
        }
        // A disabled radio is never checked, so when the chosen type has no usable code, the row
        // shows no selection. A type outside these four cases also leaves the row unselected.
        if (radio != null && radio.isEnabled()) {
           radio.setChecked(true);
        }
    }

    private void updateRadioStates(KeySetupViewHolder holder, IrKey key) {
        holder.tvRadio.setEnabled(isTypeAvailable(DeviceType.TV, key));
        holder.cableRadio.setEnabled(isTypeAvailable(DeviceType.CABLE_BOX, key));
        holder.hifiRadio.setEnabled(isTypeAvailable(DeviceType.HIFI, key));
        holder.mediaRadio.setEnabled(isTypeAvailable(DeviceType.MEDIA, key));
    }

    private boolean isTypeAvailable(DeviceType type, IrKey key) {
        final XmlRemoteProfile profile = deviceManager.getDevice(type);
        // A type counts as available only when all three hold: a profile exists for it, the
        // profile is enabled, and it has a code for this key.
        return profile != null && profile.getEnabled() && profile.hasCode(key);
    }

    private View createItemView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.list_item_ir_key_setup, null);

        KeySetupViewHolder holder = new KeySetupViewHolder();

        holder.sectionPanel = itemView.findViewById(R.id.section_panel);
        holder.buttonPanel = itemView.findViewById(R.id.button_panel);
        holder.sectionTitle = (TextView) itemView.findViewById(R.id.section_title);
        holder.checkboxPanel = (CustomRadioButtonLayout) itemView.findViewById(R.id.checkbox_panel);
        holder.tvRadio = (RadioButton)itemView.findViewById(R.id.radio_tv);
        holder.cableRadio = (RadioButton) itemView.findViewById(R.id.radio_cable);
        holder.hifiRadio = (RadioButton) itemView.findViewById(R.id.radio_hifi);
        holder.mediaRadio = (RadioButton) itemView.findViewById(R.id.radio_media);

        holder.keyImageButton = (ImageButton) itemView.findViewById(R.id.key_image_button);
        holder.keyStringButton = (Button) itemView.findViewById(R.id.key_string_button);

        // The holder travels with the view as its tag, so recycled rows skip the findViewById
        // lookups.
        itemView.setTag(holder);
        return itemView;
    }


    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = createItemView();
        }

        KeySetupViewHolder holder = (KeySetupViewHolder) itemView.getTag();

        final IrKeyItem item = items.get(position);
        // Listeners are cleared before the radios are reset and re-checked, so the row's previous
        // key does not receive writes caused by this reset.
        holder.checkboxPanel.clearListeners();
        holder.checkboxPanel.clearChecked();
        if (item.titleRes != 0) {
            holder.sectionPanel.setVisibility(View.VISIBLE);
            holder.buttonPanel.setVisibility((View.GONE));

            holder.sectionTitle.setText(item.titleRes);
        } else {
            holder.sectionPanel.setVisibility(View.GONE);
            holder.buttonPanel.setVisibility(View.VISIBLE);

            final IrKey key = item.key;

            updateRadioStates(holder, key);

            DeviceType type = keyMappings.get(key);
            // A missing or unusable stored type falls back to TV for display only. For example, a
            // key mapped to HIFI whose hi-fi profile is disabled shows TV checked, while the map
            // still holds HIFI until the user picks a radio.
            if (!isTypeAvailable(type, key)) {
                type = DeviceType.TV;
            }

            checkRadioForType(holder, type);
            // The listener is attached only after the initial check, so merely showing a row does
            // not write to keyMappings.
            holder.checkboxPanel.addListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final int id = buttonView.getId();
                    // Any radio id other than cable, hi-fi or media maps to TV.
                    DeviceType type = DeviceType.TV;
                    if (id == R.id.radio_cable) {
                        type = DeviceType.CABLE_BOX;
                    } else if(id == R.id.radio_hifi) {
                        type = DeviceType.HIFI;
                    } else if(id == R.id.radio_media) {
                        type = DeviceType.MEDIA;
                    }
                    IrKeySetupAdapter.this.putKeyMapping(key, type);
                }
            });

            final int imageResId = key.getImageResId();
            // The key is shown as an image when it has one, otherwise as its label string, and as
            // a last resort by its enum name.
            if (imageResId != 0) {
                holder.keyStringButton.setVisibility(View.GONE);
                holder.keyImageButton.setVisibility(View.VISIBLE);
                holder.keyImageButton.setImageResource(imageResId);
            } else {
                final int labelResId = key.getLabelResId();
                holder.keyImageButton.setVisibility(View.GONE);
                holder.keyStringButton.setVisibility(View.VISIBLE);
                if (labelResId != 0) {
                    holder.keyStringButton.setText(context.getString(labelResId));
                } else {
                    holder.keyStringButton.setText(key.name());
                }
            }
        }
        return itemView;
    }

    private static class KeySetupViewHolder {
        View sectionPanel;
        TextView sectionTitle;

        View buttonPanel;
        Button keyStringButton;
        ImageButton keyImageButton;

        CustomRadioButtonLayout checkboxPanel;
        RadioButton tvRadio;
        RadioButton cableRadio;
        RadioButton hifiRadio;
        RadioButton mediaRadio;
    }
}
