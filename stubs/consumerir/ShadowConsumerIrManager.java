/* Stand-in for the phone's built-in IR emitter (Robolectric has none and publishes no
 * consumer_ir service). Registered for every Robolectric run of the app in
 * src/test/resources/robolectric.properties: it reports an emitter with one carrier range, prints
 * each pattern it transmits and keeps the last one sent. */
package consumerir;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

    /** The carrier frequency and pattern of the last transmit. */
    public static volatile int frequency;
    public static volatile int[] pattern;

    @RealObject
    private ConsumerIrManager manager;

    /**
     * Empty, so the framework constructor's lookup of the consumer_ir service never runs.
     */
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

    /**
     * Returns at once, where Android's transmit blocks until the pattern has been sent.
     */
    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        System.out.println("IR emitter transmits: " + carrierFrequency + " Hz, " + Arrays.toString(pattern));
        frequency = carrierFrequency;
        ShadowConsumerIrManager.pattern = pattern;
    }
}
