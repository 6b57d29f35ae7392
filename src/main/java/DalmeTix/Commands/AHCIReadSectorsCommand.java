package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;

/**
 * AHCIReadSectorsCommand reads a specific amount of sectors from AHCI disk.
 */
public class AHCIReadSectorsCommand extends ReadSectorsCommand {
    private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

    /**
     * Constructor. All necessary data for read command is passed here
     *
     * @param device Disk to read from.
     * @param useAtaDiskMode Use ATADisk or default read algorithm (for SCSI-RAC)
     */
    public AHCIReadSectorsCommand(ATADisk device, boolean useAtaDiskMode) {
        super(device, useAtaDiskMode);
    }

    /**
     * Main algorithm of reading is implemented here. Briefly, it is following:
     * <ol>
     *     <li>Allocate new needed CopyBuffer from CopyBufferManager.</li>
     *     <li>If it is read long command then read long is used, otherwise the disk waits until it is ready and usual read sectors is done.</li>
     *     <li>Based on result and channel status final command result is set.</li>
     *     <li>On success the allocated copy buffer is filled with read data and its result and returned as result of command.</li>
     * </ol>
     * In case of an exception, the exception will be caught and stored in the copy buffer result.
     */
    @Override
    public void run() {
        // The cast assumes an AHCIDisk. Any other disk type throws ClassCastException here, before
        // any buffer is allocated, because nothing in run() catches it.
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        ATAResultWithData result = null;
        CopyBuffer copyBuffer = null;
        try
        {
            // The count comes from DetermineBufferAllocationCount, so in source-to-target imaging
            // mode the disk's total can replace the value passed to Set.
            int allocationCount = DetermineBufferAllocationCount();

            copyBuffer = GetCopyBuffer(allocationCount);
        }
        catch (CopyBufferAllocationException ex)
        {
            AtolaLogger.WriteCritical(ex);
            // On allocation failure the result is still a CopyBuffer, one that only carries the
            // exception, so callers always receive a CopyBuffer.
            __Result = new CopyBuffer(new SCSIResultWithData(ex));

            return;
        }

        __Result = copyBuffer;
        // The buffer is marked Postponed before any I/O, so an early return leaves a non-success
        // result in it.
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);
        copyBuffer.Fill(res, 0);
        boolean isOperationCompleted = false;

        try {
            // 512 bytes per sector, e.g. 8 sectors give 4096 bytes.
            int transferSize = __LBCount * 512;
            copyBuffer.ByteBuffer().position(0);
            if(__UseReadLong) {
                if(__LBCount > 1) {
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                }
                result = __Disk.ReadLong(__LBA, __Timeout);
                ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
                // This restores position 0 and the full limit so the read-long data is written
                // from offset 0 and is not cut off by a limit left from an earlier use.
                if (byteBuffer.limit() != byteBuffer.capacity() || byteBuffer.position() != 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(byteBuffer.capacity());
                }
                byteBuffer.put(result.Data());
                // Rewind so readers start at the first byte.
                byteBuffer.position(0);
            }
            else {
                // A timeout while waiting for readiness is reported with the immediately read
                // status, before any transfer.
                result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
                if(result.IsTimeout()) {
                    ATAStatus status = disk.ReadStatusImmediate();
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, 0, status);
                    return;
                }
                result = disk.DoReadWithResult(copyBuffer.ByteBuffer(), __Mode, transferSize, __LBA, __LBCount, __Timeout);
            }
            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            // This is checked before isOperationCompleted is set, so a timeout records no command
            // time.
            if (result.IsTimeout())
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, (int)result.SectorInfo(), status);
                return;
            }
            isOperationCompleted = true;

            if (result.IsError())
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, (int)result.SectorInfo(), status);
                SetErrorStatus();
                return;
            }
            else {
                res = Helper.ConvertToSCSIResultWithData(result);
                res.SetStatus(status.StatusByte(), status.ErrorByte());
                copyBuffer.FillStaticByteBuffer(res, transferSize);
            }
        }
        catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
            copyBuffer.Fill(res, 0);
            __Result = copyBuffer;
            return;
        }
        finally {
            // This runs on every exit, including the early returns. An abort request overrides any
            // result, including success.
            __Disk.SetLastReadResult(res.SCSIResult());
            if(__Disk.IsAborted()) {
                __Disk.CancelAbortCurrentOperation();
                res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);
                copyBuffer.Fill(res, 0);
            }

            if(isOperationCompleted) {
                if (result != null) {
                    // The stored long result is Time() divided by 1000, e.g. 250000 becomes 250.
                    copyBuffer.Result().SetLongResult(result.Time() / 1000);
                }
            }
        }
    }
}
