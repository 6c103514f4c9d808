// Stand-in for Minew's BeaconPlus SDK.
package com.minew.beaconplus.sdk;

import android.bluetooth.le.ScanResult;

/**
 * What the last scan result of a peripheral told.
 */
public class MTFrameHandler {
    ScanResult result;

    /**
     * @return the local name in the scan record
     */
    public String getName() {
        return result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public String getMac() {
        return result.getDevice().getAddress();
    }
}
