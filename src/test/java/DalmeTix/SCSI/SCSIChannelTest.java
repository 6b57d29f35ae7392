package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import DalmeTix.Enums.DataDirection;

import org.junit.jupiter.api.Test;

class SCSIChannelTest {

    @Test
    void AtaPassThroughBlocksCarryProtocolDirectionAndTaskFile() {
        // 48-bit DMA read: the high bytes of each register pair come first.
        assertArrayEquals(new byte[] {(byte)0x85, 0x15, 0x2E, 0, 0, 0x01, 0x02, 0x0A, 0x3D, 0x01, 0x2C, 0x02, 0x1B, (byte)0xE0, 0x25, 0},
                SCSIChannel.Create48BitCommand((byte)0x25, DataDirection.ddIn, true, 0x02010A1B2C3DL, 0x0102));
        // 28-bit DMA write: LBA bits 27-24 go to the device register.
        assertArrayEquals(new byte[] {(byte)0x85, 0x16, 0x26, 0, 0, 0, 0x08, 0x0A, 0x3D, 0, 0x2C, 0, 0x1B, (byte)0xEA, (byte)0xCA, 0},
                SCSIChannel.Create28BitCommand((byte)0xCA, DataDirection.ddOut, true, 0x0A1B2C3DL, 8));
        // A non-data command: protocol 3, no transfer length.
        assertArrayEquals(new byte[] {(byte)0x85, 0x07, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xE0, (byte)0xE0, 0},
                SCSIChannel.Create48BitCommand((byte)0xE0));
    }
}
