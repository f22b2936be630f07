/* Stand-in for Google Play services' Asset (see Wearable): bytes sent with a data item. */
package com.google.android.gms.wearable;

public class Asset {

    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return data;
    }
}
