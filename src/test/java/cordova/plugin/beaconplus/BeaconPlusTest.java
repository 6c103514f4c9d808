/*
 * Runs the BeaconPlus Cordova plugin inside a Robolectric activity and checks the results it sends
 * back for each action through a mocked web view. setUp builds a PluginManager from the plugin
 * entries in plugin.xml, so exec routes each action through the "BeaconPlus" service to the class
 * that file maps it to. Bluetooth starts enabled on the shadow adapter. Each test calls exec, then
 * drives Android events through Robolectric shadows: scan callbacks, activity results, broadcasts
 * and permission results. It then reads the plugin's answers with assertAnswers, which also clears
 * the mock so that the next check sees only newer answers.
 */
package cordova.plugin.beaconplus;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BeaconPlusTest {

    /**
     * Receives every sendPluginResult call from the plugin. Nothing is stubbed on it, so the
     * captor is the only way to read the answers.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        cordova = new CordovaInterfaceImpl(activity);
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Tests that need Bluetooth off switch it off themselves.
        shadowOf(adapter).setEnabled(true);
    }

    private void exec(String action) {
        // "callback" is the callback id and "[]" gives the action no arguments. Answers arrive at
        // webView.sendPluginResult.
        pluginManager.exec("BeaconPlus", action, "callback", "[]");
    }

    /** Every answer since the last call has the status, and the last one the message. */
    private List<PluginResult> assertAnswers(Status status, String message) {
        ArgumentCaptor<PluginResult> answers = ArgumentCaptor.forClass(PluginResult.class);
        // Fails when nothing was sent since the last clear, because atLeastOnce needs one call or
        // more.
        verify(webView, atLeastOnce()).sendPluginResult(answers.capture(), anyString());
        // Without this, a later assertAnswers would capture these same answers again.
        clearInvocations(webView);
        for (PluginResult answer : answers.getAllValues()) {
            // getStatus returns an int, so the enum is compared by its ordinal.
            assertEquals(status.ordinal(), answer.getStatus());
        }
        // getValue is the last captured answer, so only the most recent message is checked.
        assertEquals(message, answers.getValue().getStrMessage());
        return answers.getAllValues();
    }

    private void assertAskedToEnableBluetooth() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The test that turns Bluetooth back on replays this same request code 3 into
        // onActivityResult.
        assertEquals(3, asked.requestCode);
    }

    @Test
    public void unknownActionIsAnsweredInvalidAction() {
        exec("unknown");
        assertAnswers(Status.INVALID_ACTION, "Invalid action");
    }

    @Test
    public void startScanSendsTheBeaconsFoundAndKeepsTheCallback() {
        exec("startScan");
        // A single advertising structure. Its length 3 covers the type byte 0x09 plus the two name
        // bytes 'B' and '1'.
        byte[] record = {3, 0x09, 'B', '1'}; // complete local name "B1"
        // Each callback registered on the shadow scanner gets the result, so the test does not
        // depend on how many the plugin registered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The arguments are device, record, RSSI -60 and a timestamp of 0. The name, the RSSI
            // and the address must come back in the JSON below.
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                    ScanRecord.parseFromBytes(record), -60, 0));
        }
        for (PluginResult answer : assertAnswers(Status.OK,
                "[{\"name\":\"B1\",\"rssi\":-60,\"macAddress\":\"AA:BB:CC:DD:EE:01\"}]")) {
            // With keepCallback set, later scan results can reach the same JavaScript callback.
            assertTrue(answer.getKeepCallback());
        }
    }

    @Test
    public void startScanAsksToEnableBluetoothWhenItIsOffAndWhenItTurnsOff() {
        shadowOf(adapter).setEnabled(false);
        exec("startScan");
        assertAskedToEnableBluetooth();

        shadowOf(adapter).setEnabled(true);
        // Bluetooth is enabled first, so when the result for request code 3 is replayed, a scan
        // can start. The next line checks that a scan callback is now registered.
        cordova.onActivityResult(3, Activity.RESULT_OK, null);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Broadcasts are queued on the main looper, so the state change reaches receivers only
        // after it idles.
        ShadowLooper.idleMainLooper();
        assertAskedToEnableBluetooth();
    }

    @Test
    public void stopScanStopsTheScanner() {
        // Called before any scan, so stopping with nothing started must still answer OK.
        exec("stopScan"); // before any startScan
        exec("startScan");
        exec("stopScan");
        // The captor holds the answers from all three exec calls, so each of them must be OK. Only
        // the last one must carry this message.
        assertAnswers(Status.OK, "Arret du scan des beacons");
        // An empty list means the callback registered by startScan was removed.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void checkPermissionsRequestsBothLocationPermissionsAndAnswersOnceTheUserHas() throws Exception {
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        exec("checkPermissions");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, asked.requestedPermissions);
        // The plugin must wait for the user's choice before it answers.
        verify(webView, never()).sendPluginResult(any(), anyString());
        // Reusing the recorded request code lets CordovaInterfaceImpl route the result to the
        // plugin that asked.
        cordova.onRequestPermissionResult(asked.requestCode, location,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertAnswers(Status.ERROR,
                "The app can't use the locations APIs. You must add the right permissions in the app configuration");

        // With both permissions granted, the second check must answer OK from the current grant.
        shadowOf(activity.getApplication()).grantPermissions(location);
        exec("checkPermissions");
        assertAnswers(Status.OK, "The app can use the locations APIs");
    }
}
