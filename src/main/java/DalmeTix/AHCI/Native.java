/*
 * Declares the JNI entry points into the "AHCI" native library, which is loaded by a static
 * initializer when the class is first used. Controller mapping is keyed by a long device id, and
 * most other calls take an int port index.
 */
package DalmeTix.AHCI;

import Common.Helper;

import java.nio.ByteBuffer;

class Native
{

    static
    {
        Helper.LoadNativeLibrary("AHCI");
    }

    static native int MapController(long deviceId);

    static native int UnmapController(long deviceId);

    static native int StartCommandEngine(int index);

    static native int StopCommandEngine(int index);

    static native void UpdatePortState(int index, ByteBuffer state);

    static native void HardReset(int index);

    static native void SoftReset(int index);

    /**
     * Runs a command FIS on a port with a data buffer, LBA, sector count and timeout, and returns
     * an int status from native code.
     */
    static native int ExecuteFis(int index, byte[] fis, byte commandType, ByteBuffer buffer, long lba, int sectorCount,  int timeout);

    static native void ReceiveFisWithData(int index, ByteBuffer buffer);

    static native void ReceiveFis(int index);

    static native void SwitchPortInterrupts(int index, boolean enable);

    /**
     * Takes a byte offset and size, so portioned transfers can address one shared buffer.
     */
    static native int ReceivedData(int index, ByteBuffer buffer, long offset, int size);

    static native int LastTransferredByteCount(int index);

    static native void HostReset();

    static native void AbortCurrentOperation(int index)    ;

    static native void CancelAbortCurrentOperation(int index);
}
