/*
 * Transmits IR codes through Android's built-in ConsumerIrManager. The constructor throws when the
 * device has no emitter, so IrTransmitter.create moves on. Each transmit first moves the code's
 * frequency into a range the hardware reports. It then copies the frame durations, rescales them
 * according to a per-device timing mode and sends the result, so the IrCode's own frame array is
 * not modified here.
 */
package com.draviria.apple1.ir.transmitter;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.ConsumerIrManager.CarrierFrequencyRange;
import android.os.Build;

import com.draviria.apple1.ir.IrCode;

@TargetApi(Build.VERSION_CODES.KITKAT)
class ConsumerIrTransmitter extends IrTransmitter {

    private ConsumerIrManager irManager;

    ConsumerIrTransmitter(Context context) throws Exception {
        irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);

        if (!irManager.hasIrEmitter()) {
            throw new Exception();
        }
    }

    @Override
    public void transmit(IrCode irCode) {
        int frequency = clampCarrierFrequency(irCode.getFrequency());
        int[] pattern = scaleTiming(irCode.getFrame(), frequency);

        irManager.transmit(frequency, pattern);
    }

    /**
     * A frequency inside any reported range is kept; otherwise the first range's minimum is used.
     * For example, a range of 30000–60000 turns 25000 into 30000. Null or empty ranges leave the
     * frequency unchanged.
     */
    private int clampCarrierFrequency(int frequency) {
        if (irManager != null) {
            CarrierFrequencyRange[] ranges = irManager.getCarrierFrequencies();
            if (ranges != null && ranges.length > 0) {
                boolean isInAnyRange = false;
                for (CarrierFrequencyRange range : ranges) {
                    isInAnyRange = frequency >= range.getMinFrequency() && frequency <= range.getMaxFrequency();

                    if (isInAnyRange) {
                        break;
                    }
                }

                if (!isInAnyRange) {
                    frequency = ranges[0].getMinFrequency();
                }
            }
        }
        return frequency;
    }

    private int[] scaleTiming(int[] pattern, int frequency) {
        int[] scaledPattern = new int[pattern.length];
        System.arraycopy(pattern, 0, scaledPattern, 0, pattern.length);

        int timingMode = getTimingMode();
        // The scaling uses the clamped frequency. At 38000 Hz, mode 1 multiplies by 1000000/38000
        // = 26, so 10 becomes 260. Mode 3 multiplies by 13, so 10 becomes 130. Mode 2 gives
        // ceil(10 × 26.27…) = 263.
        if (timingMode != 0) {
            for (int i = 0; i < scaledPattern.length; ++i) {
                switch (timingMode) {
                    case 1: { // carrier cycle count
                        scaledPattern[i] = (1000000 / frequency) * scaledPattern[i];
                        break;
                    }

                    case 2: { // fixed scale factor
                        scaledPattern[i] = (int) Math.ceil(scaledPattern[i] * 26.27272727272727);
                        break;
                    }

                    case 3: { // half carrier cycle
                        scaledPattern[i] = (1000000 / frequency / 2) * scaledPattern[i];
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
        return scaledPattern;
    }

    // how the frame durations must be scaled for this device; 0 means unchanged
    private int getTimingMode() {
        // Defaults to mode 1. Only the listed manufacturer/model pairs and devices below Lollipop
        // get another mode, and the checks run in this order.
        int timingMode = 1;

        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            timingMode = 1;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.equalsIgnoreCase("PLK-L01")) {
            timingMode = 3;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.MODEL.equalsIgnoreCase("Redmi Note 4")) {
            timingMode = 2;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            timingMode = 0;
            if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String release = Build.VERSION.RELEASE;
                    int trail = release.lastIndexOf(".");
                    int version = Integer.valueOf(release.substring(trail + 1));
                    if (version >= 3) {
                        timingMode = 2;
                    }
                }
            }
        }

        return timingMode;
    }
}
