package com.draviria.apple1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.device.IrDeviceManager;
import com.draviria.apple1.phone.R;

import java.util.ArrayList;

/**
 * Adapter class for a list of external infrared devices. This adapter inflates a list item
 * once for every item in the collection of external devices given on construction. The
 * layout for an item inflated from the list can be specified by deriving classes for
 * use in a certain view, e.g. grid view.
 */
public class ExternalIrDeviceListAdapter extends ArrayAdapter<IrDevice> {

    private Context context = null;

    private ArrayList<IrDevice> items = null;

    private final IrDeviceManager manager;

    /**
     * Initialize a new adapter with the given context, items and manager.
     *
     * @param context The context for inflating and displaying views.
     * @param items   The device items to be displayed.
     * @param manager The manager providing the connection state texts.
     */
    public ExternalIrDeviceListAdapter( Context context, ArrayList<IrDevice> items, IrDeviceManager manager ) {
        // Resource id 0 because getView inflates its own layout. ArrayAdapter's default view is
        // never built.
        super( context, 0, items );
        this.context = context;
        this.items = items;
        this.manager = manager;
    }

    /**
     * @return The layout to use for inflating views.
     */
    protected int getItemLayout() {
        return R.layout.external_ir_device_list_item;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View view = convertView;
        // getItemLayout is read only on fresh inflation, so recycled views keep the layout they
        // were made with.
        if ( convertView == null ) {
            LayoutInflater layoutInflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = layoutInflater.inflate( getItemLayout(), null );

            ExternalIrDeviceViewHolder viewHolder = new ExternalIrDeviceViewHolder();
            viewHolder.iconView = ( ImageView ) view.findViewById( R.id.external_device_image );
            viewHolder.nameText = ( TextView ) view.findViewById( R.id.external_device_text );
            viewHolder.stateText = ( TextView ) view.findViewById( R.id.external_device_connection_state_text );

            view.setTag( viewHolder );
        }

        IrDevice info = items.get( position );
        ExternalIrDeviceViewHolder viewHolder = ( ExternalIrDeviceViewHolder ) view.getTag();
        viewHolder.iconView.setImageResource( info.getIconId() );

        viewHolder.nameText.setText( info.getName() );
        // The text comes from the manager, while the colour is chosen below from the device's own
        // flags.
        viewHolder.stateText.setText( manager.getDeviceState( info ) );
        // Connecting is checked first. isConnected selects the connected colour, and everything
        // else the not-connected colour.
        if ( info.isConnecting() ) {
            viewHolder.stateText.setTextColor( context.getResources().getColor( R.color.tv_connection_device_connecting ) );
        } else if ( info.isConnected() ) {
            viewHolder.stateText.setTextColor( context.getResources().getColor( R.color.tv_connection_device_connected ) );
        } else {
            viewHolder.stateText.setTextColor( context.getResources().getColor( R.color.tv_connection_device_not_connected ) );
        }

        return view;
    }

    static class ExternalIrDeviceViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView stateText;
    }
}
