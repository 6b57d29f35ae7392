/*
 * Writes a run of 512-byte sectors to an ATA disk as a command object. A constructor or the public
 * Set binds the data source (byte array, CopyBuffer or ByteBuffer) and the LBA range and marks the
 * result Postponed. run() then does the write under the channel's command lock: it stages array
 * data into the ByteBuffer chosen by GetByteBuffer, calls the disk's DoWriteSectors and maps the
 * integer code it returns to a SCSIResult stored in __Result. For IDE bridge disks the code is
 * first normalised by ExtractResultForIDEBridge, and a failure is replaced by a power-off result
 * when the channel reports lost power.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferState;
import Common.Enums.SCSIResult;
import Common.Pools.LargeByteArrayPool;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class WriteSectorsCommand extends ATADiskCommand {

    protected long __LBA;
    protected int __LBCount;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;

    public WriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount,
            int timeout) {
        super(device);
        __ByteData = byteData;
        __CopyBuffer = null;
        __DirectByteBuffer = null;
        
        // Only the byte-array path clears the disk's byte-buffer usage mode, so run() copies
        // __ByteData into the buffer instead of writing whatever the buffer already holds.
        __Disk.ClearByteBufferUsageMode();
        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount,
            int timeout) {
        super(device);
        __ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;
        __DirectByteBuffer = null;
        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount,
            int timeout) {
        super(device);
        __ByteData = null;
        __CopyBuffer = null;
        __DirectByteBuffer = byteBuffer;
        Set(LBA, LBCount, timeout);
    }

    /**
     * Called from run()'s finally block: on an IDE bridge disk a non-OK result becomes
     * sourcePowerOff or targetPowerOff when the channel reports either, so a failure caused by
     * lost power is reported as such; OK results and other disk types pass through unchanged.
     */
    private SCSIResult UpdateResultIfLostPowerForIdeBridgeDisk(SCSIResult res) {
        if (__Disk instanceof IDEBridgeDisk) {
            if (res != SCSIResult.scsiOk) {
                SCSIResult powerRes = __Disk.GetPowerOnChannel();
                if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                    res = powerRes;
                }
            }
        }
        return res;
    }

    /**
     * Shared reset for every constructor and the public Set: marks the command new and its result
     * Postponed, so a reused command does not expose the previous write's result.
     */
    private void Set(long LBA, int LBCount, int timeout) {
        __IsNew = true;
        __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeout;
    }

    @Override
    protected ByteBuffer GetByteBuffer() {
        // Precedence is the direct ByteBuffer, then the CopyBuffer's buffer, then the base class
        // buffer; run() writes from whichever comes back.
        if (__DirectByteBuffer != null) {
            return __DirectByteBuffer;
        } else if (__CopyBuffer != null) {
            return __CopyBuffer.ByteBuffer();
        }
        return super.GetByteBuffer();
    }

    @Override
    public void run() {
        SCSIResult scsiResult = SCSIResult.Postponed;
        __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);
        // With the source write-protected, writes are refused on any channel that is not the
        // target, giving scsiError without touching the device.
        if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget()) {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");
            __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        } else {
            // perform real write operation
            final int transferSize = __LBCount * 512;
            int deviceId = -1;
            synchronized (__Disk.ChannelCommandLock()) {
                try {
                    try {
                        deviceId = OpenDevice(false, true);
                    } catch (Exception e) {
                        AtolaLogger.WriteError(e);
                        // A failed open is reported as a power-off result if the channel has lost
                        // power, otherwise as scsiLinuxDeviceDisabled; the finally block then
                        // rebuilds __Result with the same code.
                        SCSIResult powerRes = __Disk.GetPowerOnChannel();
                        if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                            scsiResult = powerRes;
                        } else {
                            scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
                        }
                        __Result = new SCSIResultWithData(scsiResult, 0);
                        return;
                    }

                    final ByteBuffer byteBuffer = GetByteBuffer();
                    // The exception thrown here lands in the outer catch, which stores it as the
                    // command's result.
                    if (transferSize > byteBuffer.capacity()) {
                        throw new UnsupportedOperationException(
                                "ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()"
                        );
                    }
                    // In imaging source-to-target mode or byte-buffer usage mode the buffer is
                    // taken to hold the data already; otherwise the array is copied in from
                    // position 0 and then returned to LargeByteArrayPool.
                    if (!__Disk.IsInImagingSourceToTargetMode() && !__Disk.IsInByteBufferUsageMode()) {
                        byte[] byteData = (__CopyBuffer == null) ? __ByteData : __CopyBuffer.ByteData();
                        byteBuffer.position(0);
                        byteBuffer.put(byteData, 0, transferSize);
                        LargeByteArrayPool.Free(byteData);
                    }

                    __Disk.Channel().TurnOnIRQ();
                    int jniResult;
                    // A CopyBuffer already marked Free leaves the result Postponed with no write,
                    // and the finally block stores that Postponed result; a block the source could
                    // not read is counted as written (code 0) under the same condition as
                    // IsUnreadableBlockSkipped.
                    if (__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free)) {
                        scsiResult = SCSIResult.Postponed;
                        return;
                    } else if (__Disk.IsInImagingSourceToTargetMode()
                            && __CopyBuffer != null && __CopyBuffer.Result() != null
                            && __CopyBuffer.Result().SCSIResult() != SCSIResult.scsiOk
                            && !__Disk.MustUnreadableSectorsBeWritten()) {
                        // Imaging -> Skip write for unreadable sectors
                        jniResult = 0;
                    } else {
                        jniResult = __Disk.DoWriteSectors(byteBuffer, deviceId,
                                __Disk.LBA48Supported(), __LBA, __LBCount);
                    }
                    if (__Disk instanceof IDEBridgeDisk) {
                        jniResult = ExtractResultForIDEBridge(jniResult);
                    }

                    // Code 0 still reads the device status, so an error flagged by the drive is
                    // not reported as OK; 1 means timeout; any other value is an error, recorded
                    // by SetErrorStatus.
                    if (jniResult == 0) {
                        ATAStatus status = __Disk.ReadStatusImmediate();
                        scsiResult = (status.Error) ? SCSIResult.scsiError : SCSIResult.scsiOk;
                    } else if (jniResult == 1) {
                        scsiResult = SCSIResult.scsiTimeout;
                    } else {
                        scsiResult = SCSIResult.scsiError;
                        SetErrorStatus();
                    }
                } catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    __Result = new SCSIResultWithData(e);
                    return;
                } finally {
                    // This block runs on every exit from the try, including the early returns
                    // above. The result it writes is the one left in __Result, unless the catch
                    // left an exception result.
                    scsiResult = UpdateResultIfLostPowerForIdeBridgeDisk(scsiResult);

                    // Полагаем, что команда полностью выполнена и записано число
                    // байтов, равное размеру буфера
                    if (((SCSIResultWithData)__Result).Exception() == null) {
                        __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
                    }
                }
            }
        }
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    /**
     * Returns the stored array, or the CopyBuffer's array when none was stored; after the
     * ByteBuffer constructor both are null, so this returns null.
     */
    public byte[] ByteData() {
        return (__ByteData == null && __CopyBuffer != null) ? __CopyBuffer.ByteData() : __ByteData;
    }

    /**
     * Rebinds a reused command to a new CopyBuffer and range while keeping the timeout already
     * set; a null buffer is rejected before any field changes.
     */
    public void Set(CopyBuffer copyBuffer, long LBA, int LBCount) {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }

        __ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;
        Set(LBA, LBCount, __Timeout);
    }

    public CopyBuffer CopyBuffer() {
        return __CopyBuffer;
    }

    /**
     * In disk-to-disk copy mode a block that the source could not read is not written when the
     * unreadable-sectors pattern is empty.
     */
    public boolean IsUnreadableBlockSkipped() {
        // Same condition run() uses to skip the write, so callers can tell a skipped block from a
        // written one.
        return __Disk.IsInImagingSourceToTargetMode()
                && __CopyBuffer != null && __CopyBuffer.Result() != null
                && __CopyBuffer.Result().SCSIResult() != SCSIResult.scsiOk
                && !__Disk.MustUnreadableSectorsBeWritten();
    }
    
    public int ExtractResultForIDEBridge(int jniResult) {
        // Low byte is the status, next byte is the error register
        ATAStatus tempStatus = new ATAStatus((byte) (jniResult & 0xff), (byte) (jniResult >> 8));
        // Bit 16 is the timeout flag packed by IDEBridgeDisk, e.g. 0x10051 becomes 1, which run()
        // maps to scsiTimeout; otherwise a status without its error flag becomes 0 and one with it
        // keeps the raw value, which run() treats as an error.
        final int timeoutBitNumber = 16;
        if (((jniResult >> timeoutBitNumber) & 1) == 1) {
            jniResult = 1;
        } else {
            //if error bit is not there then set ok result manually
            jniResult = (tempStatus.Error) ? jniResult : 0;
        }
        return jniResult;
    }
}
