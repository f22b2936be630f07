/* Stand-in for Google Play services' WearableListenerService (see Wearable): a service whose
 * onMessageReceived a subclass overrides. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind; the SDK's service returns its own listener binder.
        return null;
    }
}
