package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferState;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Pools.LargeByteArrayPool;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;

/**
 * AHCIWriteSectorsCommand writes a specific amount of sectors from given CopyBuffer / ByteBuffer / ByteArray to AHCIDisk.
 */
public class AHCIWriteSectorsCommand extends WriteSectorsCommand {
    private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

    /**
     * Creates new instance of AHCIWriteSectorsCommand with given parameters for writing.
     *
     * @param device Disk for writing.
     * @param byteData Source data for writing.
     * @param LBA Logical Block Address to write bytes to.
     * @param LBCount How many LBA blocks can be used for writing.
     * @param timeout Timeout for writing.
     */
    public AHCIWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(device, byteData, LBA, LBCount, timeout);
    }

    /**
     * Creates new instance of AHCIWriteSectorsCommand with given parameters for writing.
     *
     * @param device Disk for writing.
     * @param buffer Source data for writing.
     * @param LBA Logical Block Address to write bytes to.
     * @param LBCount How many LBA blocks can be used for writing.
     * @param timeout Timeout for writing.
     */
    public AHCIWriteSectorsCommand(ATADisk device, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
        super(device, buffer, LBA, LBCount, timeout);
    }

    /**
     * Creates new instance of AHCIWriteSectorsCommand with given parameters for writing.
     *
     * @param device Disk for writing.
     * @param byteBuffer Source data for writing.
     * @param LBA Logical Block Address to write bytes to.
     * @param LBCount How many LBA blocks can be used for writing.
     * @param timeout Timeout for writing.
     */
    public AHCIWriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        super(device, byteBuffer, LBA, LBCount, timeout);
    }

    /**
     * Main writing algorithm is implemented here. Briefly, it is following:
     * <ol>
     *     <li>If the CopyBuffer is already free, the command is postponed.</li>
     *     <li>Data from a byte array is copied into the byte buffer first.</li>
     *     <li>The disk waits until it is ready, then the data is written.</li>
     *     <li>Command result is set from the write result and the channel status.</li>
     * </ol>
     * CopyBuffer / ByteBuffer will be not released and set free!! It is responsibility of command issuer.
     */
    @Override
    public void run() {
        // The cast assumes an AHCIDisk. A ClassCastException here is thrown before the try, so the
        // finally block does not run.
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        SCSIResult scsiResult = SCSIResult.Postponed;
        // The finally block replaces this on every exit but an exception. The reported code is
        // whatever scsiResult holds when run() leaves.
        __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);
        ATAResultWithData result = null;

        int transferSize = __LBCount * 512;
        int transferredBytes = 0;

        try {
            // A CopyBuffer already in the Free state is not written, and the command reports
            // Postponed.
            if (__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free)) {
                scsiResult = SCSIResult.Postponed;
                return;
            }
            // Imaging -> Skip write for unreadable sectors, as WriteSectorsCommand does
            if (IsUnreadableBlockSkipped()) {
                scsiResult = SCSIResult.scsiOk;
                return;
            }
            ByteBuffer byteBuffer = GetByteBuffer();

            // This is checked before copying so that put() never runs past the buffer's capacity.
            if (transferSize > byteBuffer.capacity()) {
                throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
            }
            // Only a byte-array source is copied. The array goes back to the pool right after the
            // copy, before the wait below, so __ByteData must not be touched afterwards, even on a
            // timeout.
            if (__CopyBuffer == null && __DirectByteBuffer == null) {
                byteBuffer.position(0);
                byteBuffer.put(__ByteData, 0, transferSize);
                LargeByteArrayPool.Free(__ByteData);
            }

            // A readiness timeout is reported as scsiTimeout with 0 transferred and no write
            // attempted.
            result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
            if(result.IsTimeout()) {
                scsiResult = SCSIResult.scsiTimeout;
                return;
            }
            result = disk.DoWriteWithResult(byteBuffer, transferSize, __LBA, __LBCount, __Timeout);
            // SectorInfo of the write result is what the final result reports as the transferred
            // amount.
            transferredBytes = (int)result.SectorInfo();

            ATAStatus status = new ATAStatus(channel.State().StatusByte(), channel.State().ErrorByte());
            // Order matters: an error from either the channel status or the result wins over a
            // timeout, an abort or a hang-up.
            if (status.Error || result.IsError())
            {
                scsiResult = SCSIResult.scsiError;
            }
            else if (result.IsTimeout())
            {
                scsiResult = SCSIResult.scsiTimeout;
            }
            else if (result.Result() == ATAResult.ataUserAborted) {
                scsiResult = SCSIResult.scsiAborted;
            }
            else if(result.Result() == ATAResult.ataHangUp) {
                // A hang-up is reported the same way as a disabled device.
                scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
            }
            else //acceptable result
            {
                scsiResult = SCSIResult.scsiOk;
            }
        }
        catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
            return;
        }
        finally {
            // This always runs; only the exception result set in the catch block is kept.
            if (((SCSIResultWithData)__Result).Exception() == null) {
                __Result = new SCSIResultWithData(scsiResult, transferredBytes, __LBA, __LBCount);
            }
        }
    }
}
