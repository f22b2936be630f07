/*
 * List adapter for news rows, each showing a title, an HTML-formatted description, a new-item
 * indicator and an image. Images come from the inherited bitmap cache. On a cache miss the image
 * view is cleared and requestImage is called with the item's image key.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.model.ContentItem;

import java.util.List;

public class NewsAdapter extends BitmapCacheAdapter {

    public NewsAdapter(Context context, int resource, List<ContentItem> items) {
        super(context, resource, items);
    }

    private static class NewsViewHolder {
        ImageView newsImage;

        TextView title;
        TextView description;
        ImageView newIndicator;

    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        // The holder is set here only for a newly inflated row; both new and recycled rows then
        // read it back from the tag.
        NewsViewHolder holder = null;

        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.news_list_item, parent, false);

            holder = new NewsViewHolder();

            holder.newsImage = (ImageView) itemView.findViewById(R.id.news_item);
            holder.title = (TextView) itemView.findViewById(R.id.news_name);
            holder.description = (TextView) itemView.findViewById(R.id.news_description);
            holder.newIndicator = (ImageView) itemView.findViewById(R.id.new_indicator);

            itemView.setTag(holder);
        }

        final ContentItem thisItem = items.get(position);

        holder = (NewsViewHolder) itemView.getTag();
        holder.title.setText(thisItem.getTitle());
        final String description = thisItem.getDescription();
        // Only a non-empty description is parsed and set; a recycled row loses the one it showed.
        if (!TextUtils.isEmpty(description)) {
            // Html.fromHtml turns the description's markup into styled text instead of showing the
            // raw tags.
            holder.description.setText(Html.fromHtml(description));
        } else {
            holder.description.setText("");
        }

        if (isHighlighted(thisItem)) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space reserved, so the text does not shift between
            // highlighted and plain rows.
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }

        Bitmap bitmap = bitmapCache.get(thisItem.getImage());
        if (bitmap == null) {
            // Clearing the image stops a recycled row from showing another item's picture until
            // the requested bitmap arrives.
            holder.newsImage.setImageBitmap(null);
            requestImage(thisItem.getImage());
        } else {
            holder.newsImage.setImageBitmap(bitmap);
        }

        return itemView;
    }
}
