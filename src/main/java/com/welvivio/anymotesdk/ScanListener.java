package com.welvivio.anymotesdk;

/**
 * When passed to startScan, this may get devices from both the BLE and WiFi scans.
 */
public interface ScanListener {

    /**
     * A device has been discovered.
     * @param discoveredDevice
     */
    public void onDeviceFound(AnyMoteDevice discoveredDevice);
    
    
    /**
     * The scan has finished.
     */
    public void onScanComplete();
}
