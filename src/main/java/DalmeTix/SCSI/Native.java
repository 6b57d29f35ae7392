package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Native entry points for SCSI block devices (Linux SG_IO).
 */
class Native
{
    static
    {
        Helper.LoadNativeLibrary("SCSI");
    }

    /**
     * Opens a device such as /dev/sdb: its descriptor, or a negative errno.
     */
    static native int OpenDevice(String deviceName, boolean readMode, boolean writeMode);

    /**
     * Sends cdb through SG_IO. direction is Linux's SG_DXFER_NONE (-1), SG_DXFER_TO_DEV (-2) or
     * SG_DXFER_FROM_DEV (-3); the data is bufferSize bytes of the direct buffer from offset.
     * Gives a status flag (0 the command completed, 0xff the ioctl failed, another value the
     * command failed), the sense key, then the struct sg_io_hdr (see SgIOHeader).
     */
    static native byte[] ExecuteCommand(int deviceId, byte[] cdb, int cdbLength, int direction, ByteBuffer buffer, int bufferSize, int offset, int timeout);

    /**
     * Opens the device, sends TEST UNIT READY and closes it: 0 when the unit is ready.
     */
    static native int TestUnitReady(String deviceName);
}
