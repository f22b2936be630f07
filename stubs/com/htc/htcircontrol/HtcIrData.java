/* Stand-in for the HTC IR SDK's HtcIrData (see CIRControl): one IR code; the frame counts carrier
 * cycles. Period and tolerance come only from learning, which needs the HTC emitter. */
package com.htc.htcircontrol;

import java.io.Serializable;

public class HtcIrData implements Serializable {

    private final int repeatCount;
    private final int frequency;
    private final int[] frame;
    /**
     * No code here sets these, so both getters return 0.
     */
    private int period;
    private int periodTolerance;

    public HtcIrData(int repeatCount, int frequency, int[] frame) {
        this.repeatCount = repeatCount;
        this.frequency = frequency;
        this.frame = frame;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getFrame() {
        return frame;
    }

    public int getPeriod() {
        return period;
    }

    public int getPeriodTolerance() {
        return periodTolerance;
    }
}
