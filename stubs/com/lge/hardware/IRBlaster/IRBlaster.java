/* Stand-in for the LG IR SDK's IRBlaster (LG phones only; not served here). This phone has no LG
 * emitter, so there is no blaster and the SDK is not supported; the app goes on to its next
 * transmitter. */
package com.lge.hardware.IRBlaster;

import android.content.Context;

public class IRBlaster {

    private IRBlaster() {
    }

    /**
     * The callback is ignored, so IRBlasterReady never comes.
     */
    public static IRBlaster getIRBlaster(Context context, IRBlasterCallback callback) {
        return null;
    }

    public static boolean isSdkSupported(Context context) {
        return false;
    }

    public void sendIRPattern(int frequency, int[] pattern) {
        throw new IllegalStateException("no LG IR emitter on this device");
    }
}
