package cordova.plugin.beaconplus;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.minew.beaconplus.sdk.MTCentralManager;
import com.minew.beaconplus.sdk.MTFrameHandler;
import com.minew.beaconplus.sdk.MTPeripheral;
import com.minew.beaconplus.sdk.enums.BluetoothState;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.minew.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class BeaconPlus extends CordovaPlugin {

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 3;
    public static final String TAG = "BeaconsPlugin";

    //The SDK's central manager
    private MTCentralManager mMtCentralManager;
    //The callback provided by cordova
    CallbackContext context;
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Executes the requested action.
     * @param action        The action to execute.
     * @param args          JSONArray of arguments for the plugin.
     * @param callbackContext   The callback id used when calling back into JavaScript.
     * @return              True if the action was valid, false if not.
     * @throws JsonParseException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JsonParseException {
        // Any action not listed here returns false, which Cordova reports to JavaScript as an
        // invalid action.
        if (action.equals("startScan")) {
            this.checkBluetooth();
            // Resets the manager and attaches the listener; each batch of peripherals is sent as a
            // JSON array string on this callback.
            this.startScan(callbackContext);
            mMtCentralManager.startScan();
            return true;
        }
        else if(action.equals("stopScan")){
            this.stopScan(callbackContext);
            return true;
        }
        else if(action.equals("checkPermissions")){
            this.checkPermissions(callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Starts the beacons scan
     * @param callbackContext The callback id used when calling back into JavaScript
     */
    private void startScan(final CallbackContext callbackContext){
        Log.e(TAG, "BEFORE START");
        mMtCentralManager.clear();
        mMtCentralManager.setMTCentralManagerListener(new MTCentralManagerListener() {
            /**
             * @param mtPeripherals the peripherals found by the scan
             */
            @Override
            public void onScanedPeripheral(final List<MTPeripheral> mtPeripherals) {

                // I use the gson library to help me parse this object to Json
                JsonArray beacons = new JsonArray();
                Log.e(TAG, "SCAN");
                for (MTPeripheral mtPeripheral : mtPeripherals) {
                    JsonObject jsonObj = new JsonObject();
                    MTFrameHandler mtFrameHandler = mtPeripheral.mMTFrameHandler;
                    Log.e(TAG, mtFrameHandler.getMac());
                    try {
                        Log.e(TAG, "SCAN");
                        jsonObj.addProperty("name", mtFrameHandler.getName());
                        jsonObj.addProperty("rssi", mtFrameHandler.getRssi());
                        jsonObj.addProperty("macAddress", mtFrameHandler.getMac());
                        // A peripheral is added only after all three properties are set; one that
                        // fails inside the try is skipped and the rest of the batch is still sent.
                        beacons.add(jsonObj);
                    } catch (JsonParseException e){
                        Log.e(TAG, "ERROR" + e.getMessage());
                    }
                }
                Gson gson = new Gson();
                String messageInJson = gson.toJson(beacons);
                Log.e(TAG, messageInJson);

                // An empty scan batch still sends "[]", so the JavaScript side gets a result for
                // every callback from the SDK.
                PluginResult result = new PluginResult(PluginResult.Status.OK, messageInJson);
                // Keeping the callback lets every later scan batch reach the same JavaScript
                // success handler instead of only the first one.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        });
    }

    /**
     * Checks the state of the bluetooth. If it is off, asks the user to turn it on and starts scanning.
     * @param bluetoothState The state of the current device's bluetooth
     */
    private void checkBluetoothState(BluetoothState bluetoothState){
        switch (bluetoothState) {
            case BluetoothStateNotSupported:
                Log.e("tag", "BluetoothStateNotSupported");
                break;
            case BluetoothStatePowerOff:
                Log.e("tag", "BluetoothStatePowerOff");
                Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The activity result is delivered back to this plugin
                cordova.startActivityForResult(this, bleIntent, REQUEST_ENABLE_BT);
                break;
            case BluetoothStatePowerOn:
                Log.e("tag", "BluetoothStatePowerOn");
                break;
        }
    }

    /**
     * Starts scanning once the user has turned Bluetooth on when asked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            mMtCentralManager.startScan();
        }
    }

    /**
     * Checks the bluetooth state for the current device (if he can scan, if his bluetooth is on/off etc.)
     */
    private void checkBluetooth(){

        Context context = cordova.getActivity().getApplicationContext();

        // Before using MTCentralManager, you must call create MTCentralManager instance firstly
        mMtCentralManager = MTCentralManager.getInstance(context);
        mMtCentralManager.startService();
        BluetoothState bluetoothState = mMtCentralManager.getBluetoothState(context);
        checkBluetoothState(bluetoothState);
        // Every later state change runs the same handling, so turning Bluetooth off during a scan
        // asks the user again.
        mMtCentralManager.setBluetoothChangedListener(new OnBluetoothStateChangedListener() {
            @Override
            public void onStateChanged(BluetoothState bluetoothState) {
                checkBluetoothState(bluetoothState);
            }
        });
    }

    /**
     * Returns true only when every listed permission is granted; an empty array returns true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks and requests location permissions if needed
     * @param callbackContext The callback id used when calling back into JavaScript.
     */
    private void checkPermissions(final CallbackContext callbackContext) {

        if (!hasPermissions(permissions)) {
            context = callbackContext;
            PermissionHelper.requestPermissions(this, PERMISSION_REQUEST_COARSE_LOCATION, permissions);
        }
        else {
            callbackContext.success("The app can use the locations APIs");
        }
    }

    /**
     * Answers checkPermissions once the user has answered the request.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!hasPermissions(this.permissions)) {
            context.error("The app can't use the locations APIs. You must add the right permissions in the app configuration");
        }
        else {
            context.success("The app can use the locations APIs");
        }
    }

    /**
     * Stops the scan and the SDK service
     */
    private void stopScan(CallbackContext callbackContext){
        // The service is stopped too, so a later startScan must start it again through
        // checkBluetooth.
        if (mMtCentralManager != null) {
            mMtCentralManager.stopScan();
            mMtCentralManager.stopService();
        }
        callbackContext.success("Arret du scan des beacons");
    }
}
