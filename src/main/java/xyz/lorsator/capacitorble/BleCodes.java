package xyz.lorsator.capacitorble;

import java.util.UUID;

public class BleCodes {

    // activity result codes  活动结果代码
    final static int REQUEST_ENABLE = 52123;
    /**
     * These codes also appear in BlePlugin's requestCodes and are matched in its result handlers,
     * so a change must be made in both places.
     */
    final static int REQUEST_PERMISSION = 52124;

    // events  事件
    final static String eventState = "receiveState";
    /**
     * The JS side listens for these event names and keys, so renaming one breaks it there.
     */
    final static String eventScanResult = "receiveScanResult";
    final static String eventData = "receiveData";

    // keys for the receiveScanResult event  接收扫描结果事件的键
    final static String keyAddress = "address";
    final static String keyName = "name";
    final static String keyRssi = "rssi";
    final static String keyAdvertisement = "advertisement";

    // keys for the receive event  接收事件的键
    final static String KeyBufferString = "bufferString";

    // keys for receiving/sending data  接收/发送数据的键
    final static String keyService = "service";
    final static String keyCharacteristic = "characteristic";
    final static String keyDescriptor = "descriptor";
    final static String keyState = "state";
    final static String keyServices = "services";

    // states  状态
    final static String stateEnabled = "enabled";
    final static String stateDisabled = "disabled";
    final static String stateDisconnected = "disconnected";

    // uuid  统一识别码
    final static String baseUuidStart = "0000";
    /**
     * A 4-digit short UUID goes between these parts, e.g. "2902" gives the descriptor UUID below.
     * The upper case is needed because formatUuid compares against it.
     */
    final static String baseUuidEnd = "-0000-1000-8000-00805F9B34FB";
    final static UUID clientConfigurationDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

}
