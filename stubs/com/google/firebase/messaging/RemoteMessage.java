/* Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage: a message whose data are the
 * string values of a bundle. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Keeps every String value, where Firebase also leaves out its own reserved keys.
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof String) {
                data.put(key, (String) bundle.get(key));
            }
        }
        return data;
    }
}
