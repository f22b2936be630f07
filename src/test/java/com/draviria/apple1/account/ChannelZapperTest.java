/*
 * Inserts two channels out of order, connects the app's RemoteService to a LoopbackTv, and runs a
 * ChannelZapper over the provider's rows sorted by channel_order. The TV must receive each channel
 * number's digit followed by ENTER, ARD before ZDF. Then the finish callback must fire and the
 * zapper must no longer be running.
 */
package com.draviria.apple1.account;

import static com.draviria.apple1.ChannelTestSupport.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.remote.IrKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChannelZapperTest {

    @Test
    public void zappingTunesEachChannelInOrderAndIsOverAtTheEnd() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        // ZDF is inserted first but with order 1, so the expected key order shows that the
        // cursor's sort is followed, not the insertion order.
        insert(app, "ZDF", "2", 1, null);
        insert(app, "ARD", "1", 0, null);
        try (LoopbackTv tv = new LoopbackTv()) {
            tv.connect();
            CountDownLatch finished = new CountDownLatch(1);

            ChannelZapper zapper = new ChannelZapper(app, app.getRemoteService(), false);
            zapper.setCursor(app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order"));
            // Only onFinished matters here. The latch lets the test thread wait for it.
            zapper.addListener(new ZapListener() {
                public void onStarted() {
                }

                public void onChannelLogo(String channelId, Bitmap bitmap) {
                }

                public void onStopped() {
                }

                public void onFinished() {
                    finished.countDown();
                }
            });
            zapper.start();
            // Checked right after start, before the TV has received any key.
            assertTrue(zapper.isRunning());

            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Each nextCode idles the main looper while it waits, which keeps the zapper's
                // posted steps running. A null after 10 s fails the comparison below.
                keys.add(tv.nextCode());
            }
            assertEquals(Arrays.asList(IrKey.KEY_1.getCode(), IrKey.KEY_ENTER.getCode(), IrKey.KEY_2.getCode(),
                    IrKey.KEY_ENTER.getCode()), keys);
            assertTrue(finished.await(15, TimeUnit.SECONDS));
            assertFalse(zapper.isRunning());
            // Closed inside the try, so the zapper is released before the TV stops.
            zapper.close();
        }
    }
}
