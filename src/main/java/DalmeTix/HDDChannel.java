package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;

/**
 * A hard-disk channel. Its WaitRDY loops count elapsed milliseconds in __Counter with a task on
 * __Timer, one wait at a time under the timer's lock.
 */
public abstract class HDDChannel extends ATAChannel {
    /**
     * A daemon, so a channel never keeps the program alive.
     */
    protected final Timer __Timer = new Timer("HDDChannel timer", true);
    protected volatile int __Counter;

    public HDDChannel(ATAController controller, PortCommutation port, byte index) {
        super(controller, port, index);
    }

    /**
     * LBA bits 0-23 go to ir3-ir5; ir6 gets the device selection code with LBA bits 24-27 in its
     * low nibble.
     */
    public static void PutLBA28ToRegisters(ATARegisters regs, long lba, ATADeviceLocation location) {
        regs.Set(IDERegister.ir3, (byte)lba);
        regs.Set(IDERegister.ir4, (byte)(lba >> 8));
        regs.Set(IDERegister.ir5, (byte)(lba >> 16));
        regs.Set(IDERegister.ir6, (byte)(GetDeviceSelectionCode(location) | ((lba >> 24) & 0x0F)));
    }

    public static long GetLBA28FromRegisters(ATARegisters regs) {
        return LBA24FromRegisters(regs) | ((long)(regs.Get(IDERegister.ir6) & 0x0F) << 24);
    }

    /**
     * low supplies LBA bits 0-23 and high bits 24-47, each in ir3-ir5.
     */
    public static long GetLBA48FromRegisters(ATARegisters low, ATARegisters high) {
        return LBA24FromRegisters(low) | (LBA24FromRegisters(high) << 24);
    }

    private static long LBA24FromRegisters(ATARegisters regs) {
        return (regs.Get(IDERegister.ir3) & 0xFF)
                | ((regs.Get(IDERegister.ir4) & 0xFF) << 8)
                | ((regs.Get(IDERegister.ir5) & 0xFFL) << 16);
    }

    /**
     * A command that reads the media: one with a data-in phase, or a read verify.
     */
    public static boolean IsAnyReadCommand(byte command, int feature, DataDirection direction, long lba, int count) {
        return direction == DataDirection.ddIn
                || ATACommands.DetermineDirection(command, feature) == DataDirection.ddIn
                || command == ATACommands.READ_VERIFY_SECTORS
                || command == ATACommands.READ_VERIFY_SECTORS_EXT;
    }

    /**
     * A command that write protection stops: one that sends data to the disk. The caller decides
     * whether the channel is a write-protected source.
     */
    public static boolean IsWriteProtectionBlock(byte command, int feature, DataDirection direction, long lba, int count) {
        return direction == DataDirection.ddOut
                || ATACommands.DetermineDirection(command, feature) == DataDirection.ddOut;
    }
}
