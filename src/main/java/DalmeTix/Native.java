package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Native entry points for sector transfers on Linux SCSI block devices (/dev/sd*), by device
 * handle. Results are raw codes that the disks decode.
 */
public class Native {

    static {
        // Loaded once, when the class initializes, before any native method is resolved.
        Helper.LoadNativeLibrary("SCSI");
    }

    static native int CloseDevice(int deviceId);

    /**
     * Reads with an ATA PASS-THROUGH read command, DMA or PIO, in the LBA48 or LBA28 form.
     */
    static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean lba48Supported, boolean useDMA, long lba, int lbCount, int sectorSize, int timeout);

    public static native int ScsiRead(ByteBuffer buffer, int deviceId, boolean lba48Supported, long lba, int lbCount, int sectorSize);

    public static native int ScsiWrite(int deviceId, boolean lba48Supported, ByteBuffer buffer, long lba, int lbCount, int sectorSize);
}
