// Stand-in for Minew's BeaconPlus SDK, which no registry serves.
package com.minew.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
