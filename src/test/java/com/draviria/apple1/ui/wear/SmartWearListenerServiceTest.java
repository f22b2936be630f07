/*
 * Feeds SmartWearListenerService hand-made MessageEvents, as a paired watch would send them. A
 * "/tv_command" message is expected to send the matching key to a connected LoopbackTv. A
 * "/remote_control" sync message is expected to put a "/channels" data item whose "channel_file"
 * asset is XML holding the stored channels. Both tests create the service fresh for each message.
 */
package com.draviria.apple1.ui.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.remote.IrKey;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartWearListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the path and the payload are given; the payload is the string's UTF-8 bytes.
     */
    private void receive(String path, String data) {
        // The service is created through Robolectric, and onMessageReceived is called directly on
        // the test thread.
        Robolectric.buildService(SmartWearListenerService.class).create().get().onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    @Test
    public void commandMessageSendsItsKey() throws Exception {
        try (LoopbackTv tv = new LoopbackTv()) {
            tv.connect();

            receive("/tv_command", "command_channel_up");

            assertEquals(IrKey.KEY_CHUP.getCode(), (int) tv.nextCode());
        }
    }

    @Test
    public void syncMessagePutsTheChannelListForTheWatch() throws Exception {
        ContentValues values = new ContentValues();
        // channel_id holds the channel's name here, which the XML is later searched for.
        values.put("channel_id", "ARD");
        values.put("channel_list_number", "1");
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
        // Items put earlier may already be recorded, so only a new one counts as this sync's.
        int before = Wearable.DataApi.getPutDataItems().size();

        receive("/remote_control", "control_sync_channels");

        List<PutDataRequest> items = Wearable.DataApi.getPutDataItems();
        // Polls at most 250 × 20 ms, about 5 s, until the count grows.
        for (int i = 0; i < 250 && items.size() == before; i++) {
            Thread.sleep(20);
            items = Wearable.DataApi.getPutDataItems();
        }
        // The last item is taken as the newest.
        PutDataRequest put = items.get(items.size() - 1);
        assertEquals("/channels", put.getPath());
        String xml = new String(put.getDataMap().getAsset("channel_file").getData(), StandardCharsets.UTF_8);
        // The XML is the failure message, so a failed check shows what was sent.
        assertTrue(xml, xml.contains("ARD"));
    }
}
