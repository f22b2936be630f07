/*
 * List adapter for the more-apps screen. Each row shows a content item's title, description, a top
 * indicator and an icon. It relies on BitmapCacheAdapter for context, items, bitmapCache,
 * isHighlighted and requestImage.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.model.ContentItem;

import java.util.List;

public class MoreAppsAdapter extends BitmapCacheAdapter {

    public MoreAppsAdapter(Context context, int layoutId, List<ContentItem> items) {
        super(context, layoutId, items);
    }

    private static class MoreAppsViewHolder {
        ImageView appIcon;
        TextView title;
        TextView description;
        ImageView topIndicator;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        MoreAppsViewHolder holder = null;
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.more_apps_list_item, parent, false);

            holder = new MoreAppsViewHolder();

            holder.appIcon = (ImageView) itemView.findViewById(R.id.app_background);
            holder.title = (TextView) itemView.findViewById(R.id.app_name);
            holder.description = (TextView) itemView.findViewById(R.id.app_description);
            holder.topIndicator = (ImageView) itemView.findViewById(R.id.top_indicator);

            itemView.setTag(holder);
        }

        final ContentItem thisItem = items.get(position);

        // The holder is always read from the tag, for both new and recycled rows, so the one
        // created above is the same object.
        holder = (MoreAppsViewHolder) itemView.getTag();
        holder.title.setText(thisItem.getTitle());
        holder.description.setText(thisItem.getDescription());

        if (isHighlighted(thisItem)) {
            holder.topIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows keep the same layout
            // whether highlighted or not.
            holder.topIndicator.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = bitmapCache.get(thisItem.getImage());
        if (bitmap == null) {
            // Clearing the icon keeps a recycled row from showing the previous item's image while
            // this item's image is requested.
            holder.appIcon.setImageBitmap(null);
            requestImage(thisItem.getImage());
        } else {
            holder.appIcon.setImageBitmap(bitmap);
        }

        return itemView;
    }
}
