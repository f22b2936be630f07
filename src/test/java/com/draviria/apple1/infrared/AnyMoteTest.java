/*
 * End-to-end Robolectric tests of AnyMote IR blaster support. Robolectric's Bluetooth shadows
 * carry an AnyMotePeripheral. AnyMoteBridge plays a blaster on another phone, reached over the
 * network. This phone's own HTTP bridge on port 9009 answers other phones. switchOn installs a
 * GATT interceptor, so the app's connect links its callback to the peripheral and records the pair
 * in central and linked. search walks the setup screens until a scan runs, advertise feeds scan
 * records to it, and connect taps the row and waits until it shows connected. waitFor polls with
 * short sleeps and main-looper idles because the SDK works on other threads. record uses the
 * stored link to inject the blaster's notifications.
 */
package com.draviria.apple1.infrared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.infrared.device.anymote.AnymoteProvider;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.connection.InfraRedConnection;
import com.draviria.apple1.ui.FragmentScreenActivity;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.server.ConnectionTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import anymote.AnyMoteBridge;
import anymote.AnyMotePeripheral;

@RunWith(RobolectricTestRunner.class)
public class AnyMoteTest {

    /**
     * One address serves as the peripheral's, as the query value for the bridge, and, in lower
     * case, as the second device in the case test.
     */
    private static final String MAC = "A0:B1:C2:D3:E4:F5";

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    /**
     * The peripheral records every key and packet the app writes to it. packets.size() and
     * keys.get(0) are read back after the app has written.
     */
    private final AnyMotePeripheral anymote = new AnyMotePeripheral(MAC);
    /** The app's end of the latest GATT link to the stand-in, and the link. */
    private BluetoothGattCallback central;
    private BluetoothGatt linked;

    @Before
    public void bluetoothOn() {
        // Gives every test an enabled adapter and the coarse-location permission before it starts
        // a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds in all), and idles the main looper each
     * round so posted callbacks run. The final assert fails the test if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Robolectric's Bluetooth carries the stand-in: a GATT connect to its address links to it. */
    private void switchOn(AnyMotePeripheral peripheral) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peripheral.address);
        // The scan list shows this name, as scanListsTheBlasterThatAdvertises asserts.
        shadowOf(device).setName("AnyMote Home");
        // Runs when the app opens GATT to this address. It adds the peripheral's service so
        // discovery finds it, keeps the app's callback and the link, and installs the peripheral's
        // link, built on that callback, in its place. Only then does it connect, so all traffic
        // passes through the peripheral.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(peripheral.service);
            central = link.getGattCallback();
            linked = gatt;
            link.setGattCallback(peripheral.link(central));
            gatt.connect();
        });
    }

    /** The set-up screens as a user goes through them: connection mode, AnyMote, Scan. */
    private ListView search() {
        // Starts at the connection-mode screen and then chooses the AnyMote button and scan,
        // idling after each tap so every screen change completes before the next lookup.
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class,
                new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "TVConnectionModeSelectionFragment"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ir_sender_button_panel).findViewWithTag(IrType.EXTERNAL_ANYMOTE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.external_ir_device_scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.external_ir_device_list);
    }

    /** The search screen, with the stand-in advertising to its scan. */
    private ListView searchFindingTheStandIn() throws InterruptedException {
        // switchOn has to come before search, because the app connects right after the scan hears
        // the advertisement and the interceptor must already be in place.
        switchOn(anymote);
        ListView list = search();
        advertise(MAC, anymote.advertisement());
        // Returns only once exactly one row is listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    /** Hands an advertisement from this address to the running scans, once there are any. */
    private static void advertise(String address, byte[] record) throws InterruptedException {
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The scan may register its callback asynchronously, so this waits until at least one scan
        // is listening.
        waitFor(() -> !radio.getLeScanCallbacks().isEmpty());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Every registered scan receives the record, with a fixed signal strength of -60.
        for (BluetoothAdapter.LeScanCallback scan : radio.getLeScanCallbacks()) {
            scan.onLeScan(device, -60, record);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GATT connect to this address that fails at once, as a device out of range does. */
    private static BluetoothDevice failingToConnect(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Fails right away: it reports status 133 and STATE_DISCONNECTED to the app's callback
        // without ever linking.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        return device;
    }

    /** GET on this phone's HTTP bridge, which serves the blasters connected here to the network. */
    private static String bridge(String pathAndQuery) throws Exception {
        // The phone's own bridge on loopback port 9009. The body is read whole and decoded as
        // UTF-8.
        try (InputStream in = new URL("http://127.0.0.1:9009" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String shown(ListView list, int textId) {
        // getView with a null convertView builds a fresh row, which reads the adapter's current
        // state without any layout.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(textId)).getText().toString();
    }

    /** Taps the listed blaster and waits until the list shows it connected. */
    private void connect(ListView list) throws InterruptedException {
        // A null view is enough, because the list only needs position 0 to start connecting.
        list.performItemClick(null, 0, 0);
        String connected = app.getString(R.string.external_ir_device_state_connected);
        // Polls the state text of row 0 until it equals the connected string.
        waitFor(() -> connected.equals(shown(list, R.id.external_device_connection_state_text)));
    }

    @Test
    public void scanListsTheBlasterThatAdvertises() throws Exception {
        ListView list = searchFindingTheStandIn();

        assertEquals("AnyMote Home", shown(list, R.id.external_device_text));
        assertEquals(app.getString(R.string.external_ir_device_state_not_connected),
                shown(list, R.id.external_device_connection_state_text));
    }

    @Test
    public void tappedBlasterConnectsWithThePhonesKey() throws Exception {
        // Sets the android_id that the app derives its key from.
        Settings.System.putString(app.getContentResolver(), "android_id", "5f3a9c1e2b7d4a60");

        connect(searchFindingTheStandIn());

        // The expected key is the 16-byte MD5 of that id followed by the 4 ASCII bytes "AnyM", 20
        // bytes in all, and it is the first key the peripheral received.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        key.write(MessageDigest.getInstance("MD5").digest("5f3a9c1e2b7d4a60".getBytes()));
        key.write("AnyM".getBytes());
        assertArrayEquals(key.toByteArray(), anymote.keys.get(0));
    }

    @Test
    public void keySentOverInfraredReachesTheBlasterAsPackets() throws Exception {
        // Stores the m2.xml profile as the TV's channel data, so InfraRedConnection has a code for
        // KEY_POWEROFF.
        ChannelFiles.saveChannelData(app, DeviceType.TV,
                AnyMoteTest.class.getResourceAsStream("/firebase/storage/ir/m2.xml").readAllBytes());
        connect(searchFindingTheStandIn());
        assertTrue(AnymoteProvider.getInstance(app).connect());

        InfraRedConnection connection = new InfraRedConnection(app);
        connection.open(null);
        connection.sendKey(IrKey.KEY_POWEROFF);

        // 0x01, 38000 / 250, each time in one byte below 128 or as -(t >> 7), t & 0x7F, then 0x00
        // and the repeats, in writes of 20 bytes at most
        waitFor(() -> anymote.packets.size() == 4);
        // Trace with the encoding described above: 1, then 38000 / 250 = 152, which as a signed
        // byte is -104. Next 342 = 2 * 128 + 86 gives -2, 86, and 171 = 1 * 128 + 43 gives -1, 43.
        // Short times such as 21 and 64 fit in one byte.
        assertArrayEquals(new byte[] {1, -104, -2, 86, -1, 43, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64, 21, 21},
                anymote.packets.get(0));
        assertArrayEquals(new byte[] {21, 21, 21, 64, 21, 64, 21, 64, 21, 64, 21, 64, 21, 21, 21, 64, 21, 64, 21, 64},
                anymote.packets.get(1));
        assertArrayEquals(new byte[] {21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64, 21, 64},
                anymote.packets.get(2));
        // The last packet holds 15 bytes (20 + 20 + 20 + 15 in all). Here -12, 2 is 12 * 128 + 2 =
        // 1538, followed by the 0 marker and a repeat count of 0.
        assertArrayEquals(new byte[] {21, 64, 21, 64, 21, 64, 21, 64, 21, 64, 21, -12, 2, 0, 0},
                anymote.packets.get(3));
    }

    @Test
    public void codeForABlasterOnAnotherPhoneGoesThroughItsBridge() throws Exception {
        AnyMoteBridge bridge = AnyMoteBridge.start(MAC, "AnyMote over Wi-Fi");
        ConnectionTracker.enabled = true;
        // A loopback prefix, so the Wi-Fi search probes addresses where the bridge started above
        // is listening.
        ConnectionTracker.scanNetwork = "127.0.0";
        try {
            // switchOn is not called, so Bluetooth finds nothing and the one row can only come
            // from the network search.
            ListView list = search();
            waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("AnyMote over Wi-Fi", shown(list, R.id.external_device_text));
            connect(list);
            assertTrue(AnymoteProvider.getInstance(app).connect());

            IrCode code = new IrCode();
            code.setFrequency(38000);
            code.setFrame(new int[] {342, 171, 21, 64});
            app.getIrController().sendCode(code);

            // The other phone receives the frequency followed by each time, every value ending in
            // a comma.
            assertEquals("38000,342,171,21,64,", bridge.sent.get(0));
        } finally {
            // Disconnects, clears the scan prefix and stops the bridge even on failure, so later
            // tests neither search loopback nor reach this bridge.
            app.getIrController().disconnect();
            ConnectionTracker.scanNetwork = null;
            bridge.stop();
        }
    }

    @Test
    public void blasterRefusingThePhonesKeyReportsNotAuthorized() throws Exception {
        // The peripheral now refuses whatever key the app writes.
        anymote.accepting = false;
        switchOn(anymote);
        AnyMoteDevice device = new AnyMoteDevice(MAC, "AnyMote Home", 0);
        device.setContext(app);
        // A thread-safe list, because the SDK may report from another thread while waitFor reads
        // the list.
        List<ConnectionListener.ConnectionError> errors = new CopyOnWriteArrayList<>();
        device.addConnectionListener(new ConnectionListener() {
            public void onConnected() {
            }

            public void onError(ConnectionError error) {
                errors.add(error);
            }

            public void onDisconnected() {
            }
        });

        device.connect();

        waitFor(() -> !errors.isEmpty());
        assertEquals(ConnectionListener.ConnectionError.NOT_AUTHORIZED, errors.get(0));
        // A device that refused the key is not left reachable.
        assertFalse(device.isReachable());
    }

    @Test
    public void searchGoesOnPastADeviceThatCannotBeProbedAndLetsGoOfOneThatIsNoBlaster() throws Exception {
        ListView list = search();
        // The first advertiser fails at connect, and the search has to go on past it.
        failingToConnect("11:22:33:44:55:66");
        advertise("11:22:33:44:55:66", new byte[] {2, 1, 6});

        AtomicReference<BluetoothGatt> probe = new AtomicReference<>();
        BluetoothDevice belt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("22:33:44:55:66:77");
        // The second device connects but offers only an unrelated service, so the app's probe
        // finds no blaster on it.
        shadowOf(belt).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            probe.set(gatt);
            gatt.connect();
        });
        advertise("22:33:44:55:66:77", new byte[] {2, 1, 6});
        // The probe's GATT is closed, meaning the app has let go of the device that is not a
        // blaster.
        waitFor(() -> probe.get() != null && shadowOf(probe.get()).isClosed());

        switchOn(anymote);
        advertise(MAC, anymote.advertisement());
        // Exactly one row, the blaster, so neither earlier device was listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void failedConnectsAreClosedBeforeEachRetry() throws Exception {
        BluetoothDevice blaster = failingToConnect(MAC);
        AnyMoteDevice device = new AnyMoteDevice(MAC, "AnyMote Home", 0);
        device.setContext(app);

        device.connect();
        // Waits until the first attempt exists before the clock moves on.
        waitFor(() -> shadowOf(blaster).getBluetoothGatts().size() == 1);
        // Each idleFor moves the looper clock forward one second, which runs a scheduled retry.
        // The first attempt plus two retries makes three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<BluetoothGatt> attempts = shadowOf(blaster).getBluetoothGatts();
        assertEquals(3, attempts.size());
        // Every failed attempt is closed before the next one; the third attempt is not checked.
        assertTrue(shadowOf(attempts.get(0)).isClosed());
        assertTrue(shadowOf(attempts.get(1)).isClosed());
    }

    @Test
    public void blasterFoundByTheWifiSearchIsReachableWhenItsListenersHear() throws Exception {
        AnyMoteBridge bridge = AnyMoteBridge.start(MAC, "AnyMote over Wi-Fi");
        ConnectionTracker.enabled = true;
        ConnectionTracker.scanNetwork = "127.0.0";
        AnyMoteDevice device = new AnyMoteDevice(MAC, "AnyMote over Wi-Fi", 0);
        device.setContext(app);
        try {
            List<Boolean> reachable = new CopyOnWriteArrayList<>();
            device.addConnectionListener(new ConnectionListener() {
                public void onConnected() {
                    // Reads isReachable inside onConnected, so it shows the state at the moment
                    // listeners hear of the connection.
                    reachable.add(device.isReachable());
                }

                public void onError(ConnectionError error) {
                }

                public void onDisconnected() {
                }
            });

            device.connect();

            waitFor(() -> !reachable.isEmpty());
            assertTrue(reachable.get(0));
        } finally {
            // Disconnects and restores the scan prefix even on failure, so the bridge's device
            // does not carry over into other tests.
            device.disconnect();
            ConnectionTracker.scanNetwork = null;
            bridge.stop();
        }
    }

    @Test
    public void bridgeAnswersOtherPhonesForTheBlasterConnectedHere() throws Exception {
        ConnectionTracker.enabled = true;
        // The blaster is connected here over Bluetooth, so the bridge can answer other phones
        // about it.
        connect(searchFindingTheStandIn());

        assertEquals("success", new JSONObject(bridge("/api/isconnected?address=" + MAC)).getString("status"));
        // the bridge's test page sent with all its packet fields left empty
        assertEquals("error", new JSONObject(bridge("/anymote?address=" + MAC
                + "&packet_0=&packet_1=&packet_2=&packet_3=&packet_4=&send=send")).getString("status"));
    }

    @Test
    public void codesRecordedOneAfterTheOtherThroughTheBridgeAreEachTheirOwn() throws Exception {
        ConnectionTracker.enabled = true;
        connect(searchFindingTheStandIn());

        // 152 * 250 = 38000 from the signed byte -104, then the times 100 and 50, the 0 marker and
        // a repeat count of 0. In the second call -112 is 144, and 144 * 250 = 36000. The second
        // answer holds only its own code, not the first one appended.
        assertEquals("38000,100,50,", record(new byte[] {-104, 100, 50, 0, 0}));
        assertEquals("36000,60,", record(new byte[] {-112, 60, 0, 0}));
    }

    /**
     * Asks the bridge to record a code; once the app tells the blaster to learn (command 4), the
     * blaster notifies what it learnt: the frequency / 250, the times, 0 and the repeats.
     */
    private String record(byte[] learnt) throws Exception {
        // Counted before asking, so the wait below sees a new learn command and not an earlier
        // one.
        long asked = learnCommands();
        CompletableFuture<String> answer = new CompletableFuture<>();
        // bridge() blocks until the blaster reports what it learnt, so the request runs on its own
        // thread while this thread supplies the notification.
        new Thread(() -> {
            try {
                answer.complete(bridge("/api/record?address=" + MAC));
            } catch (Exception e) {
                answer.completeExceptionally(e);
            }
        }).start();
        waitFor(() -> learnCommands() > asked);

        // The value is written to the blaster's characteristic and the app's kept callback is
        // called directly, which delivers a notification on the current link.
        BluetoothGattCharacteristic command = anymote.service.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
        command.setValue(learnt);
        central.onCharacteristicChanged(linked, command);
        waitFor(answer::isDone);
        return new JSONObject(answer.get()).getString("code");
    }

    /** How many times the app has told the blaster to learn a code (command 4). */
    private long learnCommands() {
        // Counts the packets that consist of the single byte 4.
        return anymote.packets.stream().filter(p -> Arrays.equals(p, new byte[] {4})).count();
    }

    @Test
    public void macsThatDifferOnlyInCaseAreOneBlaster() {
        // Both devices use the same address, once in upper case and once in lower case. The set
        // keeps one entry, so equals and hashCode ignore the case of the address.
        assertEquals(1, new HashSet<>(Arrays.asList(new AnyMoteDevice(MAC, "AnyMote", 0),
                new AnyMoteDevice(MAC.toLowerCase(), "AnyMote", 0))).size());
    }
}
