/*
 * Checks BleUtils' UUID helpers with plain JUnit and no Robolectric. Short 16-bit forms expand
 * into the Bluetooth base UUID and shorten back, other UUIDs pass through unchanged, and text that
 * is not a UUID gives null or is left out of arrays.
 */
package xyz.lorsator.capacitorble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.JSArray;

import org.junit.Test;

import java.util.UUID;

public class BleUtilsTest {

    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    @Test
    public void shortUuidsAreExpandedAndInvalidOnesDropped() {
        JSArray services = new JSArray();
        // "bad" sits between two valid entries, so the result shows that the order is kept and
        // only the bad entry is dropped.
        services.put("180D").put("bad").put("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        assertArrayEquals(new UUID[]{HEART_RATE, UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")},
                BleUtils.getUUIDsFromJSArray(services));
        assertEquals(HEART_RATE, BleUtils.getUUID("180d"));
        assertNull(BleUtils.getUUID("bad"));
        assertNull(BleUtils.getUUID(null));
    }

    @Test
    public void baseUuidsAreShortenedOthersUpperCased() {
        assertEquals("180D", BleUtils.formatUuid(HEART_RATE));
        // A UUID outside the base form keeps all its digits, upper-cased.
        assertEquals("6E400001-B5A3-F393-E0A9-E50E24DCCA9E", BleUtils.formatUuid(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")));
    }
}
