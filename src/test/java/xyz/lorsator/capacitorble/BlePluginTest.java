/*
 * Drives BlePlugin through the Bridge as the web page would, with Robolectric's Bluetooth shadows
 * playing the adapter, the scanner and the peripheral. Each test starts MainActivity, sets up
 * location permission and the adapter's state, then sends initialize, scan, connect and disconnect
 * calls and checks the answers that WebPage collects, in order. Permission and enable-Bluetooth
 * prompts are answered by feeding results back through the activity; the Bridge routes these to
 * the plugin by request code. Events reach the page through earlier addListener calls, so they
 * appear under the method name addListener.
 */
package xyz.lorsator.capacitorble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solnerex.robotics.ts.app.MainActivity;
import com.solnerex.robotics.ts.app.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {

    /**
     * This is the one peripheral address the connect tests use, and gatt() finds the links by it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The service and characteristic are given in their short forms, which BleUtils expands to
     * full UUIDs.
     */
    private static final String CONNECT = "{\"address\":\"" + ADDRESS + "\",\"service\":\"180D\",\"characteristic\":\"2A37\"}";

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebPage page = new WebPage(activity);
    /**
     * The shadow of this adapter sets the enabled state and hands out the shadow scanner and
     * devices the plugin meets.
     */
    private final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * Permission is granted and the adapter is on before the call, so initialize answers at once
     * without a prompt; the tests that check the prompts don't use this.
     */
    private void initialize() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        page.call("BlePlugin", "initialize", "{}");
    }

    /** The link that the last connect made. */
    private BluetoothGatt gatt() {
        // The shadow device records each connectGatt, so the last entry is the newest link; get
        // throws if no connect has run yet.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Answers the permission dialog as Android does, through the activity's result. */
    private void answerPermissionRequest(int grantResult) {
        // The permission request was recorded as a started activity carrying its request code.
        // Answering it with the names and grant results reaches
        // BridgeActivity.onRequestPermissionsResult, where the Bridge picks the plugin by that
        // code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
    }

    /** The peripheral at ADDRESS offers service 180D, and in it 2A37 with the given property. */
    private BluetoothGattCharacteristic connectToPeripheral(String data, int property) throws Exception {
        // The connect call comes first, because it makes the shadow link that gatt() configures
        // below.
        page.call("BlePlugin", "connect", data);
        BluetoothGattService service = new BluetoothGattService(BleUtils.getUUID("180D"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUtils.getUUID("2A37"), property, 0);
        // This is the descriptor the plugin is expected to write to switch on notify or indicate;
        // the tests read its value back.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleCodes.clientConfigurationDescriptorUuid, 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt()).addDiscoverableService(service);
        // Lets the shadow link accept notification set-up for this characteristic.
        shadowOf(gatt()).allowCharacteristicNotification(characteristic);
        // The connection is reported last, so the service and the notification set-up already
        // exist when the plugin reacts to it.
        shadowOf(gatt()).notifyConnection(ADDRESS);
        return characteristic;
    }

    private void sendState(int state) {
        // Broadcasts an adapter state change as the system would, then runs the looper so the
        // plugin's receiver handles it before the assertions.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeAnswersWhenPermittedAndSwitchedOn() throws Exception {
        initialize();
        assertEquals("initialize {\"success\":\"ble initialized\"}", page.last());
    }

    @Test
    public void initializeAsksForLocationPermission() throws Exception {
        shadowOf(adapter).setEnabled(true);
        page.call("BlePlugin", "initialize", "{}");
        // The request code must be among the plugin's @NativePlugin requestCodes, or the Bridge
        // would route the result nowhere and initialize would never answer.
        assertEquals(BleCodes.REQUEST_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("initialize error: no permission", page.last());

        // On the second attempt the permission is also granted in the shadow application, so any
        // later check of it agrees with the dialog's answer.
        page.call("BlePlugin", "initialize", "{}");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Both attempts appear exactly once: the denied call is not answered again when the second
        // one succeeds.
        assertEquals(Arrays.asList("initialize error: no permission", "initialize {\"success\":\"ble initialized\"}"), page.answers);
    }

    @Test
    public void initializeAsksToSwitchBluetoothOn() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.call("BlePlugin", "initialize", "{}");
        // With permission but the adapter off, initialize is expected to start the
        // enable-Bluetooth request.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // Cancelling the prompt is expected to reject initialize.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals("initialize error: initialize failed", page.last());

        page.call("BlePlugin", "initialize", "{}");
        // Success is expected from RESULT_OK alone, even though the shadow adapter is never
        // switched on in this test.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("initialize {\"success\":\"ble initialized\"}", page.last());
    }

    @Test
    public void startScanReportsDevicesOfferingTheServices() throws Exception {
        initialize();
        page.call("BlePlugin", "addListener", "{\"eventName\":\"receiveScanResult\"}");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // flags, then the 16-bit service list (180D or 180F), then the complete local name "Hr\0"
        byte[] heartRate = {2, 1, 6, 3, 3, 0x0D, 0x18, 4, 9, 'H', 'r', 0};
        // This device offers only 180F, so a filter on 180D should leave it out.
        byte[] battery = {2, 1, 6, 3, 3, 0x0F, 0x18};
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(heartRate), -50, 0L));
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(battery), -60, 0L));

        // "bad" is not a UUID, so BleUtils drops it and only 180D filters the scan; the call still
        // succeeds.
        page.call("BlePlugin", "startScan", "{\"services\":[\"180D\",\"bad\"]}");

        // The receiveScanResult listener gets one event, for the 180D device, after the startScan
        // answer; its name comes out as "Hr", without the trailing zero byte.
        assertEquals(Arrays.asList("initialize {\"success\":\"ble initialized\"}",
                "startScan {\"success\":\"scan started\"}",
                "addListener {\"address\":\"" + ADDRESS + "\",\"name\":\"Hr\",\"rssi\":-50}"), page.answers);
    }

    @Test
    public void startScanWithoutServicesFiltersNothingAndAFailureRejects() throws Exception {
        initialize();
        page.call("BlePlugin", "startScan", "{}");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // When no services are given, the scan is expected to start with an empty filter list,
        // which matches every device.
        assertTrue(shadowOf(scanner).getActiveScans().get(0).scanFilters().isEmpty());

        // A failure code reported on the scan callback is expected to reject the startScan call
        // the plugin still holds.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanFailed(1);
        assertEquals("startScan error: scan failed", page.last());

        // stopScan still succeeds after a failed scan and leaves no active scan behind.
        page.call("BlePlugin", "stopScan", "{}");
        assertEquals("stopScan {\"success\":\"scan stopped\"}", page.last());
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void startScanRejections() throws Exception {
        // Before initialize, a scan is expected to be refused.
        page.call("BlePlugin", "startScan", "{}");
        assertEquals("startScan error: not initialized", page.last());
        initialize();
        page.call("BlePlugin", "startScan", "{}");
        // A second startScan while the first is still running is refused.
        page.call("BlePlugin", "startScan", "{}");
        assertEquals("startScan error: already scanning", page.last());
        page.call("BlePlugin", "stopScan", "{}");
        // Restarting straight after stopScan is refused too: the plugin is expected to limit how
        // often scans can start.
        page.call("BlePlugin", "startScan", "{}");
        assertEquals("startScan error: scan too frequently", page.last());
    }

    @Test
    public void connectSubscribesAndNotificationsArriveAsData() throws Exception {
        initialize();
        page.call("BlePlugin", "addListener", "{\"eventName\":\"receiveData\"}");
        // receiveData is registered before connecting, so the notification below has a listener.
        BluetoothGattCharacteristic characteristic = connectToPeripheral(CONNECT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        assertEquals("connect {\"success\":\"connected\"}", page.last());
        // With PROPERTY_NOTIFY, the plugin is expected to write ENABLE_NOTIFICATION_VALUE into the
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(BleCodes.clientConfigurationDescriptorUuid).getValue());

        byte[] bytes = {1, 2, 3};
        characteristic.setValue(bytes);
        // Delivers the notification through the callback the plugin gave connectGatt, using the
        // form that carries the value.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic, bytes);
        // The bytes 1, 2, 3 are expected as the Base64 text "AQID" with a trailing newline, which
        // shows here as an escaped \n in the JSON.
        assertEquals("addListener {\"bufferString\":\"AQID\\n\"}", page.last());
    }

    @Test
    public void connectIndicatesWithoutNotifyAndFailsWithoutTheService() throws Exception {
        initialize();
        // A characteristic that can only indicate is expected to get ENABLE_INDICATION_VALUE
        // instead.
        BluetoothGattCharacteristic characteristic = connectToPeripheral(CONNECT, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        assertEquals("connect {\"success\":\"connected\"}", page.last());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                characteristic.getDescriptor(BleCodes.clientConfigurationDescriptorUuid).getValue());

        // Asking for 180F while the peripheral offers only 180D is expected to fail the connect
        // and close that link; gatt() here is the second connect's link.
        connectToPeripheral(CONNECT.replace("180D", "180F"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        assertEquals("connect error: connection failed, no service found", page.last());
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void connectRejections() throws Exception {
        page.call("BlePlugin", "connect", CONNECT);
        assertEquals("connect error: not initialized", page.last());
        initialize();
        // A call with no address is rejected before any link is made.
        page.call("BlePlugin", "connect", "{}");
        assertEquals("connect error: no address is provided", page.last());
        page.call("BlePlugin", "connect", CONNECT);
        // A second connect is refused while the first has not yet connected; neither one ever
        // completes in this test.
        page.call("BlePlugin", "connect", CONNECT);
        assertEquals("connect error: already connecting", page.last());
    }

    @Test
    public void disconnectInterruptsAPendingConnect() throws Exception {
        initialize();
        page.call("BlePlugin", "connect", CONNECT);
        // Disconnecting while a connect is pending is expected to reject that connect first, then
        // answer disconnect and close the link.
        page.call("BlePlugin", "disconnect", "{}");
        assertEquals(Arrays.asList("initialize {\"success\":\"ble initialized\"}",
                "connect error: connection interrupted", "disconnect {\"success\":\"disconnected\"}"), page.answers);
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void stateEventsReportTheAdapterAndALostLink() throws Exception {
        initialize();
        page.call("BlePlugin", "addListener", "{\"eventName\":\"receiveState\"}");
        page.call("BlePlugin", "connect", CONNECT);
        // The adapter goes off while the connect is still pending.
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals("addListener {\"state\":\"disabled\"}", page.last());
        sendState(BluetoothAdapter.STATE_ON);
        // Answers 0 and 1 are initialize and the disabled event. The pending connect is expected
        // to be rejected next, with nothing after "connection failed, ", and then the enabled
        // event follows.
        assertEquals(Arrays.asList("connect error: connection failed, ", "addListener {\"state\":\"enabled\"}"),
                page.answers.subList(2, 4));

        connectToPeripheral(CONNECT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Drops the established link from the shadow device; the state listener is expected to
        // report disconnected.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("addListener {\"state\":\"disconnected\"}", page.last());
    }
}
