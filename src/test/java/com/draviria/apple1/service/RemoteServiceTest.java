/*
 * Checks each remote command by the key names the loopback TV receives, in order. One listener
 * turns callbacks into strings in events, and the await calls poll that list. setUp registers the
 * listener and starts the TV. connect sets a device, waits for connected and clears events, so
 * later assertions see only what the test caused. tearDown powers off, stops polling and stops the
 * TV, because the service belongs to the application and outlives each test.
 */
package com.draviria.apple1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContentValues;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.Device.DeviceType;
import com.draviria.apple1.provider.ChannelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.StandInTv;

/** Each job of the remote through RemoteService and the series' connections, against the stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private final List<String> events = new ArrayList<>();
    private final DeviceListener listener = new DeviceListener() {
        @Override
        public void onDevicesFound(List<Device> devices) {
            for (Device device : devices) {
                // Each found device becomes one string of host name and IP address, so discovery
                // asserts on the exact list.
                events.add("found " + device.getHostName() + " " + device.getIpAddress().getHostAddress());
            }
        }

        @Override
        public void onConnected(Device device) {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onSearchFinished() {
            // Recorded as lost. The power-off and dropped-connection tests wait for this entry.
            events.add("lost");
        }
    };
    private Application app;
    private RemoteService service;
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = ((RemoteApplication) app).getRemoteService();
        service.addListener(listener);
        tv = LoopbackTv.start(app);
    }

    @After
    public void tearDown() {
        // The service is shared through the application, so its connection and polling are ended
        // after every test.
        service.powerOff();
        service.stopPolling();
        // tv can be null when LoopbackTv.start failed in setUp.
        if (tv != null) {
            tv.stop();
        }
    }

    private void connect(DeviceType type) throws Exception {
        service.setDevice(LoopbackTv.device(type));
        LoopbackTv.await(() -> events.contains("connected"));
        // Cleared so earlier callbacks cannot satisfy a later await.
        events.clear();
    }

    /**
     * Reads one key per name, waiting up to five seconds each. This checks the order of the
     * leading keys, but not whether more keys follow.
     */
    private void assertReceived(String... keys) throws InterruptedException {
        for (String key : keys) {
            assertEquals(key, tv.next(5000));
        }
    }

    @Test
    public void discoveryFindsTheTvByName() throws Exception {
        service.searchDevices();
        LoopbackTv.await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("found " + StandInTv.NAME + " 127.0.0.1"), events);
    }

    @Test
    public void bSeriesTvGetsTheKeyCode() throws Exception {
        connect(DeviceType.B_SERIES);
        service.volumeUp();
        assertReceived("KEY_VOLUP");
    }

    @Test
    public void channelNumberGoesDigitByDigitThenEnter() throws Exception {
        connect(DeviceType.C_SERIES);
        service.tuneChannel(app, "105");
        // Channel 105 is sent one digit at a time as KEY_1, KEY_0 and KEY_5, followed by
        // KEY_ENTER.
        assertReceived("KEY_1", "KEY_0", "KEY_5", "KEY_ENTER");
    }

    @Test
    public void channelByNameTunesItsStoredNumber() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("channel_id", "News 24");
        channel.put("channel_list_number", "42");
        // The row has no order column. tuneChannelByName finds it from the partial name "News" and
        // sends its stored number 42 as KEY_4, KEY_2 and ENTER.
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, channel);
        connect(DeviceType.C_SERIES);
        service.tuneChannelByName(app, "News", false);
        assertReceived("KEY_4", "KEY_2", "KEY_ENTER");
    }

    @Test
    public void hdmiInputStepsOnFromTheTvSource() throws Exception {
        connect(DeviceType.C_SERIES);
        service.sendHdmiInput(HdmiSource.HDMI2);
        // For HDMI2 the TV first gets KEY_TV, then KEY_HDMI twice.
        assertReceived("KEY_TV", "KEY_HDMI", "KEY_HDMI");
    }

    @Test
    public void childSafetyPinIsFramedByEnter() throws Exception {
        connect(DeviceType.C_SERIES);
        // With both flags true, the PIN digits are framed by KEY_ENTER on each side.
        service.sendChannelDigits("0815", true, true);
        assertReceived("KEY_ENTER", "KEY_0", "KEY_8", "KEY_1", "KEY_5", "KEY_ENTER");
    }

    @Test
    public void textReachesACSeriesTv() throws Exception {
        connect(DeviceType.C_SERIES);
        service.sendText("Tagesschau");
        // Text arrives as one text message rather than as key presses.
        assertReceived("text Tagesschau");
    }

    @Test
    public void textReachesAnMSeriesTv() throws Exception {
        connect(DeviceType.M_SERIES);
        service.sendText("weather");
        assertReceived("text weather");
    }

    @Test
    public void kSeriesTvGetsTheSmartKeyAsSource() throws Exception {
        connect(DeviceType.K_SERIES);
        // On a K series TV, sendRss reaches the TV as KEY_SOURCE.
        service.sendRss();
        assertReceived("KEY_SOURCE");
    }

    @Test
    public void powerOffSwitchesTheTvOffAndDropsTheConnection() throws Exception {
        connect(DeviceType.M_SERIES);
        service.sendPowerOff();
        assertReceived("KEY_POWER");
        // After KEY_POWER the connection ends and is reported through onSearchFinished, recorded
        // as lost.
        LoopbackTv.await(() -> events.contains("lost"));
        assertFalse(service.isConnected());
    }

    @Test
    public void savedTvIsConnectedAgainAtStart() throws Exception {
        connect(DeviceType.C_SERIES);
        // Waits until the connected TV has been saved, so the new receiver has a device to
        // reconnect to.
        LoopbackTv.await(service::hasSavedDevice);
        service.powerOff();
        // A new TvRemoteReceiver reconnects to the saved TV without setDevice. The listener is
        // added before the await so it hears that connection.
        RemoteService started = new TvRemoteReceiver(app);
        started.addListener(listener);
        LoopbackTv.await(() -> events.contains("connected"));
        assertEquals(LoopbackTv.NAME, started.getConnectedDevice().getHostName());
        started.volumeUp();
        assertReceived("KEY_VOLUP");
    }

    @Test
    public void lostConnectionReadsNotConnected() throws Exception {
        connect(DeviceType.C_SERIES);
        // The TV is stopped under a live connection, and the service must notice without any
        // command being sent.
        tv.stop();
        LoopbackTv.await(() -> events.contains("lost"));
        assertFalse(service.isConnected());
    }

    @Test
    public void anotherTvChosenWhileConnectedIsConnected() throws Exception {
        connect(DeviceType.C_SERIES);
        Device other = LoopbackTv.device(DeviceType.M_SERIES);
        service.setDevice(other);
        LoopbackTv.await(() -> events.contains("connected"));
        // assertSame checks that the service holds the given Device object itself.
        assertSame(other, service.getConnectedDevice());
        service.volumeDown();
        assertReceived("KEY_VOLDOWN");
    }

    @Test
    public void refusedConnectionReadsNotConnected() throws Exception {
        // The TV is stopped before setDevice, so the attempt fails and is reported as
        // disconnected, not lost.
        tv.stop();
        service.setDevice(LoopbackTv.device(DeviceType.C_SERIES));
        LoopbackTv.await(() -> events.contains("disconnected"));
        assertFalse(service.isConnected());
    }
}
