package cordova.plugin.beaconplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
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

    private final CordovaWebView webView = mock(CordovaWebView.class);
    private AppCompatActivity activity;
    private PluginManager pluginManager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private void exec(String action) {
        pluginManager.exec("BeaconPlus", action, "callback", "[]");
    }

    /** Every answer since the last call has the status, and the last one the message. */
    private List<PluginResult> assertAnswers(Status status, String message) {
        ArgumentCaptor<PluginResult> answers = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, atLeastOnce()).sendPluginResult(answers.capture(), anyString());
        clearInvocations(webView);
        for (PluginResult answer : answers.getAllValues()) {
            assertEquals(status.ordinal(), answer.getStatus());
        }
        assertEquals(message, answers.getValue().getStrMessage());
        return answers.getAllValues();
    }

    private void assertAskedToEnableBluetooth() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(3, asked.requestCode);
    }

    private ScanResult scanResult(String mac, String name, int rssi) {
        byte[] record = ("  " + name).getBytes();
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09; // complete local name
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    @Test
    public void unknownActionIsAnsweredInvalidAction() {
        exec("unknown");
        assertAnswers(Status.INVALID_ACTION, "Invalid action");
    }

    @Test
    public void startScanSendsEveryBeaconFoundAndKeepsTheCallback() {
        exec("startScan");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, scanResult("AA:BB:CC:DD:EE:01", "B1", -60));
            callback.onScanResult(0, scanResult("AA:BB:CC:DD:EE:02", "B2", -75));
        }
        for (PluginResult answer : assertAnswers(Status.OK,
                "[{\"name\":\"B1\",\"rssi\":-60,\"macAddress\":\"AA:BB:CC:DD:EE:01\"},"
                + "{\"name\":\"B2\",\"rssi\":-75,\"macAddress\":\"AA:BB:CC:DD:EE:02\"}]")) {
            assertTrue(answer.getKeepCallback());
        }
    }

    @Test
    public void startScanAsksToEnableBluetoothWhenItIsOffAndWhenItTurnsOff() {
        shadowOf(adapter).setEnabled(false);
        exec("startScan");
        assertAskedToEnableBluetooth();

        shadowOf(adapter).setEnabled(true);
        exec("startScan");
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertAskedToEnableBluetooth();
    }

    @Test
    public void stopScanStopsTheScanner() {
        exec("startScan");
        exec("stopScan");
        assertAnswers(Status.OK, "Arret du scan des beacons");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void checkPermissionsRequestsBothLocationPermissionsUntilGranted() {
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        exec("checkPermissions");
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertAnswers(Status.ERROR,
                "The app can't use the locations APIs. You must add the right permissions in the app configuration");

        shadowOf(activity.getApplication()).grantPermissions(location);
        exec("checkPermissions");
        assertAnswers(Status.OK, "The app can use the locations APIs");
    }
}
