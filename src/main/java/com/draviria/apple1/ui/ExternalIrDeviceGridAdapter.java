package com.draviria.apple1.ui;

import android.content.Context;

import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.phone.R;

import java.util.ArrayList;

/**
 * Adapter class for a grid of external infrared devices. This adapter inflates a grid item
 * once for every item in the collection of external devices given on construction.
 */
public class ExternalIrDeviceGridAdapter extends ExternalIrDeviceListAdapter {

    /**
     * Initialize a new adapter with the given context, items and manager.
     *
     * @param context The context for inflating and displaying views.
     * @param items   The device items to be displayed.
     * @param manager The manager providing the connection state texts.
     */
    public ExternalIrDeviceGridAdapter( Context context, ArrayList<IrDevice> items, IrDeviceManager manager ) {
        // All binding is inherited. Only the item layout differs.
        super( context, items, manager );
    }

    /**
     * This layout must contain the same three view ids that the parent's getView looks up.
     */
    @Override
    protected int getItemLayout() {
        return R.layout.external_ir_device_grid_item;
    }
}
