package com.draviria.apple1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.model.BSeriesConnection;
import com.draviria.apple1.remote.IrKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RemoteService as the application builds it, driving a B series TV played by a loopback server
 * on the series' port: each key arrives as its code on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private ServerSocket tv;
    private RemoteService service;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tv = new ServerSocket(2345, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = tv.accept();
                    new Thread(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                            String line = in.readLine();
                            if (line != null) {
                                lines.add(line);
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        service = ((BaseApplication) app).getRemoteService();
        BSeriesConnection device = new BSeriesConnection();
        device.setIpAddress(InetAddress.getByName("127.0.0.1"));
        service.setDevice(device);
        for (int i = 0; i < 100 && !service.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(service.isConnected());
        assertEquals("237", lines.poll(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() throws Exception {
        tv.close();
    }

    private List<String> received(int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String line = lines.poll(5, TimeUnit.SECONDS);
            if (line != null) {
                got.add(line);
            }
        }
        return got;
    }

    private static List<String> codes(IrKey... keys) {
        List<String> codes = new ArrayList<>();
        for (IrKey key : keys) {
            codes.add(Integer.toString(key.getCode()));
        }
        return codes;
    }

    @Test
    public void aKeyReachesTheTvOfTheChosenSeries() throws Exception {
        service.volumeUp();
        assertEquals(codes(IrKey.KEY_VOLUP), received(1));
    }

    @Test
    public void aChannelNumberBecomesItsDigitKeysAndEnter() throws Exception {
        service.tuneChannel(RuntimeEnvironment.getApplication(), "105");
        assertEquals(codes(IrKey.KEY_1, IrKey.KEY_0, IrKey.KEY_5, IrKey.KEY_ENTER), received(4));
    }

    @Test
    public void aChildSafetyPinIsFramedByEnterWhenAsked() throws Exception {
        service.sendChannelDigits("42", true, false);
        assertEquals(codes(IrKey.KEY_ENTER, IrKey.KEY_4, IrKey.KEY_2), received(3));
    }
}
