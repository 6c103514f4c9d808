// Stand-in for Minew's BeaconPlus SDK.
package com.minew.beaconplus.sdk;

/**
 * A peripheral found by the scan, one per MAC address.
 */
public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
}
