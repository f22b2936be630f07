/*
 * Converts an IrCode into the two forms the IRDA and LG backends send: a comma-separated string
 * and microsecond durations.
 */
package com.draviria.apple1.ir.transmitter;

import com.draviria.apple1.ir.IrCode;

class IrPatternUtil {
    /**
     * The frequency comes first, then the frame repeated getRepeatCount() times, with a comma
     * after each value. So 38000 with {10,20} and repeat 2 gives "38000,10,20,10,20,", and a
     * repeat count of 0 gives "38000,".
     */
    static String formatPattern(IrCode irCommand) {
        StringBuilder s = new StringBuilder();
        s.append(irCommand.getFrequency() + ",");

        for (int i = 0; i < irCommand.getRepeatCount(); ++i) {
            for (int duration : irCommand.getFrame()) {
                s.append(duration + ",");
            }
        }

        return s.toString();
    }

    static int[] toDurations(IrCode irCode) {
        // Converts cycle counts to microseconds with integer division. 38000 Hz gives 26 µs per
        // cycle, so {10,20,30} becomes {260,520,780}.
        int microSecondsPerCycle = 1000000 / irCode.getFrequency();
        int[] pattern = irCode.getFrame();
        int[] durations = new int[pattern.length];

        for (int bit = 1; bit <= pattern.length; ++bit) {
            durations[bit - 1] = pattern[bit - 1] * microSecondsPerCycle;
        }
        return durations;
    }
}
