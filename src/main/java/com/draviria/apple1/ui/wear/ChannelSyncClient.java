/*
 * Keeps one process-wide Wearable API client and, when asked, pushes the whole channel list to
 * paired wearables as a data item. syncChannels starts a background task. That task connects the
 * shared client if it is not already connected, then reads every channel row in channel_order. It
 * exports the rows to XML bytes and puts them under the "/channels" path as an asset together with
 * a timestamp. Both the instance and the client are static and shared by every caller, so
 * disconnectClient closes the connection for all of them.
 */
package com.draviria.apple1.ui.wear;

import android.content.Context;
import android.database.Cursor;

import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.ChannelXml;
import com.draviria.apple1.provider.ChannelProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;

public class ChannelSyncClient
{
    /**
     * Created lazily by the first getInstance call; every later call returns this same object.
     */
    private static ChannelSyncClient instance;

    private static GoogleApiClient apiClient;

    private ChannelSyncClient(Context context)
    {
        // The process-wide client keeps the application, not the screen or service that asked first.
        apiClient = new GoogleApiClient.Builder(context.getApplicationContext())
            .addApi(Wearable.API)
            .build();
    }

    /**
     * Only the first caller's context builds the client; the contexts of later callers are
     * ignored.
     */
    public static ChannelSyncClient getInstance(Context context)
    {
        if (instance == null) {
            instance = new ChannelSyncClient(context);
        }

        return instance;
    }

    private void connectClient()
    {
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    public final void disconnectClient()
    {
        apiClient.disconnect();
    }

    public void syncChannels(Context context)
    {
        // apiClient is assigned in the constructor, so it is non-null once any getInstance call
        // has run.
        if (apiClient != null) {
            new ChannelUploadTask(context).execute();
        }
    }

    private class ChannelUploadTask extends BackgroundTask<Void, Void, Void>
    {
        private Context context;

        private ChannelUploadTask(Context context)
        {
            this.context = context;
        }

        private void uploadChannels()
        {
            Cursor cursor = context.getContentResolver().query(ChannelProvider.CONTENT_URI,
                null, null, null, "channel_order");
            if (cursor != null) {
                byte[] channelsXml = null;
                try {
                    // The current time in milliseconds, as a decimal string, goes to the exporter
                    // along with the rows. If export fails, the data item is still sent, carrying
                    // only the timestamp.
                    channelsXml = ChannelXml.exportToBytes(cursor, System.currentTimeMillis() + "");
                } catch (IOException e) {
                    // Ignore the exception - we will just not upload the channel file
                }

                PutDataMapRequest request = PutDataMapRequest.create("/channels");
                DataMap map = request.getDataMap();

                if (channelsXml != null) {
                    map.putAsset("channel_file", Asset.createFromBytes(channelsXml));
                }
                // The timestamp differs on every sync, so the data item's contents always change
                // even when the channel XML is identical.
                map.putLong("timestamp", System.currentTimeMillis());

                PutDataRequest putDataRequest = request.asPutDataRequest();
                Wearable.DataApi.putDataItem(apiClient, putDataRequest);

                // The cursor is closed only after the put request has been issued.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Connecting comes first because the upload uses the same shared client.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            connectClient();
            uploadChannels();

            return null;
        }
    }
}
