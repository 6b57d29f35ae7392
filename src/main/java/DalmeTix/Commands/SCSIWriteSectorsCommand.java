package DalmeTix.Commands;

import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIDisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Implementation of a command for writing data to SCSI disk
 */
public class SCSIWriteSectorsCommand extends WriteSectorsCommand {

    /**
     * Constructor creates a command for specific disk and device with given parameters.
     *
     * @param device Disk to write to.
     * @param copyBuffer Source data for writing.
     * @param LBA Logical Block Address to write bytes to.
     * @param LBCount How many LBA blocks can be written.
     * @param timeout Timeout the time in milliseconds to wait result of this command.
     */
    public SCSIWriteSectorsCommand(SCSIDisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(device, copyBuffer, LBA, LBCount, timeout);
    }

    /**
     * Main algorithm of writing is implemented here. Briefly, it is following:
     * <ol>
     *     <li>Writing is blocked for a write protected source.</li>
     *     <li>Open Scsi device for write.</li>
     *     <li>Write sectors command is sent with data to the device.</li>
     *     <li>Command result is set from the write result; the device is closed if the write did not succeed.</li>
     * </ol>
     * In case of an exception, the exception will be caught and a command result will be send to client.
     * CopyBuffer will be not released and set free!! It is responsibility of command issuer.
     */
    @Override
    public void run() {
        // The result is preset to an error, so a disk that is not a SCSIDisk returns it unchanged.
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        if (!(__Disk instanceof SCSIDisk)) {
            return;
        }
        SCSIDisk disk = (SCSIDisk) __Disk;
            // Write protection blocks only a channel that is not the target. Target channels are
            // written regardless.
            if(GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget()) {
                AtolaLogger.Write("Write Sectors command blocked by Write Protection");
                __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
                return;
            }


        int deviceId;
        try {
            try {
                deviceId = disk.OpenDevice();
            }
            catch (Exception e) {
                AtolaLogger.WriteError(e);
                SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                // On an open failure the result goes into the copy buffer, and __Result then
                // refers to that buffer.
                if(disk.IsInImagingSourceToTargetMode() || disk.IsInByteBufferUsageMode()) {
                    __CopyBuffer.FillStaticByteBuffer(res, 0);
                }
                else {
                    __CopyBuffer.Fill(res, 0);
                }
                __Result = __CopyBuffer;
                return;
            }

            int transferSize = __LBCount * 512;
            ByteBuffer byteBuffer = __CopyBuffer.ByteBuffer();

			// A request larger than the buffer is turned into an exception result instead of being
			// sent to the device.
			if(transferSize > byteBuffer.capacity())
			{
			    throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
			}

            // Only 0 counts as success. Any other value is reported as scsiError and sets the
            // error status.
            int jniResult = disk.DoWriteSectors(byteBuffer, deviceId, disk.LBA48Supported(), __LBA, __LBCount);
            SCSIResult scsiResult;
            if (jniResult == 0) {
                scsiResult = SCSIResult.scsiOk;
            }
            else {
                scsiResult = SCSIResult.scsiError;
                SetErrorStatus();
            }
            // The full transferSize is reported whether the write succeeded or failed.
            __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
        }
        catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
        finally {
            SCSIResultWithData res = (SCSIResultWithData)__Result;
            // A non-ok result closes the device, whether it came from a write error or an
            // exception.
            if (res.SCSIResult() != SCSIResult.scsiOk) {
                disk.CloseDevice();
            }
        }
    }
}
