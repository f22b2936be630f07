package com.draviria.apple1.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.phone.R;

/**
 * Binds channel rows. Logos are decoded off the UI thread and cached under the row's _id.
 */
public class ChannelCursorAdapter extends CursorAdapter {

    private final BitmapLruCache logoCache;
    private boolean showChannelNumber;

    private int idColumn;
    private int logoColumn;
    private int channelIdColumn;
    private int channelNumberColumn;

    public ChannelCursorAdapter(Context context, Cursor c, BitmapLruCache logoCache) {
        super(context, c);
        this.logoCache = logoCache;
        // A null cursor leaves every index at 0 until changeCursor supplies a real one.
        readColumnIndices(c);
    }

    /**
     * Read the indices of the columns the adapter is using from the given cursor.
     *
     * @param c the new cursor containing the channel data
     */
    private void readColumnIndices(Cursor c) {
        // getColumnIndex returns -1 for a column the cursor lacks. A null cursor keeps the
        // previous indices.
        if (c != null) {
            idColumn = c.getColumnIndex("_id");
            logoColumn = c.getColumnIndex("channel_logo");
            channelIdColumn = c.getColumnIndex("channel_id");
            channelNumberColumn = c.getColumnIndex("channel_list_number");
        }
    }

    public void setShowChannelNumber(boolean showChannelNumber) {
        this.showChannelNumber = showChannelNumber;
    }

    /**
     * Bind the view to new channel data. If the logo of the channel specified by the given cursor is not null, display
     * it in an ImageView.
     *
     * @param view    the view to be bound with the channel data
     * @param context the context
     * @param cursor  the new data cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was set in newView.
        ChannelViewHolder viewHolder = (ChannelViewHolder) view.getTag();
        // get information on current channel
        long id = cursor.getInt(idColumn);
        // cancel any pending logo task
        ChannelLogoTask previousLogoTask = (ChannelLogoTask) viewHolder.channelLogo.getTag();
        // cancel(false) lets a running decode finish. The tag check in onPostExecute keeps an old
        // task from drawing into this recycled row.
        if (previousLogoTask != null) {
            previousLogoTask.cancel(false);
        }

        // try loading the logo from cache
        Bitmap cachedLogo = (Bitmap) logoCache.get(id);
        // A cached logo identifies the channel, so the name text is hidden.
        if (cachedLogo != null) {
            viewHolder.channelLogo.setVisibility(View.VISIBLE);
            viewHolder.channelLogo.setImageBitmap(cachedLogo);
            // channel can be identified by the logo
            viewHolder.channelName.setVisibility(View.INVISIBLE);
        } else {
            // Without a blob, the channel_id text is shown in place of a logo.
            byte[] logoBlob = cursor.getBlob(logoColumn);
            if (logoBlob != null) {
                // Until the logo is decoded, or if it can't be, the row shows the channel's name.
                viewHolder.channelLogo.setVisibility(View.INVISIBLE);
                viewHolder.channelName.setVisibility(View.VISIBLE);
                viewHolder.channelName.setText(cursor.getString(channelIdColumn));
                // The task caches its result under the same _id used for the lookup above.
                ChannelLogoTask task = new ChannelLogoTask(viewHolder.channelLogo, viewHolder.channelName, id);
                // set a reference to the task for later cancellation
                viewHolder.channelLogo.setTag(task);
                // start the task
                task.executeOnExecutor(BackgroundTask.executor, logoBlob);
            } else {
                viewHolder.channelLogo.setVisibility(View.INVISIBLE);
                viewHolder.channelName.setVisibility(View.VISIBLE);
                // display the channel's name
                viewHolder.channelName.setText(cursor.getString(channelIdColumn));
            }
        }

        // Shows "channelId-listNumber". For example, id "X" and number "5" give "X-5".
        if (showChannelNumber) {
            // show the channel list number on the information panel
            viewHolder.infoPanel.setVisibility(View.VISIBLE);
            String channelId = cursor.getString(channelIdColumn);
            String channelListNumber = cursor.getString(channelNumberColumn);
            viewHolder.channelInformation.setText(channelId + "-" + channelListNumber);
        } else {
            // hide the information panel
            viewHolder.infoPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Indices are read before the swap, so the binds that follow the swap use the new cursor's
        // columns.
        readColumnIndices(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.channel_grid_item, null);

        ChannelViewHolder viewHolder = new ChannelViewHolder();
        viewHolder.channelInformation = (TextView) view.findViewById(R.id.channel_information);
        viewHolder.channelName = (TextView) view.findViewById(R.id.channel_name);
        viewHolder.channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        viewHolder.infoPanel = view.findViewById(R.id.grid_item_channel_info_panel);
        view.setTag(viewHolder);

        return view;
    }

    /**
     * Holds a set of views of a corresponding channel.
     */
    static class ChannelViewHolder {
        TextView channelInformation;
        TextView channelName;
        ImageView channelLogo;
        View infoPanel;
    }

    /**
     * Asynchronous task decoding the channel logo from its stored bytes.
     */
    public class ChannelLogoTask extends BackgroundTask<byte[], Void, Bitmap> {

        private final ImageView imageView;

        private final View placeholderView;

        private final long channelId;

        public ChannelLogoTask(ImageView imageView, View placeholderView, long channelId) {
            this.imageView = imageView;
            this.placeholderView = placeholderView;
            this.channelId = channelId;
        }

        @Override
        protected Bitmap doInBackground(byte[]... params) {
            // Exactly one blob is passed per execution.
            byte[] logoBlob = params[0];
            Bitmap logo = null;
            // An OutOfMemoryError is swallowed and yields null, so the row keeps its name text.
            try {
                // decode the image logo
                logo = BitmapFactory.decodeByteArray(logoBlob, 0, logoBlob.length);
                // try caching the image
                logoCache.put(channelId, logo);
            } catch (OutOfMemoryError e) {
            }
            return logo;
        }

        /**
         * bindView has already set this tag. Setting it again keeps the row pointing at this task.
         */
        @Override
        protected void onPreExecute() {
            // save a reference to this task in the image view
            imageView.setTag(this);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // if this task is still pending, display the decoded bitmap
            if (imageView.getTag() == this) {
                // A null bitmap leaves the row's views as they are.
                if (bitmap != null) {
                    // hide the channel name
                    imageView.setVisibility(View.VISIBLE);
                    placeholderView.setVisibility(View.INVISIBLE);
                    // display the decoded logo
                    imageView.setImageBitmap(bitmap);
                    // clear the pending task reference
                    imageView.setTag(null);
                }
            }
        }
    }
}
