package com.draviria.apple1.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.RemoteService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Assistant push commands reach the TV through RemoteService. The TV is absent: a device that
 * records the keys it is sent stands in for it, on a Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    private static class RecordingTv extends Device {
        final List<IrKey> keys = new CopyOnWriteArrayList<>();

        RecordingTv() {
            tvType = DeviceType.C_SERIES;
            keyMappingType = DeviceType.C_SERIES;
            setHostName("tv");
            setIpAddress(InetAddress.getLoopbackAddress());
        }

        @Override
        public void connect(Context context) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void sendKey(IrKey key) {
            keys.add(key);
        }

        @Override
        public void sendText(String text) {
        }
    }

    private final RecordingTv tv = new RecordingTv();
    private RemoteService remote;
    private FCMMessagingService fcm;

    @Before
    public void setUp() {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        remote = app.getRemoteService();
        // Cloud messaging delivers to the service the manifest declares for its action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(event, 0).serviceInfo;
        assertEquals(FCMMessagingService.class.getName(), service.name);
        fcm = Robolectric.buildService(FCMMessagingService.class, event).create().get();
    }

    private void push(String subtype, String payload) {
        Bundle data = new Bundle();
        data.putString("type", "assistant");
        data.putString("subtype", subtype);
        data.putString("payload", payload);
        fcm.onMessageReceived(new RemoteMessage(data));
    }

    private void awaitKeys(int count) throws InterruptedException {
        for (int i = 0; i < 250 && tv.keys.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void keysPushedWhileOfflineAreSentOnceTheTvConnects() throws Exception {
        push("key", "{\"keys\":[\"KEY_VOLUP\",\"KEY_MUTE\"]}");
        remote.setDevice(tv);
        awaitKeys(2);
        assertEquals(List.of(IrKey.KEY_VOLUP, IrKey.KEY_MUTE), tv.keys);
    }

    @Test
    public void channelPushedByNameTunesItsNumber() throws Exception {
        ContentValues row = new ContentValues();
        row.put("channel_id", "Arte HD");
        row.put("channel_list_number", "42");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChannelProvider.CONTENT_URI, row);
        remote.setDevice(tv);
        for (int i = 0; i < 250 && !remote.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        push("channel", "{\"channelName\":\"arte\"}");
        awaitKeys(2);
        assertEquals(List.of(IrKey.KEY_4, IrKey.KEY_2), tv.keys.subList(0, 2));
    }
}
