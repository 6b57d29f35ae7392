/*
 * Checks how ATADevice derives feature flags and the sector count from raw IDENTIFY bytes, which
 * are set word by word in little-endian order and placed in an anonymous ATAUnknownDevice without
 * sending a command. It also checks Helper's lock test on word 128.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import org.junit.jupiter.api.Test;

class ATADeviceTest {

    private static void SetWord(byte[] identify, int word, int value) {
        // Low byte first: 0x5678 in word 60 puts 0x78 at byte 120 and 0x56 at byte 121.
        identify[word * 2] = (byte)value;
        identify[word * 2 + 1] = (byte)(value >> 8);
    }

    private static ATADevice Device(byte[] identify) {
        return new ATAUnknownDevice(null, ATADeviceLocation.dlMaster, 0) {
            {
                // The instance initializer sets the field after the superclass constructor has run
                // with a null channel.
                __IdentifyData = identify;
            }
        };
    }

    @Test
    void Lba28DiskTakesSectorCountFromWords60And61() {
        byte[] identify = new byte[512];
        SetWord(identify, 60, 0x5678);
        SetWord(identify, 61, 0x0234);
        SetWord(identify, 100, 0x1111);
        ATADevice device = Device(identify);
        assertFalse(device.LBA48Supported());
        assertFalse(device.SCTSupported());
        // Without bit 10 of word 83, word 100 is ignored and the count is word 61 shifted left 16
        // plus word 60.
        assertEquals(0x02345678L, device.SectorCount());
    }

    @Test
    void Lba48DiskTakesSectorCountFromWords100To103() {
        byte[] identify = new byte[512];
        SetWord(identify, 83, 1 << 10);
        SetWord(identify, 206, 1);
        SetWord(identify, 60, 0xFFFF);
        SetWord(identify, 61, 0x0FFF);
        SetWord(identify, 100, 0x6DB0);
        SetWord(identify, 101, 0x7470);
        SetWord(identify, 102, 0x0001);
        ATADevice device = Device(identify);
        assertTrue(device.LBA48Supported());
        assertTrue(device.SCTSupported());
        // Words 100 to 102 combine as 0x0001<<32 | 0x7470<<16 | 0x6DB0; the non-zero words 60 and
        // 61 are ignored.
        assertEquals(0x174706DB0L, device.SectorCount());
    }

    @Test
    void EmptyIdentifyDataHasNoFeaturesAndNoSectors() {
        ATADevice device = Device(new byte[0]);
        assertFalse(device.LBA48Supported());
        assertEquals(0L, device.SectorCount());
    }

    @Test
    void SecurityLockedBitMarksDiskLocked() {
        byte[] identify = new byte[512];
        SetWord(identify, 128, 0x0003);
        // 0x0003 and 0x0007 differ only in bit 2, which alone decides locked here.
        assertFalse(Helper.IsDiskLocked(identify));
        SetWord(identify, 128, 0x0007);
        assertTrue(Helper.IsDiskLocked(identify));
    }
}
