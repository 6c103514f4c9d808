// Stand-in for Minew's BeaconPlus SDK.
package com.minew.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.minew.beaconplus.sdk.enums.BluetoothState;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.minew.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scans for peripherals with the Bluetooth LE scanner and watches the adapter's state.
 */
public class MTCentralManager {

    private static MTCentralManager instance;

    private final Context context;
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener listener;
    private OnBluetoothStateChangedListener stateListener;
    private boolean serviceStarted;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (stateListener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                stateListener.onStateChanged(state == BluetoothAdapter.STATE_ON
                        ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            peripherals.computeIfAbsent(result.getDevice().getAddress(), key -> new MTPeripheral()).mMTFrameHandler.result = result;
            if (listener != null) {
                listener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
            }
        }
    };

    private MTCentralManager(Context context) {
        this.context = context;
    }

    /**
     * @return the manager of the context's application, made on its first call
     */
    public static MTCentralManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new MTCentralManager(application);
        }
        return instance;
    }

    /**
     * Starts watching the adapter's state.
     */
    public void startService() {
        if (!serviceStarted) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            serviceStarted = true;
        }
    }

    /**
     * Stops watching the adapter's state and scanning.
     */
    public void stopService() {
        stopScan();
        if (serviceStarted) {
            context.unregisterReceiver(stateReceiver);
            serviceStarted = false;
        }
    }

    /**
     * @return NotSupported without an adapter, PowerOn when it is enabled, else PowerOff
     */
    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        stateListener = listener;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the LE scan, unless Bluetooth is off.
     */
    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public void clear() {
        peripherals.clear();
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }
}
