/*
 * Sends IR codes through a list of external AnyMote devices and manages their connections.
 * transmit sends each code to every device in the list, awaitReady connects the unreachable ones
 * and blocks until they report back, and disconnect and close tear the connections down and empty
 * the list. The list passed to the constructor is held as given, so clearing it here also empties
 * the caller's list. After disconnect, transmit sends nothing and isAvailable returns false.
 */
package com.draviria.apple1.ir.transmitter;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AnymoteTransmitter extends IrTransmitter {
    private List<AnyMoteDevice> transmitters;

    public AnymoteTransmitter(List<AnyMoteDevice> transmitters) {
        super();
        this.transmitters = transmitters;
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public void transmit(IrCode irCode) {
        AnalyticsTracker.logExtIrTvCommand("Anymote");

        // Each device gets its own try, so one failing send does not stop the rest.
        for (AnyMoteDevice transmitter : transmitters) {
            try {
                transmitter.sendIrPattern(irCode.getFrequency(), irCode.getFrame());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ANYMOTE;
    }

    @Override
    public boolean isAvailable() {
        boolean isAvailable = false;
        // Returns true as soon as any one device is reachable; an empty list yields false.
        for (AnyMoteDevice transmitter : transmitters) {
            isAvailable = transmitter.isReachable();
            if (isAvailable) {
                break;
            }
        }
        return isAvailable;
    }

    @Override
    public void disconnect() {
        for (AnyMoteDevice transmitter : transmitters) {
            if (transmitter.isReachable()) {
                transmitter.disconnect();
            }
        }
        transmitters.clear();
    }

    @Override
    public boolean isSupported() {
        return AppUtils.isBluetoothEnabled();
    }

    @Override
    public void awaitReady() {
        if (transmitters != null && !transmitters.isEmpty()) {
            try {
                // waits until every device has either connected or failed, at most 30 seconds
                final CountDownLatch latch = new CountDownLatch(transmitters.size());
                // Reachable devices count down at once. The others count down on whichever
                // callback arrives (connected, error or disconnected), so a failed connection
                // still releases the wait.
                for (AnyMoteDevice transmitter : transmitters) {
                    if (!transmitter.isReachable()) {
                        transmitter.addConnectionListener(new ConnectionListener() {
                            @Override
                            public void onError(ConnectionError err) {
                                latch.countDown();
                            }

                            @Override
                            public void onConnected() {
                                latch.countDown();
                            }

                            @Override
                            public void onDisconnected() {
                                latch.countDown();
                            }
                        });
                        transmitter.connect();
                    } else {
                        latch.countDown();
                    }
                }
                // The await result is not checked, so after a timeout or interrupt the method
                // returns silently and some devices may still be unconnected.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
