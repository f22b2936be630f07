/*
 * Robolectric tests of FCMMessagingService handling assistant pushes. A push has type "assistant",
 * a subtype and a JSON payload, and the service turns it into IR key codes that reach a LoopbackTv
 * through RemoteService. setUp first checks that the manifest routes the messaging action to this
 * service, then creates the service. push builds the RemoteMessage from a Bundle and calls
 * onMessageReceived directly. The TV records each key code in arrival order, and nextCode reads
 * them back one at a time.
 */
package com.draviria.apple1.fcm;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.remote.IrKey;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Assistant push commands reach the TV, the stand-in TV on loopback, through RemoteService.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    private LoopbackTv tv;
    private FCMMessagingService fcm;

    @Before
    public void setUp() throws Exception {
        // A fresh TV for each test. tearDown closes it.
        tv = new LoopbackTv();
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        // Cloud messaging delivers to the service the manifest declares for its action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService returns null when no service is declared for the action, so setUp fails
        // here if the manifest entry is absent.
        ServiceInfo service = app.getPackageManager().resolveService(event, 0).serviceInfo;
        assertEquals(FCMMessagingService.class.getName(), service.name);
        // create() runs onCreate, so the service is ready for onMessageReceived.
        fcm = Robolectric.buildService(FCMMessagingService.class, event).create().get();
    }

    private void push(String subtype, String payload) {
        Bundle data = new Bundle();
        data.putString("type", "assistant");
        data.putString("subtype", subtype);
        data.putString("payload", payload);
        // Calls the handler directly instead of going through delivery, so the message is handled
        // synchronously on the test thread.
        fcm.onMessageReceived(new RemoteMessage(data));
    }

    @After
    public void tearDown() {
        tv.close();
    }

    @Test
    public void keysPushedWhileOfflineAreSentOnceTheTvConnects() throws Exception {
        // The keys are pushed before the TV connects. They are kept and sent in payload order once
        // it does: volume up, then mute.
        push("key", "{\"keys\":[\"KEY_VOLUP\",\"KEY_MUTE\"]}");
        tv.connect();
        assertEquals(IrKey.KEY_VOLUP.getCode(), (int) tv.nextCode());
        assertEquals(IrKey.KEY_MUTE.getCode(), (int) tv.nextCode());
    }

    @Test
    public void channelPushedByNameTunesItsNumber() throws Exception {
        ContentValues row = new ContentValues();
        // Puts "Arte HD" at list number 42 in ChannelProvider.
        row.put("channel_id", "Arte HD");
        row.put("channel_list_number", "42");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChannelProvider.CONTENT_URI, row);
        tv.connect();

        // "arte" is lower case and only part of the stored name, yet it still finds "Arte HD".
        // Number 42 is then sent digit by digit, as KEY_4 followed by KEY_2.
        push("channel", "{\"channelName\":\"arte\"}");
        assertEquals(IrKey.KEY_4.getCode(), (int) tv.nextCode());
        assertEquals(IrKey.KEY_2.getCode(), (int) tv.nextCode());
    }
}
