package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.SCSIChannel;

/**
 * A SATA disk in a USB enclosure whose bridge translates ATA PASS-THROUGH: it is read and written
 * with ATA commands.
 */
public class USBDisk extends USBDevice {
    private static final byte READ_SECTORS = 0x20;
    private static final byte READ_SECTORS_EXT = 0x24;
    private static final byte READ_DMA_EXT = 0x25;
    private static final byte READ_DMA = (byte) 0xC8;
    private static final byte WRITE_SECTORS = 0x30;
    private static final byte WRITE_SECTORS_EXT = 0x34;
    private static final byte WRITE_DMA_EXT = 0x35;
    private static final byte WRITE_DMA = (byte) 0xCA;
    /** CK_COND in byte 2 of ATA PASS-THROUGH(16). */
    private static final byte CK_COND = 0x20;

    public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        byte command = LBA48Supported ? (useDMA ? READ_DMA_EXT : READ_SECTORS_EXT) : (useDMA ? READ_DMA : READ_SECTORS);
        return CreatePassThroughBlock(command, DataDirection.ddIn, LBA, sectorsCount, LBA48Supported, useDMA);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        byte command = LBA48Supported ? (useDMA ? WRITE_DMA_EXT : WRITE_SECTORS_EXT) : (useDMA ? WRITE_DMA : WRITE_SECTORS);
        return CreatePassThroughBlock(command, DataDirection.ddOut, LBA, sectorsCount, LBA48Supported, useDMA);
    }

    /**
     * The channel's ATA PASS-THROUGH(16) block with CK_COND cleared: a transfer asks for no ATA
     * registers back, so it ends with GOOD status, as USBDevice.CreateResult wants it (only
     * IDENTIFY DEVICE may end with the CHECK CONDITION that returns them).
     */
    private static byte[] CreatePassThroughBlock(byte command, DataDirection direction, long LBA, int sectorsCount, boolean LBA48, boolean useDMA) {
        byte[] cdb = LBA48 ? SCSIChannel.Create48BitCommand(command, direction, useDMA, LBA, sectorsCount)
                : SCSIChannel.Create28BitCommand(command, direction, useDMA, LBA, sectorsCount);
        cdb[2] &= ~CK_COND;
        return cdb;
    }
}
