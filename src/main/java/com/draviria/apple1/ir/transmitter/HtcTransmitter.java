/*
 * Transmits IR codes through the HTC CIRControl library, passing the code's repeat count,
 * frequency and frame to it unchanged.
 */
package com.draviria.apple1.ir.transmitter;

import android.content.Context;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.ir.IrResultHandler;
import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;

class HtcTransmitter extends IrTransmitter {
    private IrResultHandler irListener;
    private CIRControl control;
    private int timeout;

    HtcTransmitter(Context context) throws Exception {
        super();

        // A missing library surfaces as NoClassDefFoundError, an Error that the catch of Exception
        // in IrTransmitter.create would not stop, so it is rethrown as a plain Exception. A
        // non-numeric timeout string throws NumberFormatException, which create also catches.
        try {
            irListener = new IrResultHandler();
            control = new CIRControl(context, irListener);
            control.start();
            timeout = Integer.valueOf(context.getString(R.string.ir_learning_timeout));
        } catch (NoClassDefFoundError e) {
            // the HTC IR library is not present on this device
            throw new Exception();
        }
    }

    @Override
    public void transmit(IrCode irCode) {
        HtcIrData irCommand = new HtcIrData(irCode.getRepeatCount(), irCode.getFrequency(), irCode.getFrame());
        control.transmitIRCmd(irCommand, true);
    }
}
