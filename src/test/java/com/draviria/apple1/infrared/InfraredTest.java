/*
 * Drives the infrared path under Robolectric. XML remote profiles are parsed into IrCode frames,
 * and the built-in emitter receives them scaled to microseconds. InfraRedConnection routes each
 * key to the device type it is mapped to, and the setup screens and a network blaster are driven
 * through their real entry points. ShadowConsumerIrManager keeps the last frequency and pattern in
 * static fields, so tests null the pattern before a send to tell a new send from an old one.
 * IrDeviceCache is a singleton shared by all tests, which is why tests clear it before use and
 * clear its store afterwards.
 */
package com.draviria.apple1.infrared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.ChannelTestSupport;
import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.infrared.device.zmote.ZmoteProvider;
import com.draviria.apple1.infrared.device.DeviceManagerListener;
import com.draviria.apple1.infrared.device.IrDevice;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.DeviceModel;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.connection.InfraRedConnection;
import com.draviria.apple1.ui.FragmentScreenActivity;
import com.draviria.apple1.ui.fragments.InfraredSetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import consumerir.ShadowConsumerIrManager;
import zmote.ZmoteServer;

@RunWith(RobolectricTestRunner.class)
public class InfraredTest {

    /**
     * Cast to BaseApplication because the tests need its IR controller and its remote service.
     */
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    /**
     * Reads a profile XML from the test classpath. An unknown model makes getResourceAsStream
     * return null, and readAllBytes then throws NullPointerException.
     */
    private static byte[] profile(String model) throws Exception {
        return InfraredTest.class.getResourceAsStream("/firebase/storage/ir/" + model + ".xml").readAllBytes();
    }

    /**
     * Builds an IrCode from a carrier frequency and raw frame values. The emitter tests below show
     * these values are later scaled, not sent as microseconds.
     */
    private static IrCode code(int frequency, int... frame) {
        IrCode code = new IrCode();
        code.setFrequency(frequency);
        code.setFrame(frame);
        return code;
    }

    @Test
    public void profileXmlIsParsedIntoCodes() throws Exception {
        XmlRemoteProfile cableBox = new XmlRemoteProfile(true);
        cableBox.loadFromXml(profile("m1"));

        assertEquals("Bravo", cableBox.getManufacturer());
        assertEquals("BX-200", cableBox.getModel());
        // m1 has a channel-up code but no volume-up code, and the routing test below depends on
        // that gap.
        IrCode channelUp = cableBox.getCode(IrKey.KEY_CHUP);
        assertEquals(38000, channelUp.getFrequency());
        assertEquals(1, channelUp.getRepeatCount());
        // Both the first and the last of the 68 entries are checked, so a parser that drops or
        // shifts an entry fails.
        assertEquals(68, channelUp.getFrame().length);
        assertEquals(342, channelUp.getFrame()[0]);
        assertEquals(1538, channelUp.getFrame()[67]);
        assertFalse(cableBox.hasCode(IrKey.KEY_VOLUP));
    }

    @Test
    public void builtInEmitterGetsThePatternInMicroseconds() {
        // The Robolectric device reports a built-in emitter, so the controller picks the internal
        // type without any setup.
        assertEquals(IrType.INTERNAL, app.getIrController().getIrType());

        app.getIrController().sendCode(code(38000, 10, 20, 30));

        assertEquals(38000, ShadowConsumerIrManager.frequency);
        // Each value is multiplied by 1000000 / 38000, which is 26 in integer division, so 10, 20
        // and 30 become 260, 520 and 780.
        assertArrayEquals(new int[] {260, 520, 780}, ShadowConsumerIrManager.pattern);
    }

    @Test
    public void keyMappedToTheCableBoxSendsTheCableBoxCode() throws Exception {
        // Both profiles are saved so the key map has a real choice. The cache is cleared so that
        // loadMap and getDevice read these files, not devices left by an earlier test.
        ChannelFiles.saveChannelData(app, DeviceType.TV, profile("m2"));
        ChannelFiles.saveChannelData(app, DeviceType.CABLE_BOX, profile("m1"));
        IrDeviceCache cache = IrDeviceCache.getInstance();
        cache.clear();
        HashMap<IrKey, DeviceType> keys = cache.loadMap(app);
        // The mapping is saved before the connection is created, so the connection sees channel up
        // routed to the cable box.
        keys.put(IrKey.KEY_CHUP, DeviceType.CABLE_BOX);
        cache.saveMap(app, keys);

        InfraRedConnection connection = new InfraRedConnection(app);
        connection.open(null);
        connection.sendKey(IrKey.KEY_CHUP);

        int[] cableBoxFrame = cache.getDevice(DeviceType.CABLE_BOX).getCode(IrKey.KEY_CHUP).getFrame();
        int[] expected = new int[cableBoxFrame.length];
        for (int i = 0; i < expected.length; i++) {
            // The expected values use the same scaling as the emitter. For example, m1's first
            // value of 342 becomes 342 * 26 = 8892.
            expected[i] = cableBoxFrame[i] * (1000000 / 38000);
        }
        assertArrayEquals(expected, ShadowConsumerIrManager.pattern);
        // Deletes the stored map and profiles so the singleton cache state does not reach later
        // tests.
        cache.clearStore(app);
    }

    @Test
    public void switchedOffTvProfileSendsNothingInPlaceOfAnotherDevice() throws Exception {
        ChannelFiles.saveChannelData(app, DeviceType.TV, profile("m2"));
        // The TV profile stays on disk with its flag set to false, so it must not be used even for
        // a key the cable box lacks.
        ChannelFiles.setChannelFlag(app, DeviceType.TV, false);
        ChannelFiles.saveChannelData(app, DeviceType.CABLE_BOX, profile("m1"));
        IrDeviceCache cache = IrDeviceCache.getInstance();
        cache.clear();
        HashMap<IrKey, DeviceType> keys = cache.loadMap(app);
        keys.put(IrKey.KEY_CHUP, DeviceType.CABLE_BOX);
        keys.put(IrKey.KEY_VOLUP, DeviceType.CABLE_BOX);
        cache.saveMap(app, keys);
        InfraRedConnection connection = new InfraRedConnection(app);
        connection.open(null);

        // The pattern is static and keeps the previous send, so it is nulled before each key to
        // show whether that key sent anything.
        ShadowConsumerIrManager.pattern = null;
        connection.sendKey(IrKey.KEY_CHUP);
        assertNotNull(ShadowConsumerIrManager.pattern);
        // the cable box has no volume code, and the TV's is switched off
        ShadowConsumerIrManager.pattern = null;
        connection.sendKey(IrKey.KEY_VOLUP);
        assertNull(ShadowConsumerIrManager.pattern);
        cache.clearStore(app);
    }

    /** The IR setup as a user opens it: connection mode, Infrared (offered with the phone's emitter). */
    private FragmentScreenActivity open() {
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class,
                new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "TVConnectionModeSelectionFragment"))
                .setup().get();
        // Idling runs the posted fragment transactions, so the infrared button exists before the
        // click. Idling again after the click puts the setup fragment in place before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.dialog_selection_infrared_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void confirmingTheSetupAgainKeepsTheProfilesAndTheConnection() throws Exception {
        ChannelFiles.saveChannelData(app, DeviceType.TV, profile("m2"));
        ChannelFiles.saveChannelData(app, DeviceType.CABLE_BOX, profile("m1"));
        IrDeviceCache.getInstance().clear();
        // the downloaded profiles, as the setup holds them
        IrDeviceCache.getInstance().refreshAll(app);
        // A CopyOnWriteArrayList lets the await lambdas read events while listener callbacks add
        // to it.
        final List<String> events = new CopyOnWriteArrayList<>();
        app.getRemoteService().addListener(new DeviceListener() {
            public void onDevicesFound(List<Device> devices) {
            }

            public void onConnected(Device device) {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onSearchFinished() {
                // onSearchFinished is recorded as lost, so a dropped connection between the two
                // confirms would show up in the list.
                events.add("lost");
            }
        });

        // Each await waits for exactly the count reached so far, so the second confirm starts only
        // after the first connection is reported.
        open().findViewById(R.id.ir_setup_confirm_button).performClick();
        LoopbackTv.await(() -> events.size() == 1);
        open().findViewById(R.id.ir_setup_confirm_button).performClick();
        LoopbackTv.await(() -> events.size() == 2);

        assertEquals(Arrays.asList("connected", "connected"), events);
        // Both profiles must still be stored after the second pass through the setup.
        assertNotNull(ChannelFiles.loadChannelData(app, DeviceType.TV));
        assertNotNull(ChannelFiles.loadChannelData(app, DeviceType.CABLE_BOX));
        ShadowConsumerIrManager.pattern = null;
        app.getRemoteService().volumeUp();
        LoopbackTv.await(() -> ShadowConsumerIrManager.pattern != null);
        // Volume up can only come from the TV profile, because m1 has no volume code. The first
        // pattern entry must equal the TV frame's first value times 26.
        assertEquals(IrDeviceCache.getInstance().getDevice(DeviceType.TV).getCode(IrKey.KEY_VOLUP).getFrame()[0] * (1000000 / 38000),
                ShadowConsumerIrManager.pattern[0]);
    }

    @Test
    public void reloadingTheProfilesLeavesNoFileOpen() throws Exception {
        ChannelFiles.saveChannelData(app, DeviceType.TV, profile("m2"));
        // The profiles are loaded once before the check, so the checked call is a reload over
        // devices already held by the cache.
        IrDeviceCache.getInstance().refreshAll(app);

        ChannelTestSupport.leavesNoFileOpen(() -> IrDeviceCache.getInstance().refreshAll(app));
    }

    @Test
    public void chosenModelFillsItsSlotAndAnUnknownOneLeavesItEmpty() throws Exception {
        // Cleared so the TV and cable box slots start empty and the button texts come only from
        // this test.
        IrDeviceCache.getInstance().clear();
        FragmentScreenActivity activity = open();
        // The fragment is fetched so loadDevice can be called directly with a model the catalogue
        // list does not offer.
        InfraredSetupFragment setup = (InfraredSetupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // the TV slot's catalogue holds one TV model
        activity.findViewById(R.id.ir_device_tv_setup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.configuration_list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the chosen profile is loaded, the button shows the manufacturer and model joined by
        // " - ".
        assertEquals("Alpha - AT-100", ((Button) activity.findViewById(R.id.ir_device_tv_setup_button)).getText().toString());

        DeviceModel unknown = new DeviceModel();
        // configurationURL is set by reflection, so the model points to a profile that does not
        // exist.
        Field url = DeviceModel.class.getDeclaredField("configurationURL");
        url.setAccessible(true);
        url.set(unknown, "gs://local-bucket/ir/unknown.xml");
        setup.loadDevice(DeviceType.CABLE_BOX.name(), unknown);
        shadowOf(Looper.getMainLooper()).idle();

        // A profile that cannot be loaded leaves the cable box slot null and its button showing
        // the no-selection text.
        assertNull(IrDeviceCache.getInstance().getDevice(DeviceType.CABLE_BOX));
        assertEquals(app.getString(R.string.ir_device_no_selection),
                ((Button) activity.findViewById(R.id.ir_device_cable_box_setup_button)).getText().toString());
    }

    @Test
    public void zmoteFoundInTheCloudSendsTheCodeToTheBlaster() throws Exception {
        // Port 0 lets the server choose a free port. The cloud property points the provider at
        // that port, and the finally block clears the property and stops the server.
        ZmoteServer zmote = ZmoteServer.start(0);
        System.setProperty("com.draviria.zmote.cloud", "http://" + zmote.getAddress());
        try {
            ZmoteProvider provider = (ZmoteProvider) ZmoteProvider.getInstance(app);
            final List<IrDevice> found = new CopyOnWriteArrayList<>();
            // searched is counted down when the scan reports a change. connected is counted down
            // when a device reports itself connected.
            final CountDownLatch searched = new CountDownLatch(1), connected = new CountDownLatch(1);
            provider.addListener(new DeviceManagerListener() {
                public void onChanged() {
                    searched.countDown();
                }

                public void onDeviceAdded(IrDevice device) {
                    found.add(device);
                }

                public void onDeviceStateChanged(IrDevice device) {
                    if (device.isConnected()) {
                        connected.countDown();
                    }
                }

                public void onDeviceRemoved(IrDevice device) {
                }
            });

            provider.startScan(null);
            // found.get(0) requires onDeviceAdded to have fired before onChanged. Otherwise it
            // throws IndexOutOfBoundsException.
            assertTrue(searched.await(10, TimeUnit.SECONDS));
            // The device is added and started, and connect is checked only after the device
            // reported itself connected.
            provider.addDevice(found.get(0));
            provider.startDevice(found.get(0));
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            assertTrue(provider.connect());
            app.getIrController().sendCode(code(38000, 10, 20, 30));

            // The blaster gets one sendir line with the frequency and the frame values unscaled,
            // unlike the built-in emitter, which gets microseconds.
            assertEquals("sendir,1:1,0,38000,1,1,10,20,30", zmote.sent.get(0));
        } finally {
            System.clearProperty("com.draviria.zmote.cloud");
            zmote.stop();
        }
    }
}
