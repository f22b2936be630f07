package com.draviria.apple1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draviria.apple1.model.BSeriesConnection;
import com.draviria.apple1.model.CSeriesConnection;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.NetworkDevice;
import com.draviria.apple1.model.SamsungConnection;
import com.draviria.apple1.phone.R;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import tv.StandInTv;

/**
 * The stand-in TV on 127.0.0.1 at the app's ports, with the phone's Wi-Fi up and the app's
 * discovery pointed at it.
 */
public final class LoopbackTv {

    public static final String NAME = "Living room";

    private LoopbackTv() {
    }

    public static StandInTv start(Context app) throws Exception {
        wifi(app);
        StandInTv tv = new StandInTv(Integer.parseInt(app.getString(R.string.connection_dst_port_b_sersies)),
                Integer.parseInt(app.getString(R.string.connection_dst_port_c_sersies)), 8001, 0);
        tv.start();
        System.setProperty("com.draviria.apple1.discovery.address", "127.0.0.1");
        System.setProperty("com.draviria.apple1.discovery.port", String.valueOf(tv.getSsdpPort()));
        return tv;
    }

    public static void wifi(Context app) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A TV at 127.0.0.1 wrapped in the series' connection, as the connection dialog does. */
    public static Device device(Device.DeviceType type) throws Exception {
        Device address = new NetworkDevice();
        address.setIpAddress(InetAddress.getByName("127.0.0.1"));
        address.setHostName(NAME);
        Device device;
        switch (type) {
            case B_SERIES:
                device = new BSeriesConnection(address);
                break;
            case K_SERIES:
            case M_SERIES:
                device = new SamsungConnection(address, type);
                break;
            default:
                device = new CSeriesConnection(address);
        }
        device.setKeyMappingType(type);
        return device;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out", false);
    }
}
