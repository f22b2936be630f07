package com.draviria.apple1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draviria.apple1.account.ImageLoader;
import com.draviria.apple1.model.ImageResult;
import com.draviria.apple1.phone.R;

import java.util.List;

/**
 * Provides details on image search results.
 */
public class ImageSearchAdapter extends BaseAdapter {

    /** The context. */
    private final Context context;

    /** The image results. */
    private List<ImageResult> results;

    /**
     * Create an adapter for the given image search results.
     * 
     * @param context the context for inflating views and loading images
     * @param results the image search results
     */
    public ImageSearchAdapter(Context context, List<ImageResult> results) {
        this.context = context;
        this.results = results;
    }

    public ImageResult getResult(int position) {
        return results.get(position);
    }

    /**
     * Update the adapter's image search results.
     * 
     * @param results the results to update
     */
    public void setResults(List<ImageResult> results) {
        // No notifyDataSetChanged here. The caller must trigger the refresh.
        this.results = results;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null result list counts as zero items.
        return results != null ? results.size() : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getResult(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A holder is attached only when the view is inflated. Recycled views reuse it.
        if (convertView == null) {
            // create the view and retrieve the child views
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.image_search_grid_item, null);
            

            ImageSearchViewHolder holder = new ImageSearchViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.image_search_item);
            view.setTag(holder);
        }

        // set the image thumbnail
        ImageSearchViewHolder holder = (ImageSearchViewHolder) view.getTag();
        // Resets to the placeholder first, so a recycled cell does not show the previous thumbnail
        // while loading.
        holder.thumbnail.setImageResource(R.drawable.no_icon);
        // Indexes the list directly. The position is bounded by getCount over the same list.
        ImageLoader.loadImage( results.get(position).getThumbURL(), context, holder.thumbnail );

        return view;
    }

    static class ImageSearchViewHolder {
        /** The thumbnail of the image result. */
        ImageView thumbnail;
    }
}
