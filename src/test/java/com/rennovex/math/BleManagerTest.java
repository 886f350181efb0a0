/*
 * Checks BleManager's frame joining, its BCC and its hex helpers on the shared singleton. Private
 * fields are read by reflection. Each frame test first clears the partial frame through
 * PadJobsTest.newFrame, because an earlier test may have left one.
 */
package com.rennovex.math;

import com.rennovex.math.manager.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The pad protocol's rules: frame joining, BCC, hex conversions. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final BleManager ble = BleManager.getInstance();

    /**
     * Reads a private field of the singleton, so the test can see internal frame state.
     */
    private Object field(String name) throws Exception {
        Field field = BleManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(ble);
    }

    @Test
    public void chunksJoinUntilOneEndsIn55() throws Exception {
        PadJobsTest.newFrame();
        ble.dealString("a1a2a3");
        assertEquals(false, field("finished"));
        ble.dealString("5501");
        assertEquals(false, field("finished"));
        ble.dealString("b155");
        assertEquals(true, field("finished"));
        assertEquals("a1a2a35501b155", field("currText"));
    }

    @Test
    public void bccXorsTheBytes() {
        // The BCC is the XOR of the byte pairs in lowercase hex with no leading zero: 01 ^ 02 = 3,
        // ff ^ 0f = f0, a5 ^ a5 = 0.
        assertEquals("3", ble.bcc("0102"));
        assertEquals("f0", ble.bcc("ff0f"));
        assertEquals("0", ble.bcc("a5a5"));
    }

    @Test
    public void hexConversions() {
        // Parsing accepts both cases, and both formatters print uppercase.
        byte[] bytes = BleManager.string2Byte("0aFF7f");
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x7f}, bytes);
        assertEquals("0AFF7F", BleManager.byte2String(bytes));
        assertEquals("0AFF7F", BleManager.bytes2HexString(bytes));
        // trim removes the separator only at the two ends of the string.
        assertEquals("a,b", ble.trim(",a,b,", ","));
    }
}
