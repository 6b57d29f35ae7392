/*
 * Checks that SerializeToArray writes action and function as 16-bit little-endian values and the
 * LBA as 64-bit little-endian from offset 0, leaving the rest of the sector zero.
 */
package Communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BinaryDataFormatterTest {

    @Test
    void FillsActionFunctionAndLbaLittleEndian() {
        byte[] sector = new byte[512];
        new BinaryDataFormatter().SerializeToArray(sector, (short)1, (short)2, 0x0123456789ABL);

        byte[] expected = new byte[512];
        // 0x0123456789AB byte by byte from the low end, padded with zeros to eight bytes.
        byte[] head = {1, 0, 2, 0, (byte)0xAB, (byte)0x89, 0x67, 0x45, 0x23, 0x01, 0, 0};
        System.arraycopy(head, 0, expected, 0, head.length);
        assertArrayEquals(expected, sector);
    }
}
