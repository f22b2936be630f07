/*
 * Sends IR codes to the "irda" system service by reflection, calling its write_irsend method with
 * the comma-separated string from IrPatternUtil.formatPattern; send failures are ignored.
 */
package com.draviria.apple1.ir.transmitter;

import android.content.Context;

import com.draviria.apple1.ir.IrCode;

import java.lang.reflect.Method;

class IrdaTransmitter extends IrTransmitter {
    private Object irdaService;
    private Method writeMethod;

    IrdaTransmitter(Context context) throws NoSuchMethodException {
        super();
        irdaService = context.getSystemService("irda");
        // A missing method throws NoSuchMethodException and a null service throws
        // NullPointerException, and either makes create try the next backend.
        writeMethod = irdaService.getClass().getMethod("write_irsend", String.class);
    }

    @Override
    public void transmit(IrCode irCommand) {
        try {
            writeMethod.invoke(irdaService, IrPatternUtil.formatPattern(irCommand));
        } catch (Exception ignored) {
        }
    }
}
