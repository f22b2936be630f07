/* Stand-in for the Firebase Cloud Messaging SDK's service base (the real one needs a server): a
 * service whose onMessageReceived a subclass overrides. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Nothing here calls it; Firebase calls it for each incoming message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
