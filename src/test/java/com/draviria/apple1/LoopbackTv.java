package com.draviria.apple1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A B-series TV on 127.0.0.1 for tests: it listens on the app's B-series port and keeps the key
 * codes it is sent, one per connection. Wi-Fi shows as connected, which network TVs need.
 */
public final class LoopbackTv implements Closeable {

    /** What BSeriesConnection writes when it connects; no key has this code. */
    private static final String GREETING = "237";

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket();

    public LoopbackTv() throws IOException, InterruptedException {
        int port = Integer.parseInt(app.getString(R.string.connection_dst_port_b_sersies));
        server.setReuseAddress(true);
        // The port is fixed; another test run on this machine may hold it for a while.
        for (int attempt = 0; !server.isBound(); attempt++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        Thread acceptor = new Thread(this::accept, "LoopbackTv");
        acceptor.setDaemon(true);
        acceptor.start();

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket));
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            String line = in.readLine();
            if (line != null && !GREETING.equals(line)) {
                codes.add(Integer.valueOf(line.trim()));
            }
        } catch (IOException e) {
            // a connection without a code
        }
    }

    public static RemoteService remoteService() {
        return ((BaseApplication) RuntimeEnvironment.getApplication()).getRemoteService();
    }

    /** Connects the app's RemoteService to this TV and waits until it is connected. */
    public void connect() throws InterruptedException {
        Device tv = Device.getDeviceForType(Device.DeviceType.B_SERIES);
        tv.setHostName("tv");
        tv.setIpAddress(InetAddress.getLoopbackAddress());
        remoteService().setDevice(tv);
        for (int i = 0; i < 500 && !remoteService().isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores this TV as the last one connected, which the app reconnects to. */
    public void saveAsLastTv() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("connected_tv_device_type", Device.DeviceType.B_SERIES.ordinal())
                .putString("connected_tv_device_name", "tv")
                .putString("connected_tv_device_address", InetAddress.getLoopbackAddress().getHostAddress())
                .putBoolean(app.getString(R.string.settings_key_start_behavior), true)
                .commit();
    }

    /** The next key code the TV gets, running the main looper meanwhile; null after 10 s. */
    public Integer nextCode() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Integer code = codes.poll(50, TimeUnit.MILLISECONDS);
            if (code != null) {
                return code;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
