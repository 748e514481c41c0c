/*
 * Static helpers that build the JSON objects the plugin sends, and convert between UUID strings
 * from JavaScript and java.util.UUID. 4-character short forms are expanded onto the base UUID from
 * BleCodes, and UUIDs on that base are shortened back when formatted.
 */
package xyz.lorsator.capacitorble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.UUID;

public class BleUtils {

    /**
     * Produces an object whose only entry is "success" holding msg.
     */
    public static JSObject successMessage(String msg) {
        JSObject ret = new JSObject();
        ret.put("success", msg);
        return ret;
    }

    public static void addDevice(JSObject ret, BluetoothDevice device) {
        ret.put(BleCodes.keyAddress, device.getAddress());
        ret.put(BleCodes.keyName, device.getName());
    }

    public static void addService(JSObject ret, BluetoothGattService service) {
        ret.put(BleCodes.keyService, formatUuid(service.getUuid()));
    }

    /**
     * Each helper nests the one above it, so addDescriptor fills service, characteristic and
     * descriptor in one object.
     */
    public static void addCharacteristic(JSObject ret, BluetoothGattCharacteristic characteristic) {
        addService(ret, characteristic.getService());
        ret.put(BleCodes.keyCharacteristic, formatUuid(characteristic.getUuid()));
    }

    public static void addDescriptor(JSObject ret, BluetoothGattDescriptor descriptor) {
        addCharacteristic(ret, descriptor.getCharacteristic());
        ret.put(BleCodes.keyDescriptor, formatUuid(descriptor.getUuid()));
    }

    /**
     * Null and unparseable entries are skipped, so the result keeps input order but may be shorter
     * than the array.
     */
    public static UUID[] getUUIDsFromJSArray(JSArray array) {
        if (array.length() == 0) {
            return new UUID[0];
        }

        ArrayList<UUID> arrayList = new ArrayList<UUID>();
        for (int i = 0; i < array.length(); i++) {
            String uuidString = array.optString(i, null);
            if (uuidString != null) {
                // expand a 16-bit short uuid to the base uuid
                if (uuidString.length() == 4) {
                    // For example "1a2b" becomes "00001a2b-0000-1000-8000-00805F9B34FB".
                    uuidString = BleCodes.baseUuidStart + uuidString + BleCodes.baseUuidEnd;
                }

                // UUID.fromString throws on a malformed string; that entry is dropped.
                try {
                    arrayList.add(UUID.fromString(uuidString));
                } catch (Exception ignored) {
                }
            }
        }

        UUID[] ret = new UUID[arrayList.size()];
        return arrayList.toArray(ret);
    }

    /**
     * Returns null for null input or a string that does not parse, after the same short-form
     * expansion.
     */
    public static UUID getUUID(String uuidString) {
        if (uuidString == null) {
            return null;
        }

        // expand a 16-bit short uuid to the base uuid
        if (uuidString.length() == 4) {
            uuidString = BleCodes.baseUuidStart + uuidString + BleCodes.baseUuidEnd;
        }

        try {
            return UUID.fromString(uuidString);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatUuid(UUID uuid) {
        // Uppercased so the comparison with the uppercase base suffix matches;
        // "00001a2b-0000-1000-8000-00805f9b34fb" gives "1A2B", and any other UUID comes back whole
        // in uppercase.
        String ret = uuid.toString().toUpperCase();
        if (ret.startsWith(BleCodes.baseUuidStart) && ret.endsWith(BleCodes.baseUuidEnd)) {
            return ret.substring(4, 8);
        } else {
            return ret;
        }
    }
}
