/*
 * Checks ATACommands' static lookups: the data direction for a command byte and a second value,
 * and whether a command counts as 28-bit, DMA or read/write.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.DataDirection;

import org.junit.jupiter.api.Test;

class ATACommandsTest {

    @Test
    void DirectionFollowsCommandAndSmartFeature() {
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0x25, 0));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xEC, 0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection((byte)0xCA, 0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection((byte)0xF4, 0));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection((byte)0x42, 0));
        // Only these 0xB0 cases pass a non-zero second argument, and it alone decides their
        // direction: 0xD5 and 0xD0 give input, 0x1D6 output, 0xDA none.
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xB0, 0xD5));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xB0, 0xD0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection((byte)0xB0, 0x1D6));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection((byte)0xB0, 0xDA));
    }

    @Test
    void ExtCommandsAreLba48AndDmaOnesAreDma() {
        for (int command : new int[] {0x20, 0x23, 0x30, 0x40, 0xB0, 0xC8, 0xCA, 0xEC, 0xF8}) {
            // The hex string names the failing command in the message; non-transfer commands such
            // as 0xB0 and 0xEC are expected to count as 28-bit too.
            assertTrue(ATACommands.IsLba28((byte)command), Integer.toHexString(command));
        }
        for (int command : new int[] {0x06, 0x24, 0x25, 0x27, 0x34, 0x35, 0x42}) {
            assertFalse(ATACommands.IsLba28((byte)command), Integer.toHexString(command));
        }
        assertTrue(ATACommands.IsDma((byte)0xC8));
        assertTrue(ATACommands.IsDma((byte)0x35));
        assertFalse(ATACommands.IsDma((byte)0x24));
        assertTrue(ATACommands.IsReadWrite((byte)0x34));
        assertFalse(ATACommands.IsReadWrite((byte)0x40));
        assertFalse(ATACommands.IsReadWrite((byte)0xEC));
    }
}
