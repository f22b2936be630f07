package com.draviria.apple1.account;

import static com.draviria.apple1.ChannelTestSupport.insert;
import static com.draviria.apple1.ChannelTestSupport.recordTuning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.provider.ChannelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChannelZapperTest {

    @Test
    public void zappingTunesEachChannelInOrderAndIsOverAtTheEnd() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        insert(app, "ZDF", "2", 1, null);
        insert(app, "ARD", "1", 0, null);
        List<String> tuned = recordTuning(app);
        CountDownLatch finished = new CountDownLatch(1);

        ChannelZapper zapper = new ChannelZapper(app, app.getRemoteService(), false);
        zapper.setCursor(app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order"));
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
        assertTrue(zapper.isRunning());

        assertTrue(finished.await(15, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1", "2"), tuned);
        assertFalse(zapper.isRunning());
        zapper.close();
    }
}
