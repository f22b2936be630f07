package com.draviria.apple1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.remote.IrKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * RemoteService as the application builds it, driving a B series TV on loopback: each key
 * arrives as its code.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private LoopbackTv tv;
    private RemoteService service;

    @Before
    public void connect() throws Exception {
        tv = new LoopbackTv();
        tv.connect();
        service = LoopbackTv.remoteService();
        assertTrue(service.isConnected());
    }

    @After
    public void close() throws Exception {
        tv.close();
    }

    private List<Integer> received(int count) throws InterruptedException {
        List<Integer> got = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            got.add(tv.nextCode());
        }
        return got;
    }

    private static List<Integer> codes(IrKey... keys) {
        List<Integer> codes = new ArrayList<>();
        for (IrKey key : keys) {
            codes.add(key.getCode());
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
}
