/* Stand-in for the HTC IR SDK's CIRControl (HTC phones only; not served here). This phone has no
 * HTC emitter, so start() fails and the app goes on to its next transmitter. */
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

public class CIRControl {

    /**
     * Both arguments are ignored, where HTC's SDK reports its results to the handler.
     */
    public CIRControl(Context context, Handler handler) {
    }

    public void start() {
        throw new IllegalStateException("no HTC IR emitter on this device");
    }

    public void transmitIRCmd(HtcIrData data, boolean dropRepeat) {
        throw new IllegalStateException("no HTC IR emitter on this device");
    }
}
