/*
 * Base type for every IR sender. create picks a built-in backend for the phone. The overridable
 * defaults describe an always-ready internal emitter: type INTERNAL, available and supported, with
 * no-op close, disconnect and awaitReady. The external AnyMote and Zmote transmitters override
 * these to manage their devices.
 */
package com.draviria.apple1.ir.transmitter;

import android.content.Context;
import android.os.Build;

import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrType;

public abstract class IrTransmitter {

    public abstract void transmit(IrCode irCommand);

    // tries each built-in IR backend in turn and returns the first that works, or null
    public static IrTransmitter create(Context context) {
        // Backends are tried in the order HTC, IRDA, LG, then ConsumerIr on KitKat or later. The
        // first whose constructor returns without an Exception wins, so on hardware where several
        // would succeed the earlier one is used.
        IrTransmitter transmitter = null;
        try {
            transmitter = new HtcTransmitter(context);
        } catch (Exception ignored) {
        }

        if (transmitter == null) {
            try {
                transmitter = new IrdaTransmitter(context);
            } catch (Exception ignored) {
            }
        }

        if (transmitter == null) {
            try {
                transmitter = new LgTransmitter(context);
            } catch (Exception ignored) {
            }
        }

        if (transmitter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                transmitter = new ConsumerIrTransmitter(context);
            } catch (Exception ignored) {
            }
        }

        return transmitter;
    }

    public void close() {
    }

    public IrType getType() {
        return IrType.INTERNAL;
    }

    public boolean isAvailable() {
        return true;
    }

    public void disconnect() {

    }

    public boolean isSupported() {
        return true;
    }

    public void awaitReady() {

    }
}
