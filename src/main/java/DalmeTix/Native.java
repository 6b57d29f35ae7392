package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Native entry points for sector transfers on Linux SCSI block devices (/dev/sd*), by the
 * descriptor that DalmeTix.SCSI.Native.OpenDevice gives. Results are raw codes that the disks
 * decode.
 */
public class Native {

    static {
        // Loaded once, when the class initializes, before any native method is resolved.
        Helper.LoadNativeLibrary("SCSI");
    }

    /**
     * 0, or -errno.
     */
    static native int CloseDevice(int deviceId);

    /**
     * Reads with an ATA PASS-THROUGH read command, DMA or PIO, in the LBA48 or LBA28 form. Gives
     * the ATA status in bits 0-7 and the error in bits 8-15, 0x10000 added when the read took
     * longer than timeout, or -errno when the device cannot be reached.
     */
    static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean lba48Supported, boolean useDMA, long lba, int lbCount, int sectorSize, int timeout);

    /**
     * READ(16), or READ(10) without LBA48, into a direct buffer: 0, or a negative errno (EIO
     * when the device reports an error).
     */
    public static native int ScsiRead(ByteBuffer buffer, int deviceId, boolean lba48Supported, long lba, int lbCount, int sectorSize);

    /**
     * WRITE(16), or WRITE(10) without LBA48, from a direct buffer: 0, or a negative errno.
     */
    public static native int ScsiWrite(int deviceId, boolean lba48Supported, ByteBuffer buffer, long lba, int lbCount, int sectorSize);
}
