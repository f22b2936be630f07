/*
 * Shows tutorial video items with NewsAdapter's rows and binding unchanged; only a pass-through
 * constructor is added.
 */
package com.draviria.apple1.ui;

import android.content.Context;

import com.draviria.apple1.model.ContentItem;

import java.util.List;

/**
 * Tutorial videos are listed like news: picture, title, description and the marker of a new
 * video.
 */
public class VideoAdapter extends NewsAdapter {

    public VideoAdapter(Context context, int resource, List<ContentItem> items) {
        super(context, resource, items);
    }
}
