/* Stand-in for Google Play services' Wearable API (play-services-wearable; the real one needs a
 * paired watch and the Play services app): the data items put are recorded for the process. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Wearable {

    public static final Api API = new Api();

    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }

    public static class DataApi {

        private final List<PutDataRequest> items = new ArrayList<>();

        private DataApi() {
        }

        /**
         * The client is ignored and nothing is returned; the SDK's putDataItem returns a
         * PendingResult and needs a connected client.
         */
        public synchronized void putDataItem(GoogleApiClient client, PutDataRequest request) {
            items.add(request);
        }

        /** The requests put so far, oldest first. */
        public synchronized List<PutDataRequest> getPutDataItems() {
            return new ArrayList<>(items);
        }
    }
}
