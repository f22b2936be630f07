package com.draviria.apple1.infrared;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A phone's built-in IR emitter (Robolectric has none): one carrier range, and each transmit is
 * kept as the last one sent.
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

    static int frequency;
    static int[] pattern;

    @RealObject
    private ConsumerIrManager manager;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return true;
    }

    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        return new ConsumerIrManager.CarrierFrequencyRange[] {manager.new CarrierFrequencyRange(30000, 60000)};
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        frequency = carrierFrequency;
        ShadowConsumerIrManager.pattern = pattern;
    }
}
