/*
 * Sends IR codes through a list of Zmote network devices, where a device counts as ready once it
 * holds a uuid. awaitReady refreshes device addresses through ZmoteProvider and requests a uuid
 * from each device lacking one, transmit sends to every device, and disconnect clears the uuids
 * and empties the list. Support depends on Wi-Fi being connected, checked with the application
 * context kept from the constructor. The list is held as given, so disconnect also empties the
 * caller's list.
 */
package com.draviria.apple1.ir.transmitter;

import android.content.Context;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.infrared.device.zmote.ZmoteProvider;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;
import com.draviria.zmote.RemoteDevice;
import com.draviria.zmote.ResultListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZmoteTransmitter extends IrTransmitter {
    private List<RemoteDevice> devices;
    private Context appContext;

    public ZmoteTransmitter(List<RemoteDevice> devices, Context context) {
        super();
        this.devices = devices;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public void transmit(IrCode irCode) {
        AnalyticsTracker.logExtIrTvCommand("zmote");

        // Each send has its own try, so one failing device does not stop the others.
        for (RemoteDevice device : devices) {
            try {
                device.sendIr(irCode.getFrequency(), irCode.getFrame());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public boolean isAvailable() {
        boolean isAvailable = false;
        // Returns true once any device has a uuid; an empty list gives false.
        for (RemoteDevice device : devices) {
            isAvailable = device.hasUuid();
            if (isAvailable) {
                break;
            }
        }
        return isAvailable;
    }

    @Override
    public void disconnect() {
        for (RemoteDevice device : devices) {
            if (device.hasUuid()) {
                device.clearUuid();
            }
        }
        devices.clear();
    }

    @Override
    public boolean isSupported() {
        return AppUtils.isWifiConnected(appContext);
    }

    @Override
    public void awaitReady() {
        if (devices != null && !devices.isEmpty()) {
            try {
                // waits until every device has answered or failed, at most 30 seconds
                final CountDownLatch latch = new CountDownLatch(devices.size());
                ((ZmoteProvider)ZmoteProvider.getInstance(appContext)).updateAddresses(devices);
                // Devices that already have a uuid count down immediately. The others count down
                // on success or on error of the uuid request, so a failing device still releases
                // the wait.
                for (RemoteDevice device : devices) {
                    if (!device.hasUuid()) {
                        device.setListener(new ResultListener() {
                            @Override
                            public void onSuccess() {
                                latch.countDown();
                            }

                            @Override
                            public void onError() {
                                latch.countDown();
                            }
                        });
                        device.requestUuid();
                    } else {
                        latch.countDown();
                    }
                }
                // The await result is ignored, so a timeout returns silently and some devices may
                // still lack a uuid.
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
