/*
 * Adapts a USB-attached disk to the ATA-style disk interface by turning ATA operations (read and
 * write sectors, read-verify, native max address) into SCSI command blocks sent through the
 * pass-through base class. Reads, writes and verifies are split into chunks of at most
 * MAX_SECTORS_COUNT sectors, and subclasses supply the read and write command blocks. Every
 * command goes through the overridden ExecuteCommand, which keeps the channel's ATA status busy
 * and error flags current. CreateResult turns each raw command result into a Result, and a failed
 * read or write chunk resets the channel.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SgIOHeader;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class USBDevice extends ATAPassThroughDisk {
    protected final static int SCSI_10_CMD_LEN = 10;
    protected final static int SCSI_16_CMD_LEN = 16;

    /**
     * Largest sector count sent in one command: 256 sectors of 512 bytes, so each chunk moves at
     * most 131072 bytes.
     */
    public final static int MAX_SECTORS_COUNT = 0x100;

    public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * Sends READ CAPACITY (10) with an 8-byte data phase and a 20000 timeout. On success it stores
     * the big-endian value of the first four returned bytes as the number result. For example,
     * bytes 00 01 00 00 give 65536.
     */
    private ATAResultWithData ScsiReadCapasity10() {
        int allocationLength = 8;
        byte[] cdb = new byte[SCSI_10_CMD_LEN];
        cdb[0] = (byte) 0x25; //READ CAPACITY (10)
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
        if (result.OK()) {
            //parse only the LBA bytes (first 4 bytes)
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
            // Only the first byte is cast to long before shifting, so a top byte of 0xFF gives
            // 0xFF000000 and not a negative int.
            long LBA = (long) (lbaBytes[0] & 0xFF) << 24 | (lbaBytes[1] & 0xFF) << 16 | (lbaBytes[2] & 0xFF) << 8 | (lbaBytes[3] & 0xFF);
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithData(result);
    }

    /**
     * Sends READ CAPACITY (16) and stores the big-endian value of the first eight returned bytes
     * as the number result. The allocation length goes in byte 13 (16 - 3), and only its low byte
     * is written there.
     */
    private ATAResultWithData ScsiReadCapasity16() {
        int allocationLength = 8;
        byte[] cdb = new byte[SCSI_16_CMD_LEN];
        cdb[0] = (byte) 0x9E; //READ CAPACITY (16)
        cdb[1] = 0x10; //Service action
        cdb[SCSI_16_CMD_LEN - 3] = (byte) allocationLength;
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
        if (result.OK()) {
            //parse only the LBA bytes (first 8 bytes)
            byte[] lbaBytes = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
            long LBA =
                    (long) (lbaBytes[0] & 0xff) << 56 |
                            (long) (lbaBytes[1] & 0xff) << 48 |
                            (long) (lbaBytes[2] & 0xff) << 40 |
                            (long) (lbaBytes[3] & 0xff) << 32 |
                            (long) (lbaBytes[4] & 0xff) << 24 |
                            (long) (lbaBytes[5] & 0xff) << 16 |
                            (long) (lbaBytes[6] & 0xff) << 8 |
                            (long) (lbaBytes[7] & 0xff);
            result.SetNumberResult(LBA);
        }
        return Helper.ConvertToATAResultWithData(result);
    }

    /**
     * Used by the chunked read and write loops so a failed transfer leaves the channel reset at
     * this device's location.
     */
    private void OnFailedCommand() {
        //reset the channel after a failed command
        __Channel.Reset(__Location);
    }

    /**
     * Gives the last addressable LBA in the number result, not the sector count.
     */
    private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48) {
        Result res = new Result(true);
        long sectorCount = SectorCount();
        if (sectorCount > 0) {
            // For example, SectorCount() of 1000 reports LBA 999.
            res.SetNumberResult(sectorCount - 1);
            return Helper.ConvertToATAResultWithData(res);
        }

        // With a positive SectorCount() its last LBA is returned with no further query; otherwise
        // 48-bit mode uses READ CAPACITY (16) and 28-bit mode uses READ CAPACITY (10).
        return isLBA48 ? ScsiReadCapasity16() : ScsiReadCapasity10();
    }

    /**
     * Performs the verify as a real DMA read into the SCSI channel's copy buffer rather than a
     * VERIFY command, then maps the outcome to an ATA result carrying the elapsed nanoseconds.
     */
    private ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout, boolean isLba48) {
        Result res = DoReadWithResult(SCSIChannel().CopyBuffer().ByteBuffer(), isLba48, true, LBA, sectorCount, timeout);
        //translate Result to ATAResult with duration
        ATAResult ataRes = ATAResult.ataOk;
        // Checks run in order of precedence: abort, then timeout, then error. A result that is
        // both aborted and timed out is reported as aborted.
        if (res.Aborted())
            ataRes = ATAResult.ataUserAborted;
        else if (res.Timeout())
            ataRes = ATAResult.ataRDYTimeout;
        else if (res.Error())
            ataRes = ATAResult.ataERR;
        ATAResultWithData ataResWithData = new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
        return ataResWithData;
    }

    /**
     * The raw result holds the sense-buffer status in byte 0, the sense key in byte 1 and the
     * SG_IO header bytes from byte 2 onward.
     */
    @Override
    protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs) {
        if (scsiCommandResult == null)
            throw new IllegalArgumentException("scsiCommandResult");

        SCSIResult scsiResult = SCSIResult.scsiOk;
        //Check sense buffer
        switch (scsiCommandResult[0]) {
            // 0xFF is treated as the device having gone away. It is marked disconnected and
            // closed, and the power-off result names target or source by the channel's role.
            case (byte) 0xff: //Bad sense buffer
                //power off
                Channel().SetDeviceConnected(false);
                CloseDevice();
                scsiResult = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
                return new Result(scsiResult);
            case 0: //Valid sense buffer detected - check for SCSI error
                break;
            // Any other status byte yields the generic error without parsing the header.
            default:
                return Result.Error;
        }

        // Drops the two leading status bytes so SgIOHeader sees only the header bytes.
        byte[] sgIOHeaderBytes = new byte[scsiCommandResult.length - 2];
        System.arraycopy(scsiCommandResult, 2, sgIOHeaderBytes, 0, sgIOHeaderBytes.length);
        SgIOHeader sgIOHeader = new SgIOHeader(sgIOHeaderBytes);

        if (dataDirection != DataDirection.ddNone) {
            //ATA PASS-THROUGH (16) with IDENTIFY DEVICE: judge by residual byte count only
            boolean isATAPassThroughCommand = cdb[0] == (byte) 0x85;
            // In every failure branch below, timeout versus error is chosen by comparing the
            // header's Duration with the requested timeout. For example, a Duration of 25000 with
            // a timeout of 20000 gives scsiTimeout.
            if (isATAPassThroughCommand && cdb[14] == (byte) 0xEC) {
                if (sgIOHeader.ResidualBytesCount != 0) {
                    scsiResult = (sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError);
                }
            } else if (!sgIOHeader.IsDataTransferCompleted()) {
                scsiResult = (sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError);
            }
        }
        // When the low four bits of the masked status equal 8, a non-zero sense key in byte 1 also
        // marks the command as failed.
        if ((sgIOHeader.MaskedStatus & 0x0f) == 8) {
            //check SCSI sense key
            byte senseKey = scsiCommandResult[1];
            if (senseKey != 0) {
                scsiResult = (sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError);
            }
        }
        // Failures from the transfer and sense checks return here, before the host status is
        // examined.
        if (scsiResult != SCSIResult.scsiOk) {
            return new Result(scsiResult);
        }

        //ParseResult
        if (sgIOHeader.HostStatus != 0)
            return Result.Error;

        // Elapsed time and last-operation tracking are set only on this successful path. Inbound
        // transfers also copy the data into the result.
        Result result = new Result(scsiResult, new byte[0], dataBuffer, dataBufferSize);
        result.SetElapsedTimeInNs(commandTimeInNs);
        if (dataDirection == DataDirection.ddIn) {
            result.SetBytesResult();
        }
        __LastOperationResult = result;
        return result;
    }

    /**
     * Reads LBCount sectors in chunks into consecutive buffer offsets, so the buffer must hold
     * LBCount * 512 bytes. For example, 600 sectors go as 256, 256 and 88 at offsets 0, 131072 and
     * 262144. A count of 0 sends nothing and returns success with zero time.
     */
    protected Result DoReadWithResult(ByteBuffer buffer, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        int offset = 0;//Buffer offset
        int sectorsCount = (LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT);
        int sectorsRead = 0;
        long totalTime = 0;
        while (sectorsRead < LBCount) {
            //Abort requested
            if (__Channel.IsAborted()) {
                __Channel.CancelAbortCurrentOperation();
                return new Result(SCSIResult.scsiAborted);
            }

            byte[] cdb = CreateCommandBlockForReading(LBA + sectorsRead, sectorsCount, LBA48Supported, useDMA);
            int transferSize = sectorsCount * 512;
            Result result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeout);
            // On failure only the failing chunk's result is returned, without the time of earlier
            // chunks.
            if (!result.OK()) {
                OnFailedCommand();
                return result;
            }

            sectorsRead += sectorsCount;
            offset += transferSize;
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);

            int sectorsLeft = (LBCount - sectorsRead);
            // The chunk stays at 256 while more than 256 sectors remain, then shrinks to the
            // remainder.
            sectorsCount = sectorsLeft < MAX_SECTORS_COUNT ? sectorsLeft : sectorsCount;
        }
        Result res = new Result(SCSIResult.scsiOk);
        res.SetElapsedTimeInNs(totalTime);
        return res;
    }

    /**
     * Subclasses choose the command format, for example 10- or 16-byte and DMA or PIO, from the
     * LBA48 and DMA flags.
     */
    protected abstract byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA);

    protected abstract byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA);

    /**
     * Writes the full 64-bit LBA big-endian into bytes 2–9 and the 32-bit count into bytes 10–13,
     * leaving bytes 1, 14 and 15 zero. For example, LBA 0x12345678 puts 12 34 56 78 in bytes 6–9.
     */
    protected byte[] CreateScsi16CommandBlock(byte commandByte, long LBA, int sectorsCount) {
        byte[] command = new byte[16];
        command[0] = commandByte;
        command[2] = (byte) ((LBA >> 56) & 0xFF);
        command[3] = (byte) ((LBA >> 48) & 0xFF);
        command[4] = (byte) ((LBA >> 40) & 0xFF);
        command[5] = (byte) ((LBA >> 32) & 0xFF);
        command[6] = (byte) ((LBA >> 24) & 0xFF);
        command[7] = (byte) ((LBA >> 16) & 0xFF);
        command[8] = (byte) ((LBA >> 8) & 0xFF);
        command[9] = (byte) (LBA & 0xFF);
        command[10] = (byte) ((sectorsCount >> 24) & 0xFF);
        command[11] = (byte) ((sectorsCount >> 16) & 0xFF);
        command[12] = (byte) ((sectorsCount >> 8) & 0xFF);
        command[13] = (byte) (sectorsCount & 0xFF);
        return command;
    }

    /**
     * Only the low 32 bits of the LBA and the low 16 bits of the count fit, so higher bits are
     * silently dropped.
     */
    protected byte[] CreateScsi10CommandBlock(byte commandByte, long LBA, int sectorsCount) {
        byte[] command = new byte[10];
        command[0] = commandByte;
        command[1] = 0;//reserved
        command[2] = (byte) ((LBA >> 24) & 0xFF);
        command[3] = (byte) ((LBA >> 16) & 0xFF);
        command[4] = (byte) ((LBA >> 8) & 0xFF);
        command[5] = (byte) (LBA & 0xFF);

        command[6] = 0;
        command[7] = (byte) ((sectorsCount >> 8) & 0xFF);
        command[8] = (byte) (sectorsCount & 0xFF);
        command[9] = 0;
        return command;
    }

    /**
     * Issues VERIFY commands with no data phase in chunks of up to 256 sectors. It stops at the
     * first failure, returning ataERR with the time of the chunks that succeeded. A zero or
     * negative sectorCount skips the loop and reports ataOk with zero time.
     */
    protected ATAResultWithData ScsiVerify(long LBA, short sectorCount, boolean useScsi16Command, int timeout) {
        int LBCount = sectorCount < MAX_SECTORS_COUNT ? sectorCount : MAX_SECTORS_COUNT;
        int sectorsRead = 0;
        long totalTime = 0;
        while (sectorsRead < sectorCount) {
            byte[] cdb;
            if (useScsi16Command)
                cdb = CreateScsi16CommandBlock((byte) 0x8F, LBA + sectorsRead, LBCount); //VERIFY (16)
            else
                cdb = CreateScsi10CommandBlock((byte) 0x2F, LBA + sectorsRead, LBCount); //VERIFY (10)
            Result result = ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
            if (!result.OK())
                return new ATAResultWithData(ATAResult.ataERR, totalTime);
            sectorsRead += LBCount;
            int sectorsLeft = (sectorCount - sectorsRead);
            LBCount = sectorsLeft < MAX_SECTORS_COUNT ? sectorsLeft : LBCount;
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
        }
        return new ATAResultWithData(ATAResult.ataOk, totalTime);
    }

    /**
     * Returns an ATA-style status: 0x50 (DRDY | DSC) on success, 0x10000 for a timeout, and
     * otherwise the channel's current ATA status byte.
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA,
                             long LBA, int LBCount, int timeout) {
        Result result = DoReadWithResult(buffer, LBA48Supported, useDMA, LBA, LBCount, timeout);
        if (!result.OK()) {
            return result.SCSIResult() == SCSIResult.scsiTimeout ? 0x10000 : Channel().CurrentATAStatus().StatusByte();
        }
        //ATA status DRDY | DSC
        return 0x50;
    }

    /**
     * DoReadSectors gives an ATA status, which ReadSectorsCommand reads.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(this, useAtaDiskMode);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Requires the exact class, so commands of a ReadSectorsCommand subclass do not count as
        // produced by this factory.
        return command.getClass() == ReadSectorsCommand.class;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        Result result = Result.Error;
        int offset = 0;//Buffer offset
        int sectorsCount = (LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT);
        int sectorsWritten = 0;
        while (sectorsWritten < LBCount) {
            byte[] cdb = CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount, LBA48Supported, true);
            int transferSize = sectorsCount * 512;
            result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, 20000);
            if (!result.OK()) {
                OnFailedCommand();
                return 1;
            }

            sectorsWritten += sectorsCount;

            offset += transferSize;

            int sectorsLeft = (LBCount - sectorsWritten);

            sectorsCount = sectorsLeft < MAX_SECTORS_COUNT ? sectorsLeft : sectorsCount;
        }
        return 0;
    }

    /**
     * Reads the removable-medium bit, bit 7 of inquiry byte 1, and throws if no inquiry data has
     * been stored.
     */
    public boolean IsRemovableDrive() {
        if (__InquiryData == null || __InquiryData.length == 0)
            throw new UnsupportedOperationException();
        int removableMask = 1;
        // The byte shift sign-extends, so 0x80 becomes -128 >> 7 = -1, and the mask with 1 keeps
        // just that bit, giving true.
        return (__InquiryData[1] >> 7 & removableMask) == 1;
    }

    @Override
    public USBChannel Channel() {
        // The channel must be a USBChannel, or this cast throws ClassCastException.
        return (USBChannel) super.Channel();
    }

    @Override
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout) {
        // Busy is raised for the duration of the base call, and the error flag then records
        // whether this command failed. DoReadSectors later reads that status.
        Channel().CurrentATAStatus().SetBusy(true);
        Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
        Channel().CurrentATAStatus().SetBusy(false);
        Channel().CurrentATAStatus().SetError(!res.OK());
        return res;
    }

    @Override
    public void Uninstall() {
        // Stops the device before the base class uninstalls it.
        Stop();
        super.Uninstall();
    }

    /**
     * Sends REQUEST SENSE for 18 bytes through the channel's sense buffer. The returned array
     * stays all zero unless the status byte reports valid sense.
     */
    public byte[] RequestSense() {
        byte allocationLength = 18;
        byte[] cdb = new byte[12];
        cdb[0] = (byte) 0x03; //REQUEST SENSE
        cdb[4] = allocationLength;
        ByteBuffer buffer = Channel().BufferForSenseData();
        byte[] cmdResult = ExecuteCmd(cdb, DataDirection.ddIn, buffer, allocationLength, 0, 20000, new AtomicReference<>());
        byte[] senseData = new byte[allocationLength];
        if (cmdResult[0] == 0) //Valid sense
            Helper.GetBytesFromByteBuffer(buffer, senseData);
        return senseData;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        return ReadNativeMaxAddress(false);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ReadNativeMaxAddress(true);
    }

    @Override
    public SCSIResult GetPowerOnChannel() {
        SCSIResult res = SCSIResult.scsiOk;
        // Relies on the connected flag that CreateResult clears when it sees the 0xFF status.
        if (!Channel().DeviceConnected()) {
            res = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
        }
        return res;
    }

    public Result ScsiStopUnit() {
        byte[] cdb = new byte[6];
        // With every other byte zero, the start bit is clear, so the unit is asked to stop.
        cdb[0] = (byte) 0x1B; //START STOP UNIT
        return ExecuteCommand(cdb);
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        // Runs the base read-verify, then fills the shadow registers with the requested LBA and
        // sector count.
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        // Uses the chunked DMA read path with 28-bit addressing, not a SCSI VERIFY.
        return ReadVerify(LBA, sectorCount, timeout, false);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        return ReadVerify(LBA, sectorCount, timeout, true);
    }
}
