/*
 * Checks that IrPatternUtil.toDurations multiplies each frame value by 1000000 / 38000 = 26,
 * turning 10, 20 and 30 into 260, 520 and 780, including the final entry.
 */
package com.draviria.apple1.ir.transmitter;

import static org.junit.Assert.assertArrayEquals;

import com.draviria.apple1.ir.IrCode;

import org.junit.Test;

public class IrPatternUtilTest {

    @Test
    public void lgDurationsKeepTheLastEntry() {
        IrCode code = new IrCode();
        code.setFrequency(38000);
        code.setFrame(new int[] {10, 20, 30});

        assertArrayEquals(new int[] {260, 520, 780}, IrPatternUtil.toDurations(code));
    }
}
