/*
 * Transmits IR codes through the LG IRBlaster SDK. The constructor throws when no blaster is
 * returned or the SDK is not supported on the device, so IrTransmitter.create falls through to the
 * next backend. The callback handed to the SDK ignores every event, and the code's repeat count is
 * not sent.
 */
package com.draviria.apple1.ir.transmitter;

import android.content.Context;

import com.draviria.apple1.ir.IrCode;
import com.lge.hardware.IRBlaster.IRBlaster;
import com.lge.hardware.IRBlaster.IRBlasterCallback;

class LgTransmitter extends IrTransmitter {
    private IRBlaster blaster;

    LgTransmitter(Context context) throws Exception {
        super();

        blaster = IRBlaster.getIRBlaster(context, new IRBlasterCallback() {
            @Override
            public void IRBlasterReady() {
            }

            @Override
            public void learnIRCompleted(int res) {
            }

            @Override
            public void newDeviceId(int i) {
            }
        });

        if (blaster == null) {
            throw new Exception();
        }

        if (!IRBlaster.isSdkSupported(context)) {
            throw new Exception();
        }
    }

    @Override
    public void transmit(IrCode irCommand) {
        // Sends microsecond durations from toDurations.
        blaster.sendIRPattern(irCommand.getFrequency(), IrPatternUtil.toDurations(irCommand));
    }
}
