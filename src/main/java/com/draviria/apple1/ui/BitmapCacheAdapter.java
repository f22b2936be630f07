/*
 * Base for adapters of ContentItem entries that fetch images over the network and cache the
 * decoded bitmaps by URL. requestImage records the URL with a null bitmap, then asks the
 * application's repository to download it with this adapter as callback. onDownloaded decodes the
 * bytes, replaces the entry and calls notifyDataSetChanged so the list redraws.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.DataCallback;
import com.draviria.apple1.model.ContentItem;

import java.util.HashMap;
import java.util.List;

abstract public class BitmapCacheAdapter extends ArrayAdapter<ContentItem> implements DataCallback<byte[]> {

    protected final Context context;
    protected final List<? extends ContentItem> items;

    /**
     * A key mapped to null means the URL was requested but no bitmap has arrived, or its bytes did
     * not decode.
     */
    protected HashMap<String, Bitmap> bitmapCache;

    private final AppRepository imageLoader;

    BitmapCacheAdapter(Context context, int textViewResourceId, List<? extends ContentItem> items) {
        super(context, textViewResourceId, (List<ContentItem>) items);
        this.items = items;
        this.context = context;

        imageLoader = ((BaseApplication) context.getApplicationContext()).getAuthenticator();
        bitmapCache = new HashMap<String, Bitmap>();
    }

    @Override
    public void onFailure() {

    }

    /**
     * Request an image from the given URL. The result - if any - will be saved to the adapter's cache.
     * 
     * @param imageURL the image's URL to request from
     */
    void requestImage(String imageURL) {
        // The null placeholder goes in before the download starts, so the key exists while the
        // request is pending and stays if it fails.
        bitmapCache.put(imageURL, null);
        imageLoader.downloadFile(imageURL, this);
    }

    @Override
    public void onDownloaded(String url, byte[] data) {
        Bitmap resultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmapCache.put(url, resultBitmap);

        notifyDataSetChanged();
    }

    /**
     * A null item counts as not highlighted.
     */
    boolean isHighlighted(ContentItem item) {

        if (item != null) {
            return item.getHighlighted();
        }

        return false;
    }
}
