/*
 * Checks how ATAStatus turns a status and an error byte into flags, and that AsInt packs status
 * into the low byte and error into the next one, so shifting unpacks them.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ATAStatusTest {

    @Test
    void DecodesStatusBits() {
        // 0xD0 sets BSY, DRDY and DSC; with BSY set IsReady is false even though Ready is true.
        ATAStatus busy = new ATAStatus((byte)0xD0, (byte)0);
        assertTrue(busy.Busy && busy.Ready && busy.Drsc);
        assertFalse(busy.Error || busy.IsReady());

        ATAStatus error = ATAStatus.Create((byte)0x51, (byte)0x40);
        assertTrue(error.Error && error.IsReady() && error.IsValid());
        // All-ones registers are not a valid status.
        assertFalse(new ATAStatus((byte)0xFF, (byte)0xFF).IsValid());

        assertTrue(ATAStatus.ErrorStatus().Error);
        assertTrue(ATAStatus.ReadyStatus().IsReady());
        assertFalse(ATAStatus.ReadyStatus().Error);
    }

    @Test
    void PacksStatusLowAndErrorHighAsReadCommandsUnpack() {
        // 0xD1 | 0x84 << 8 = 0x84D1.
        int packed = new ATAStatus((byte)0xD1, (byte)0x84).AsInt();
        assertEquals(0x84D1, packed);

        ATAStatus unpacked = new ATAStatus((byte)(packed & 0xFF), (byte)(packed >> 8));
        assertEquals((byte)0xD1, unpacked.StatusByte());
        assertEquals((byte)0x84, unpacked.ErrorByte());
    }
}
