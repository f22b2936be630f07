/*
 * Shows installed applications as grid items, each with the label and icon that the package
 * manager loads from its ApplicationInfo. The constructor fetches one PackageManager from the
 * context and keeps it. getView inflates an item only when no recycled view is passed, keeps its
 * child views in a holder stored as the view's tag, and rebinds the label and icon for the
 * requested position on every call.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.phone.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {

    private final Context context;
    private final List<ApplicationInfo> apps;
    /**
     * Set once in the constructor; getView uses it for every label and icon lookup.
     */
    private PackageManager packageManager = null;

    public AppListAdapter(Context context, int textViewResourceId, List<ApplicationInfo> apps) {
        super(context, textViewResourceId, apps);
        this.apps = apps;
        this.context = context;

        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.application_grid_item, null);

            AppViewHolder viewHolder = new AppViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.app_icon);
            viewHolder.label = (TextView) view.findViewById(R.id.app_information);

            view.setTag(viewHolder);
        }

        // Reads the list given to the constructor, so position must be below its size or get
        // throws.
        ApplicationInfo appInfo = apps.get(position);
        AppViewHolder viewHolder = (AppViewHolder) view.getTag();
        viewHolder.label.setText(appInfo.loadLabel(packageManager));

        viewHolder.icon.setImageDrawable(appInfo.loadIcon(packageManager));

        return view;
    }

    static class AppViewHolder {
        TextView label;
        ImageView icon;
    }
}
