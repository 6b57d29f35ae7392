/*
 * Checks the static HDDChannel helpers that pack an LBA into the task-file registers and read it
 * back, and that sort commands into write-blocked ones and read ones.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import dalmetix.Enums.ATADeviceLocation;

import org.junit.jupiter.api.Test;

class HDDChannelTest {

    @Test
    void Lba28PacksIntoRegistersAndBack() {
        ATARegisters regs = new ATARegisters();
        // For the slave and LBA 0x0ABCDEF0, the low three bytes go to ir3, ir4 and ir5. ir6 gets
        // 0xE0, plus 0x10 for the slave, plus the top nibble 0xA, which gives 0xFA.
        HDDChannel.PutLBA28ToRegisters(regs, 0x0ABCDEF0L, ATADeviceLocation.dlSlave);
        assertEquals((byte)0xF0, regs.Get(IDERegister.ir3));
        assertEquals((byte)0xDE, regs.Get(IDERegister.ir4));
        assertEquals((byte)0xBC, regs.Get(IDERegister.ir5));
        assertEquals((byte)0xFA, regs.Get(IDERegister.ir6));
        // Reading back drops the 0xE0 and slave bits of ir6, leaving only the 28-bit value.
        assertEquals(0x0ABCDEF0L, HDDChannel.GetLBA28FromRegisters(regs));

        HDDChannel.PutLBA28ToRegisters(regs, 0x0FFFFFFFL, ATADeviceLocation.dlMaster);
        // For the master the 0x10 bit stays clear, so 0xE0 plus the nibble 0xF gives 0xEF.
        assertEquals((byte)0xEF, regs.Get(IDERegister.ir6));
        assertEquals(0x0FFFFFFFL, HDDChannel.GetLBA28FromRegisters(regs));
    }

    @Test
    void Lba48TakesHighBytesFromSecondSet() {
        ATARegisters low = new ATARegisters();
        ATARegisters high = new ATARegisters();
        low.Set(IDERegister.ir3, (byte)0x01);
        low.Set(IDERegister.ir4, (byte)0x02);
        low.Set(IDERegister.ir5, (byte)0x83);
        high.Set(IDERegister.ir3, (byte)0x84);
        high.Set(IDERegister.ir4, (byte)0x05);
        high.Set(IDERegister.ir5, (byte)0xF6);
        // The low set gives bytes 0 to 2 and the high set gives bytes 3 to 5, so 01 02 83 and 84
        // 05 F6 form 0xF60584830201. The bytes with the top bit set check that no sign extension
        // spills into higher bytes.
        assertEquals(0xF60584830201L, HDDChannel.GetLBA48FromRegisters(low, high));
    }

    @Test
    void WritesAreBlockedAndReadsAreReads() {
        assertTrue(HDDChannel.IsWriteProtectionBlock((byte)0x35, 0, DataDirection.ddOut, 0, 1));
        assertTrue(HDDChannel.IsWriteProtectionBlock((byte)0xB0, 0xD6, DataDirection.ddOut, 0, 1));
        assertFalse(HDDChannel.IsWriteProtectionBlock((byte)0x25, 0, DataDirection.ddIn, 0, 1));
        // An inbound transfer and a no-data command with a zero count are both let through.
        assertFalse(HDDChannel.IsWriteProtectionBlock((byte)0x27, 0, DataDirection.ddNone, 0, 0));
        assertTrue(HDDChannel.IsAnyReadCommand((byte)0x42, 0, DataDirection.ddNone, 0, 1));
        assertFalse(HDDChannel.IsAnyReadCommand((byte)0x34, 0, DataDirection.ddOut, 0, 1));
    }
}
