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

    static native int OpenDevice(String deviceName, boolean readMode, boolean writeMode);

    static native byte[] ExecuteCommand(int deviceId, byte[] cdb, int cdbLength, int direction, ByteBuffer buffer, int bufferSize, int timeout, int senseLength);

    static native int TestUnitReady(String deviceName);
}
