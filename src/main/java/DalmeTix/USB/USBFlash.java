package DalmeTix.USB;

import DalmeTix.ATAChannel;

import Common.Result;

/**
 * A USB flash drive (or any USB disk whose bridge takes no ATA PASS-THROUGH): it is read and
 * written with SCSI READ and WRITE.
 */
public class USBFlash extends USBDevice {
    private static final byte READ_10 = 0x28;
    private static final byte WRITE_10 = 0x2A;
    private static final byte READ_16 = (byte) 0x88;
    private static final byte WRITE_16 = (byte) 0x8A;

    private USBFlashInfo __DeviceInformation;

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * Null until Identify succeeds.
     */
    public USBFlashInfo DeviceInformation() {
        return __DeviceInformation;
    }

    /**
     * A flash drive takes no IDENTIFY DEVICE: it is identified by READ CAPACITY, with the INQUIRY
     * data read before (ScsiInquiry), which DeviceInformation() then gives.
     */
    @Override
    public Result Identify() {
        Result result = ScsiReadCapacity();
        if (result.OK()) {
            __DeviceInformation = new USBFlashInfo(VendorId(), Model(), FirmwareRevision(), SerialNumber(), result.Number() + 1);
        }
        return result;
    }

    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        return LBA48Supported ? CreateScsi16CommandBlock(READ_16, LBA, sectorsCount) : CreateScsi10CommandBlock(READ_10, LBA, sectorsCount);
    }

    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        return LBA48Supported ? CreateScsi16CommandBlock(WRITE_16, LBA, sectorsCount) : CreateScsi10CommandBlock(WRITE_10, LBA, sectorsCount);
    }
}
