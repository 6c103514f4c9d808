// Stand-in for Minew's BeaconPlus SDK.
package com.minew.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
