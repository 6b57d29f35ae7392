package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.IDEBridge.IDEBridgeDisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Command for reading sectors from a disk.
 */
public class ReadSectorsCommand extends ATADiskCommand {
    protected static final int DEFAULT_TIMEOUT = 20000;

    /**
     * Allocation count for Copy Buffer.
     * Default value is 1
     */
    protected int __AllocationCount = 1;

    /**
     * When false, DetermineBufferAllocationCount ignores the disk's imaging mode.
     */
    protected final boolean __UseAtaDiskMode;

    /**
     * Logical block address that is taking part in this command.
     */
    protected long __LBA;
    /**
     * This is the sector count. Transfer sizes are __LBCount * 512 bytes.
     */
    protected int __LBCount;

    /**
     * The read mode.
     * If it is IOMode.DMA then read will be using DMA, otherwise read will be using Programmed I/O
     */
    protected IOMode __Mode;

    /**
     * It it is true, this is read long command.
     */
    protected boolean __UseReadLong;

    /**
     * Constructor creates a reading command for specific device with given parameters.
     *
     * @param device Disk to read from.
     */
    public ReadSectorsCommand(ATADisk device, boolean useAtaDiskMode) {
        super(device);
        __UseAtaDiskMode = useAtaDiskMode;
    }

    /**
     * This returns the count for GetCopyBuffer. With ATA disk mode on and the disk in
     * source-to-target imaging mode, the disk's total allocation count is used instead of
     * __AllocationCount.
     */
    protected int DetermineBufferAllocationCount() {
        if (!__UseAtaDiskMode)
        {
            // Preserve old behavior for AtolaSCSIRAC
            return __AllocationCount;
        }

        return __Disk.IsInImagingSourceToTargetMode()
                ? __Disk.ImagingTotalAllocationCount()
                : __AllocationCount;
    }

    /**
     * Initializes parameters for this command:<br>
     *
     *
     * @param LBA             Logical Block Address to read bytes from.
     * @param LBCount         How many LBA blocks can be copied.
     * @param mode            Read mode: It it is Programmed I/O or DMA data transfer.
     * @param timeOut         Timeout the time in milliseconds to wait result of this command.
     * @param useReadLong     Whether the read long command is used (single sector only).
     * @param allocationCount Allocation count for Copy Buffer.
     */
    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount) {
        // Set resets the per-run state and clears the previous result, so one command object can
        // be reused for successive reads.
        __IsNew = true;
        __Result = null;
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeOut;
        __Mode = mode;
        __UseReadLong = useReadLong;
        // The value must be positive by the time run() executes, or GetCopyBuffer throws.
        __AllocationCount = allocationCount;
    }

    /**
     * Initializes parameters for this command:<br>
     *
     *
     * @param LBA             Logical Block Address to read bytes from.
     * @param LBCount         How many LBA blocks can be read.
     * @param mode            Read mode: It it is Programmed I/O or DMA data transfer.
     * @param timeOut         Timeout the time in milliseconds to wait result of this command.
     * @param useReadLong     Whether the read long command is used (single sector only).
     */
    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        // This overload always uses an allocation count of 1.
        Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
    }

    /**
     * Set allocation count for Copy Buffer.
     *
     * @param allocCount Value to set
     */
    public void SetAllocationCount(int allocCount) {

        // While imaging source to target from the cache thread the request is dropped and the
        // current count stays.
        if (__Disk.IsInImagingSourceToTargetMode() && __Disk.IsReadInCacheThread()) {
            return;
        }
        __AllocationCount = allocCount;
    }

    /**
     * Main algorithm of reading is implemented here. Briefly, it depends on initial data of read and
     * is following:
     * <ol>
     *     <li>Allocate new needed CopyBuffer from CopyBufferManager.</li>
     *     <li>Open device for read.</li>
     *     <li>If it is read long command then read long is used, otherwise usual read sectors.</li>
     *     <li>Based on result status and raw result final command result is set.</li>
     *     <li>If status is ready - fill allocated copy buffer with read data and its result and return
     * it as result of command.</li>
     * </ol>
     * In case of an exception, the exception will be caught and stored in the copy buffer result.
     * If the device can't be opened, the copy buffer is freed unless the disk is in imaging or byte buffer usage mode.
     */
    @Override
    public void run() {
        CopyBuffer copyBuffer;
        try
        {
            int allocationCount = DetermineBufferAllocationCount();

            copyBuffer = GetCopyBuffer(allocationCount);
        }
        catch (CopyBufferAllocationException ex)
        {
            AtolaLogger.WriteCritical(ex);
            __Result = new CopyBuffer(new SCSIResultWithData(ex));

            return;
        }

        // The buffer becomes the result immediately and is marked Postponed until the read decides
        // otherwise.
        __Result = copyBuffer;
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);
        copyBuffer.Fill(res, 0);

        int readResult;
        boolean isOperationCompleted = false;
        long time = 0;
        // Opening the device and reading both happen under the channel command lock, so other
        // commands on the channel cannot interleave.
        synchronized (__Disk.ChannelCommandLock()) {
            try
            {
                int deviceId;
                try {
                    deviceId = OpenDevice(true, false);
                }
                catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    final SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    // A power-off on either side is reported as such. Any other open failure is
                    // reported as a disabled device.
                    if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                        res = new SCSIResultWithData(powerRes, 0);
                    }
                    else {
                        res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    }
                    // In imaging or byte-buffer usage mode the buffer keeps the failure result.
                    // Otherwise it is freed before returning, and a buffer that only carries the
                    // failure result takes its place.
                    if(__Disk.IsInImagingSourceToTargetMode() || __Disk.IsInByteBufferUsageMode() ) {
                        copyBuffer.FillStaticByteBuffer(res, 0);
                    }
                    else {
                        copyBuffer.Free();
                        copyBuffer = new CopyBuffer(res);
                        __Result = copyBuffer;
                        return;
                    }
                    return;
                }

                int transferSize = __LBCount * 512;
                ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
                byteBuffer.position(0);
                // A request larger than the buffer throws here, and the catch stores the exception
                // in the buffer. Eight sectors need a capacity of at least 4096.
                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException(
                            "ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                __StartTime = System.nanoTime();
                    ATAStatus status;
                    if (__UseReadLong) {
                        if (__LBCount > 1) {
                            throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                        }
                        ATAResultWithData readLongRes = __Disk.ReadLong(__LBA, __Timeout);
                        status = __Disk.ReadStatusImmediate();
                        // Read long produces no raw result code, so 0 stands in for it in any
                        // zero-data result.
                        readResult = 0;
                        byteBuffer.put(readLongRes.Data());
                        byteBuffer.position(0);
                    } else {
                        __Disk.Channel().TurnOnIRQ();
                        boolean useDMA = __Mode.equals(IOMode.DMA);
                        readResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
                        // The raw result packs the status into the low byte and the error into the
                        // next byte. For example, 0x10051 gives status 0x51 and error 0x00, and
                        // has the timeout flag set.
                        status = new ATAStatus((byte)(readResult & 0xFF), (byte)(readResult >> 8));
                        // timeout flag in the raw read result
                        final int timeoutFlag = 0x10000;
                        // A negative value, such as -1, has bit 16 set too; it is left to the
                        // disabled-device check below.
                        if(readResult >= 0 && (readResult & timeoutFlag) == timeoutFlag) {
                            res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, readResult, status);
                            return;
                        }
                        if (readResult < 0) //disk is disabled
                        {
                            res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, readResult, status);
                            return;
                        }
                    }

                // Timeouts and disabled-device results return before this point, so they get no
                // command time.
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);



                if (status.Error) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, readResult, status);
                    __Disk.Channel().EmulateError(status.ErrorByte());
                    SetErrorStatus();
                    return;
                }


                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
                res.SetStatus(status.StatusByte(), status.ErrorByte());
                copyBuffer.FillStaticByteBuffer(res, transferSize);

                __Result = copyBuffer;
            }
            catch (Exception e) {
                AtolaLogger.WriteError(e);
                res = new SCSIResultWithData(e);
                copyBuffer.Fill(res, 0);
                __Result = copyBuffer;
                return;
            }
            finally {
                // For IDEBridge disk a failed read is reported with the power result
                // if the channel power is off
                if (__Disk instanceof IDEBridgeDisk && res.SCSIResult() != SCSIResult.scsiOk) {
                    final SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                        res = new SCSIResultWithData(powerRes, 0);
                        copyBuffer.FillStaticByteBuffer(res, 0);
                    }
                }
                // This is recorded after the power-off override, so the last read result reflects
                // it.
                __Disk.SetLastReadResult(res.SCSIResult());
                // An abort overrides every outcome, including success, and the pending abort is
                // cancelled once it has been reported.
                if(__Disk.IsAborted()) {
                    __Disk.CancelAbortCurrentOperation();
                    res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);
                    copyBuffer.Fill(res, 0);
                }
                // This checks the result stored in the buffer, not the local res.
                if(SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult())) {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }

                if(isOperationCompleted) {
                    if(copyBuffer.Result() == null) {
                        throw new UnsupportedOperationException(
                                "ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }
                    copyBuffer.Result().SetLongResult(time);
                }
            }
        }

    }

    /**
     * This copies transferSize bytes from the byte buffer's current position into the copy
     * buffer's array and advances that position.
     */
    protected void FillByteArrayFromByteBuffer(ByteBuffer byteBuffer, CopyBuffer copyBuffer, int transferSize, SCSIResultWithData res) {
        byteBuffer.get(copyBuffer.ByteData(), 0, transferSize);
        copyBuffer.FillByteArray(res, transferSize);
    }

    /**
     * This builds a result with no data that keeps the raw read code and the status, stores it in
     * the buffer, and makes the buffer the command result.
     */
    protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult, ATAStatus status)
    {
        SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        copyBuffer.FillStaticByteBuffer(res, 0);
        __Result = copyBuffer;
        return res;
    }

    /**
     * A count of zero or less throws IllegalArgumentException, which is not a
     * CopyBufferAllocationException, so it propagates out of run() instead of being stored in a
     * result.
     */
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
    {
        if (allocationCount <= 0)
        {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        CopyBuffer buffer
                = CopyBufferManager.Instance().Allocate(allocationCount, __Disk);

        return buffer;
    }

    public long LBA()
    {
        return __LBA;
    }

    public int LBCount()
    {
       return __LBCount;
    }
}
