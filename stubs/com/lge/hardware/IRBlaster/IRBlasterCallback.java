/* Stand-in for the LG IR SDK's IRBlasterCallback (see IRBlaster). */
package com.lge.hardware.IRBlaster;

public interface IRBlasterCallback {

    void IRBlasterReady();

    void learnIRCompleted(int result);

    void newDeviceId(int id);
}
