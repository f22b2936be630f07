/* Stand-in for Google Play services' MessageEvent (see Wearable): a message from the watch. */
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    byte[] getData();
}
