/*
 * Runs a StandInTv on loopback at the B and C series ports from the app's resources, makes
 * Robolectric report Wi-Fi as connected, and points discovery there through system properties.
 * start must run before the app looks for TVs. An instance owns one such TV for a
 * try-with-resources block. connect hands the app's RemoteService a B series Device at loopback
 * and waits, nextCode reads the keys the TV received, and close stops it.
 */
package com.draviria.apple1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.RemoteService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import tv.StandInTv;

/**
 * The stand-in TV on 127.0.0.1 at the app's ports, with the phone's Wi-Fi up and the app's
 * discovery pointed at it. As an instance it is a B series TV the app's RemoteService talks to.
 */
public final class LoopbackTv implements Closeable {

    public static final String NAME = "Living room";

    private final Context app = RuntimeEnvironment.getApplication();
    private final StandInTv tv;

    public LoopbackTv() throws Exception {
        tv = start(app);
    }

    public static StandInTv start(Context app) throws Exception {
        wifi(app);
        // Both resource strings must hold plain integers, or parseInt throws.
        StandInTv tv = new StandInTv(Integer.parseInt(app.getString(R.string.connection_dst_port_b_sersies)),
                Integer.parseInt(app.getString(R.string.connection_dst_port_c_sersies)), 8001, 0);
        tv.start();
        // These are process-wide properties, so they stay set after close until another start
        // overwrites them.
        System.setProperty("com.draviria.apple1.discovery.address", "127.0.0.1");
        System.setProperty("com.draviria.apple1.discovery.port", String.valueOf(tv.getSsdpPort()));
        return tv;
    }

    public static void wifi(Context app) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi NetworkInfo in the shadow, so code that asks for the Wi-Fi
        // network finds it connected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A TV at 127.0.0.1 of the given series, as the app builds a saved TV again. */
    public static Device device(Device.DeviceType type) throws Exception {
        // The series decides the Device subclass. Address, host name and key mapping are then
        // filled in the same way as for a saved TV.
        Device device = Device.getDeviceForType(type);
        device.setIpAddress(InetAddress.getByName("127.0.0.1"));
        device.setHostName(NAME);
        device.setKeyMappingType(type);
        return device;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Unlike ChannelTestSupport.waitFor, this idles before the first check, so already posted
        // work runs before the condition is read. It polls every 10 ms.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Only reached after 15 s without the condition holding.
        assertTrue("timed out", false);
    }

    public static RemoteService remoteService() {
        return ((BaseApplication) RuntimeEnvironment.getApplication()).getRemoteService();
    }

    /** Connects the app's RemoteService to this TV as a B series TV and waits until it is connected. */
    public void connect() throws Exception {
        // The device is built from the same fixed values each time, not from this instance's TV.
        remoteService().setDevice(device(Device.DeviceType.B_SERIES));
        await(() -> remoteService().isConnected());
    }

    /** Stores this TV as the last one connected, which the app reconnects to. */
    public void saveAsLastTv() {
        // Keys and values must match what the app reads when it restores the last TV. The type is
        // stored as the enum ordinal, so reordering DeviceType changes which series is restored.
        // commit writes synchronously, so the values are in place when this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("connected_tv_device_type", Device.DeviceType.B_SERIES.ordinal())
                .putString("connected_tv_device_name", NAME)
                .putString("connected_tv_device_address", "127.0.0.1")
                .putBoolean(app.getString(R.string.settings_key_start_behavior), true)
                .commit();
    }

    /** The code of the next key the TV gets, running the main looper meanwhile; null after 10 s. */
    public Integer nextCode() throws InterruptedException {
        // 200 rounds of one idle plus up to 50 ms of waiting make the 10 s bound.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String key = tv.next(50);
            if (key != null) {
                // The TV reports keys by IrKey constant name. A name that is not a constant makes
                // valueOf throw.
                return IrKey.valueOf(key).getCode();
            }
        }
        return null;
    }

    @Override
    public void close() {
        tv.stop();
    }
}
