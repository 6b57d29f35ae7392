package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Implementation of a command to read data from SCSI disk
 */
public class SCSIReadSectorsCommand extends ReadSectorsCommand {
    /**
     * When ConvertJniReadError receives this raw read result, it maps it separately from every
     * other code.
     */
    private final static int SCSI_ABORTED = -11;
    /**
     * The buffer is supplied by the caller. This command neither allocates nor frees it.
     */
    private final CopyBuffer __CopyBuffer;
    private int __RawResult;
    private ATAStatus __Status;

    /**
     * Constructor creates a reading SCSI command for specific disk and device with given parameters.
     *
     * @param copyBuffer where read data will be written (already provided)
     * @param device     Disk to read from.
     */
    public SCSIReadSectorsCommand(CopyBuffer copyBuffer, ATADisk device) {
        super(device, true);
        __CopyBuffer = copyBuffer;
        // The status and raw result start with all bits set until a read actually runs. 0xFFFFFFFF
        // is -1 as an int.
        __Status = new ATAStatus((byte) 0xFF, (byte) 0xFF);
        __RawResult = 0xFFFFFFFF;
    }

    /**
     * The status is derived only from the sign of the raw result. Negative means error, anything
     * else means ready.
     */
    private void PerformReading(SCSIDisk disk, int deviceId, boolean useDMA, CopyBuffer copyBuffer, int transferSize) {
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
        byteBuffer.position(0);
        if (transferSize > byteBuffer.capacity()) {
            throw new UnsupportedOperationException(
                    "CossackReadSectorsCommand: transferSize > byteBuffer.capacity()");
        }
        __RawResult = disk.DoReadSectors(byteBuffer, deviceId, disk.LBA48Supported(), useDMA,
                __LBA, __LBCount, __Timeout);
        if (__RawResult < 0) {
            __Status = ATAStatus.ErrorStatus();
        }
        else {
            __Status = ATAStatus.ReadyStatus();
        }
    }

    /**
     * SCSI_ABORTED maps to 4, and every other value maps to 64.
     */
    protected int ConvertJniReadError(int result) {
        int error;

        if(result == SCSI_ABORTED) {
            error = 4;
        }
        else {
            error = 64;
        }

        return error;
    }

    /**
     * Main algorithm of SCSI reading is implemented here. Briefly, it is following:
     * <ol>
     *     <li>Open Scsi device for read.</li>
     *     <li>Read sectors command is sent to the device.</li>
     *     <li>Status is set based on raw result; the device is closed if the read did not succeed.</li>
     *     <li>In case of success data is returned to client.</li>
     * </ol>
     * In case of an exception, the exception will be caught and a command result will be send to client indicating an error.
     */
    @Override
    public void run() {
        // The result is preset to scsiError, so a disk that is not a SCSIDisk returns it without
        // opening anything.
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        CopyBuffer copyBuffer = __CopyBuffer;
        copyBuffer.Fill(res, 0);
        __Result = copyBuffer;
        if (!(__Disk instanceof SCSIDisk)) {
            return;
        }
        SCSIDisk disk = (SCSIDisk) __Disk;
        long time = 0;
        boolean isOperationCompleted = false;
        int deviceId = -1;
        // Opening, reading and closing all happen under the channel command lock.
        synchronized (disk.ChannelCommandLock()) {
            try {
                try {
                    deviceId = disk.OpenDevice();
                }
                catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    copyBuffer.Fill(res, 0);
                    __Result = copyBuffer;
                    return;
                }

                int transferSize = __LBCount * 512;

                __StartTime = System.nanoTime();
                boolean useDMA = __Mode.equals(IOMode.DMA);
                PerformReading(disk, deviceId, useDMA, copyBuffer, transferSize);
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);
                // The timeout is detected only after the read has finished. For example, a time of
                // 25000000 gives 25000, which is at least a timeout of 20000.
                long timeToCompare = time / 1000;

                // check raw result and compare the elapsed time with timeout set; on failure no data will be returned
                if (__RawResult < 0 && disk.ReadUsingPassThroughCommand()) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, __RawResult, __Status);
                    return;
                }

                if (__Status.Error) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, __RawResult, __Status);
                    SetErrorStatus();
                    return;
                }

                // This is reached only when the status is not an error. The read data is
                // discarded, and a zero-data timeout is reported.
                if (timeToCompare >= __Timeout) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, __RawResult, __Status);
                    return;
                }

                // set reading result OK; the copy buffer holds the read data
                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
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
                // Any non-ok outcome, including an open failure or an exception, closes the
                // device.
                if (res.SCSIResult() != SCSIResult.scsiOk) {
                    disk.CloseDevice();
                }
                if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult())) {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }
                if (isOperationCompleted) {
                    if (copyBuffer.Result() == null) {
                        throw new UnsupportedOperationException(
                                "ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }
                    copyBuffer.Result().SetLongResult(time);
                }
            }
        }
    }
}
