/*
 * Supplies the items of the channel-grid widget. Each bound intent gets its own factory, which
 * reads the lock-screen and light flags and queries all channels in channel_order in onCreate. It
 * builds one item per cursor row, showing either the logo or the channel name. Logos are decoded
 * once and cached app-wide by row id, and they are shown in gray on the lock screen. Each item
 * carries a fill-in intent with its channel number, which completes the provider's click template.
 * onDataSetChanged requeries the same cursor, and onDestroy closes it.
 */
package com.draviria.apple1.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.provider.ChannelProvider;

public class SmartTVWidgetRemoteViewService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // The factory receives the application context rather than the service.
        return (new ChannelRemoteViewsFactory(getApplicationContext(), intent));
    }

    class ChannelRemoteViewsFactory implements RemoteViewsFactory
    {
        private final Context context;
        private Cursor cursor;

        /**
         * Resolved once in onCreate; getColumnIndex gives -1 for a missing column.
         */
        private int logoColumn;
        private int nameColumn;
        private int numberColumn;
        private int idColumn;

        private boolean isKeyguard;
        private boolean isLightWidget;

        private final RemoteViews loadingView;
        private final BitmapLruCache bitmapCache;

        public ChannelRemoteViewsFactory(Context context, Intent intent)
        {
            this.context = context;

            isKeyguard = intent.getBooleanExtra("extra_is_keyguard_widget", false);
            isLightWidget = intent.getBooleanExtra("extra_is_light_widget", false);

            // Lock-screen and light widgets share the lock-screen loading layout, and getViewAt
            // makes the same choice for items.
            if (isKeyguard || isLightWidget) {
                loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_lockscreen_grid_loading_item);
            } else {
                loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_grid_loading_item);
            }

            BaseApplication app = ((BaseApplication) this.context.getApplicationContext());
            bitmapCache = app.getCache();
        }

        /**
         * Saturation 0 removes all color, and alpha 220 of 255 leaves the logo about 86% opaque.
         * Each call draws into a new ARGB_8888 bitmap of the same size, so the cached color bitmap
         * is left unchanged.
         */
        private Bitmap toGrayscale(Bitmap bitmap)
        {
            Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapResult);

            ColorMatrix filter = new ColorMatrix();
            filter.setSaturation(0);

            Paint paint = new Paint();
            paint.setAlpha(220);
            paint.setColorFilter(new ColorMatrixColorFilter(filter));

            canvas.drawBitmap(bitmap, 0, 0, paint);
            return bitmapResult;
        }

        @Override
        public int getCount()
        {
            // A failed query or a destroyed factory yields an empty grid.
            return (cursor != null ? cursor.getCount() : 0);
        }

        @Override
        public long getItemId(int index)
        {
            return (index);
        }

        @Override
        public RemoteViews getLoadingView()
        {
            return (loadingView);
        }

        @Override
        public RemoteViews getViewAt(int index)
        {
            int viewId;
            if (isKeyguard || isLightWidget) {
                viewId = R.layout.widget_lockscreen_grid_item;
            } else {
                viewId = R.layout.widget_grid_item;
            }
            RemoteViews view = new RemoteViews(context.getPackageName(), viewId);

            // getViewAt is reached only for positions below getCount, so the cursor is non-null
            // here.
            cursor.moveToPosition(index);

            Bitmap logo;
            long channelId = cursor.getLong(idColumn);

            // The cache is keyed by the row's _id, so a logo is decoded only on the first display
            // of its channel.
            logo = (Bitmap) bitmapCache.get(channelId);
            if (logo == null) {
                byte[] logoBitmap = cursor.getBlob(logoColumn);
                if (logoBitmap != null) {
                    logo = BitmapFactory.decodeByteArray(logoBitmap, 0, logoBitmap.length);
                    bitmapCache.put(channelId, logo);
                }
            }

            if (logo != null) {
                // Only lock-screen widgets gray the logo; the light home-screen widget uses the
                // same item layout but keeps color.
                if (isKeyguard) {
                    logo = toGrayscale(logo);
                }

                view.setViewVisibility(R.id.channel_logo, View.VISIBLE);
                view.setImageViewBitmap(R.id.channel_logo, logo);
                // INVISIBLE, unlike GONE, keeps the hidden view's space in the cell, so logo cells
                // and name cells stay the same size.
                view.setViewVisibility(R.id.channel_name, View.INVISIBLE);
            } else {
                // The text shown comes from the channel_id column, which onCreate stores as
                // nameColumn.
                String channelName = cursor.getString(nameColumn);
                view.setViewVisibility(R.id.channel_name, View.VISIBLE);
                view.setTextViewText(R.id.channel_name, channelName);

                view.setViewVisibility(R.id.channel_logo, View.INVISIBLE);
            }

            Intent fillInIntent = new Intent();
            // The channel number is merged into the provider's CLICK_ACTION template, and
            // onReceive reads it back as channel_number.
            fillInIntent.putExtra("channel_number", cursor.getString(numberColumn));
            view.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

            // Short pause after each item
            try {
                // The pause adds 30 ms per item, so a grid of 40 channels takes about 1.2 s longer
                // to fill.
                Thread.sleep(30);
            } catch (Exception e) {
                // No-op
            }

            return (view);
        }

        @Override
        public int getViewTypeCount()
        {
            // One type is enough because the flags are fixed for each factory, so every item uses
            // the same layout.
            return (1);
        }

        @Override
        public boolean hasStableIds()
        {
            return (true);
        }

        @Override
        public void onCreate()
        {
            // A null result leaves the columns unset and getCount at 0.
            cursor = getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
            if (cursor != null) {
                logoColumn = cursor.getColumnIndex("channel_logo");
                nameColumn = cursor.getColumnIndex("channel_id");
                numberColumn = cursor.getColumnIndex("channel_list_number");
                idColumn = cursor.getColumnIndex("_id");
            }
        }

        @Override
        public void onDataSetChanged()
        {
            if (cursor != null) {
                // Reruns the same query. It is reached through REFRESH_ACTION, which leads to
                // notifyAppWidgetViewDataChanged in the provider.
                cursor.requery();
            }
        }

        @Override
        public void onDestroy()
        {
            if (cursor != null) {
                cursor.close();
                // Nulling the cursor makes getCount return 0 afterwards instead of touching a
                // closed cursor.
                cursor = null;
            }
        }
    }
}
