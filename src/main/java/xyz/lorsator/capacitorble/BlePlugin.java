/*
 * Bridges Android Bluetooth LE to the web layer. initialize gets the adapter, location permission
 * and an enabled adapter; startScan and stopScan run a filtered LE scan whose results are pushed
 * as receiveScanResult events. connect opens a GATT connection that the GATT callback drives
 * through service discovery, the client configuration descriptor write and enabling notifications
 * before resolving the call; characteristic changes then arrive as base64 receiveData events.
 * Plugin methods and system callbacks share the pending calls, the scanning flag and the GATT
 * handle, and connection failures go through clearConnection. A broadcast receiver reports adapter
 * on and off as receiveState events.
 */
package xyz.lorsator.capacitorble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The listed request codes let the bridge route permission and activity results back to this
 * plugin's handlers below.
 */
@NativePlugin(
        permissions = {
                Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_FINE_LOCATION
        },
        requestCodes = {
                BleCodes.REQUEST_ENABLE, BleCodes.REQUEST_PERMISSION
        }
)
public class BlePlugin extends Plugin {

    // Stays null until the first initialize; isNotInitialized treats null as not ready.
    private BluetoothAdapter bluetoothAdapter; // 蓝牙适配器

    // Plugin calls and BLE callbacks share these fields. The plugin methods, and the callbacks
    // that touch them, are synchronized on this instance.
    private Boolean isScanning = false; // 扫描中的旗帜
    // Held only until the first scan result or a failure, so the startScan promise stays pending
    // until a device is seen.
    private PluginCall scanCall = null; // 用于扫描的调用
    // Start time of the last scan, used by the six-second throttle in startScan; zero lets the
    // first scan through.
    private long lastScanTimeMillis = 0; // 上次开始扫描的时间

    // Non-null while a connect attempt is pending: finishConnection resolves it, clearConnection
    // or disconnect rejects it, and connect refuses a second attempt meanwhile.
    private PluginCall connectCall = null; // 用于连接的调用
    // Callbacks compare their gatt argument with this handle, which drops events from a handle
    // that has since been replaced.
    private BluetoothGatt gattConnection = null; // 蓝牙连接

    /**
     * 扫描回调
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // A failure before any result rejects the startScan call; a failure after the first
            // result only clears the flag.
            synchronized (BlePlugin.this) {
                if (scanCall != null) {
                    scanCall.error("scan failed");
                    scanCall = null;
                }
                // the failed scan is not running, so a new one may start
                isScanning = false;
            }
        }

        // 扫描 rssi
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BlePlugin.this) {
                if (scanCall != null) {
                    // The first result resolves startScan; every later result only emits an event.
                    scanCall.success(BleUtils.successMessage("scan started"));
                    scanCall = null;
                }

                JSObject scanResult = new JSObject();
                // addDevice stores the device's cached name; an advertised name in the scan
                // record, with NUL characters stripped, overwrites it.
                BleUtils.addDevice(scanResult, result.getDevice()); // 设备地址和名称
                if (result.getScanRecord().getDeviceName()!=null) {
                    scanResult.put(BleCodes.keyName, result.getScanRecord().getDeviceName().replace("\0", ""));
                }
                scanResult.put(BleCodes.keyRssi, result.getRssi());

                // With retainUntilConsume false, the event is not kept for listeners that register
                // later.
                notifyListeners(BleCodes.eventScanResult, scanResult, false);
            }
        }
    };

    /**
     * GATT 回调
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // 连接状态改变
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The whole connect chain runs under the plugin lock, in the same order as connect and
            // disconnect.
            synchronized (BlePlugin.this) {
                // Callbacks from another connection, with an error status, or reporting a disconnect
                // go to the else branch, which tears down the current connection.
                if (BlePlugin.this.gattConnection == gatt && status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothGatt.STATE_DISCONNECTED) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Only STATE_CONNECTED starts discovery; other successful states, such as
                        // connecting, are ignored and the chain waits.
                        BlePlugin.this.gattConnection.discoverServices(); // 发现服务
                    }
                } else {
                    // Only this status sends the disconnected state event; a normal disconnect
                    // with GATT_SUCCESS, or any other error, just tears down silently.
                    if (status == 0x08) { // 通知前端连接已断开
                        final JSObject state = new JSObject();
                        state.put(BleCodes.keyState, BleCodes.stateDisconnected);
                        notifyListeners(BleCodes.eventState, state, false);
                    }

                    // After a completed connection connectCall is null, so this only closes the
                    // handle; during connecting it also rejects with "connection failed, during
                    // connecting".
                    clearConnection("during connecting");
                }
            }
        }

        // 发现服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BlePlugin.this) {
                if (BlePlugin.this.gattConnection == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                    // The service and characteristic UUIDs are read from the original connect
                    // call's arguments, so 4-character short forms are accepted there.
                    BluetoothGattService service = BlePlugin.this.gattConnection.getService(BleUtils.getUUID(BlePlugin.this.connectCall.getString(BleCodes.keyService, null)));
                    if (service == null) {
                        clearConnection("no service found");
                        return;
                    }

                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUtils.getUUID(BlePlugin.this.connectCall.getString(BleCodes.keyCharacteristic, null)));
                    if (characteristic == null) {
                        clearConnection("no characteristic found");
                        return;
                    }

                    // The characteristic is subscribed by writing this descriptor, so a
                    // characteristic without it ends the attempt.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleCodes.clientConfigurationDescriptorUuid);
                    if (descriptor == null) {
                        clearConnection("no client configuration descriptor found");
                        return;
                    }

                    // 设置为接收通知
                    int properties = characteristic.getProperties();
                    boolean result;
                    // Any characteristic without the notify bit is set up for indications, without
                    // checking the indicate bit.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else { // indicate
                        result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    if (!result) {
                        clearConnection("cannot create descriptor");
                        return;
                    }

                    // A true result only means the write was queued; completion arrives in
                    // onDescriptorWrite, so the connect call stays pending until then.
                    if (!BlePlugin.this.gattConnection.writeDescriptor(descriptor)) {
                        clearConnection("cannot write descriptor");
                        return;
                    }
                } else {
                    clearConnection("during service finding");
                }
            }
        }

        // 特征变更
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads the handle without the lock, only to drop notifications from a replaced
            // connection.
            if (BlePlugin.this.gattConnection != gatt) {
                return;
            }

            JSObject ret = new JSObject();
            byte[] bytes = characteristic.getValue();
            // Base64.DEFAULT wraps long output and ends with a line break, so the string sent to
            // JavaScript may contain newlines.
            String bufferString = new String(Base64.encode(bytes, Base64.DEFAULT));
            ret.put(BleCodes.KeyBufferString, bufferString);
            BlePlugin.this.notifyListeners(BleCodes.eventData, ret, false);
        }

        // 描述写入
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BlePlugin.this) {
                if (BlePlugin.this.gattConnection == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                    // the characteristic of the written descriptor
                    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                    // Writes to any other descriptor are ignored.
                    UUID descriptorUuid = descriptor.getUuid();
                    // only the client configuration descriptor sets up notifications
                    if (!descriptorUuid.equals(BleCodes.clientConfigurationDescriptorUuid)) {
                        return;
                    }

                    if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE || descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        // Enables local delivery to onCharacteristicChanged; the descriptor write
                        // told the remote device to send.
                        boolean result = BlePlugin.this.gattConnection.setCharacteristicNotification(characteristic, true);
                        if (!result) {
                            clearConnection("subscription failed");
                        } else {
                            // Resolves connect; the handle stays open so data events keep flowing.
                            finishConnection();
                        }
                    }
                } else {
                    // A failed write, or a callback for a handle other than the current one, lands
                    // here and closes the current connection.
                    clearConnection("during descriptor writing");
                }
            }
        }
    };

    /**
     * 启用接收器
     */
    private BroadcastReceiver enableReceiver = new BroadcastReceiver() {
        // Registered once, from the first initialize call.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                JSObject state = new JSObject();
                // A missing extra gives ERROR, which matches no case; the intermediate turning on
                // and turning off states are also ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        synchronized (BlePlugin.this) {
                            // When the adapter comes back on, any connection or scan from before
                            // is discarded; a pending connect is rejected with "connection failed,
                            // ".
                            clearConnection();
                            clearScanning();
                        }
                        state.put(BleCodes.keyState, BleCodes.stateEnabled);
                        notifyListeners(BleCodes.eventState, state, false);
                        break;
                    // Turning off only reports the state; the connection and scan fields are
                    // cleared on the next STATE_ON.
                    case BluetoothAdapter.STATE_OFF:
                        state.put(BleCodes.keyState, BleCodes.stateDisabled);
                        notifyListeners(BleCodes.eventState, state, false);
                        break;
                }
            }
        }
    };

    @PluginMethod
    public void initialize(PluginCall call) {
        Context c = getContext();

        // get the bluetooth adapter and listen for state changes
        if (bluetoothAdapter == null) {
            // The null check means the adapter is looked up and the receiver registered once,
            // however often initialize is called.
            BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            c.registerReceiver(enableReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // check permission
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The saved call is picked up by handleRequestPermissionsResult, which reruns
            // initialize after a grant so the enable check still happens.
            saveCall(call);
            pluginRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, BleCodes.REQUEST_PERMISSION);
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            saveCall(call);
            // The user's answer arrives in handleOnActivityResult under REQUEST_ENABLE.
            startActivityForResult(call, enableIntent, BleCodes.REQUEST_ENABLE);
        } else {
            call.success(BleUtils.successMessage("ble initialized"));
        }
    }

    @PluginMethod
    synchronized public void startScan(PluginCall call) {
        // isNotInitialized has already rejected the call when it returns true.
        if (isNotInitialized(call))
            return;

        if (isScanning) {
            call.error("already scanning");
            return;
        }

        // 扫描频繁
        long difference = System.currentTimeMillis() - lastScanTimeMillis;
        // Counts from the last start, not the last stop: a start at 10000 ms followed by a call at
        // 14000 ms gives 4000 and is refused, while one at 16000 ms proceeds.
        if (difference < 6000) {
            call.error("scan too frequently");
            return;
        }

        // get service uuids from the args
        final UUID[] serviceUuids = BleUtils.getUUIDsFromJSArray(call.getArray(BleCodes.keyServices, new JSArray()));

        // create the filters for the specified service uuids
        ArrayList<ScanFilter> scanFilter = new ArrayList<>();
        // With an empty or missing services array no filter is built, so the scan reports every
        // advertising device; unparseable entries were already dropped by getUUIDsFromJSArray.
        for (UUID serviceUuid : serviceUuids) {
            ScanFilter.Builder builder = new ScanFilter.Builder(); // create a filter
            builder.setServiceUuid(new ParcelUuid(serviceUuid));  // set service uuid to filter
            scanFilter.add(builder.build()); // build and add to array
        }

        // create the settings for the scan
        ScanSettings.Builder scanSettings = new ScanSettings.Builder();
        // A zero delay sends each result at once through onScanResult instead of in batches.
        scanSettings.setReportDelay(0);
        // set scan mode to low latency
        try {
            scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // Match mode, match count and callback type need API 23; setters applied before an
            // exception stay in effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                scanSettings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                scanSettings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
        } catch (IllegalArgumentException ex) {
            // unsupported settings are ignored
        }

        // set the call before the scan starts, so the first result can resolve it
        this.scanCall = call;

        // start a scan for the specified service uuids
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilter, scanSettings.build(), scanCallback);

        // set the flags
        // Scan failures arrive later through onScanFailed, which rejects scanCall and clears
        // isScanning.
        this.isScanning = true;
        this.lastScanTimeMillis = System.currentTimeMillis();
    }

    @PluginMethod
    synchronized public void stopScan(PluginCall call) {
        if (isNotInitialized(call))
            return;

        // lastScanTimeMillis is not reset, so a restart within six seconds of the last start is
        // still refused.
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        call.success(BleUtils.successMessage("scan stopped"));

        this.isScanning = false;
    }

    @PluginMethod
    synchronized public void connect(PluginCall call) {
        // Checked first, so while an attempt is pending every other connect is refused with this
        // message.
        if (connectCall != null) {
            call.error("already connecting");
            return;
        }

        if (isNotInitialized(call))
            return;

        // 获取设备地址
        final String address = call.getString(BleCodes.keyAddress, null);
        if (isNotAddress(address, call))
            return;

        if (gattConnection != null) { // 如果可能的话，关闭旧连接
            // The old handle is closed, and once gattConnection is reassigned below its late
            // callbacks fail the identity checks.
            gattConnection.close();
        }

        // 尝试获取设备
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            call.error("connection error: no device found for address:" + address);
            return;
        }

        // 通过传递的参数来确定它是否应该自动连接
        boolean autoConnect = call.getBoolean("autoConnect", false);
        // Set before connectGatt so the callbacks it triggers can read the service and
        // characteristic arguments from it.
        connectCall = call;

        // 连接到 gatt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later request the LE transport on the 1M PHY, API 23 and later the LE
            // transport only, and older versions use the default.
            gattConnection = device.connectGatt(this.getContext(), autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gattConnection = device.connectGatt(this.getContext(), autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gattConnection = device.connectGatt(this.getContext(), autoConnect, bluetoothGattCallback);
        }
    }

    @PluginMethod
    synchronized public void disconnect(PluginCall call) {
        if (isNotInitialized(call))
            return;

        // Rejects a pending connect; disconnect itself succeeds even when nothing was connected.
        if (connectCall != null) {
            connectCall.error("connection interrupted");
            connectCall = null;
        }

        if (gattConnection != null) {
            gattConnection.close();
            gattConnection = null;
        }

        call.success(BleUtils.successMessage("disconnected"));
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only calls saved by initialize are handled; without one the result is ignored.
        if (getSavedCall() == null) {
            return;
        }

        PluginCall savedCall = getSavedCall();
        // Freed before dispatching, so a rerun of initialize can save the same call again for the
        // enable request.
        freeSavedCall();

        if (requestCode == BleCodes.REQUEST_PERMISSION) {
            // 位置权限授予
            if (grantResults.length == 0 || grantResults[0] < 0) {
                savedCall.error("no permission");
            } else {
                if (savedCall.getMethodName().equals("initialize")) {
                    // Rerunning initialize moves on to the enable check with the same call.
                    initialize(savedCall);
                } else {
                    savedCall.success();
                }
            }
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        // Freed before the null check; a result with no saved call is ignored.
        PluginCall savedCall = getSavedCall();
        freeSavedCall();
        if (savedCall == null) {
            return;
        }

        // A declined enable request rejects with the method name, for example "initialize failed".
        if (resultCode != Activity.RESULT_OK) {
            savedCall.error(savedCall.getMethodName() + " failed");
            return;
        }

        if (requestCode == BleCodes.REQUEST_ENABLE) {
            savedCall.success(BleUtils.successMessage("ble initialized"));
        }
    }

    private boolean isNotInitialized(PluginCall call) {
        // All three are rechecked on each call, so revoking the permission or turning the adapter
        // off later makes methods fail here.
        if (bluetoothAdapter == null || !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || !bluetoothAdapter.isEnabled()) {
            call.error("not initialized");
            return true;
        }

        return false;
    }

    private boolean isNotAddress(String address, PluginCall call) {
        if (address == null) {
            call.error("no address is provided");
            return true;
        }

        return false;
    }

    private void clearScanning() {
        this.bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        this.isScanning = false;
    }

    // Resolves only the pending call; the handle stays open for notifications.
    private void finishConnection() {
        if (this.connectCall != null) {
            this.connectCall.success(BleUtils.successMessage("connected"));
            this.connectCall = null;
        }
    }

    // Works with either field null, and the message is appended, for example "connection failed,
    // no service found".
    private void clearConnection(String msg) {
        if (this.gattConnection != null) {
            this.gattConnection.close();
            this.gattConnection = null;
        }

        if (this.connectCall != null) {
            this.connectCall.error("connection failed, " + msg);
            this.connectCall = null;
        }
    }

    // Used by the adapter receiver, giving the message "connection failed, ".
    private void clearConnection() {
        this.clearConnection("");
    }
}
