/*
 * Adapts an ATA disk to an AHCI channel. Reads and writes pick an ATA command from the DMA choice
 * and LBA48 support. They then either send one FIS through the channel or, for LBA28 commands
 * longer than 256 sectors, loop in 256-sector portions that share one timeout budget. Factory
 * overrides hand out AHCI-specific sector command objects and recognise them again, and power
 * queries and switching go through the GPIOMediator singleton.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public class AHCIDisk extends ATADisk {

    public static final int PRE_READ_WRITE_TIMEOUT = 5000;

    private final String __DeviceLetters = "";

    /**
     * Fixes the location to master and registers this disk as its own command factory, so the
     * Create*SectorsCommand overrides below decide which command classes callers get.
     */
    public AHCIDisk(ATAChannel channel, byte[] identifyData) {
        super(channel, ATADeviceLocation.dlMaster, -1, identifyData);
        __Modes = EnumSet.of(ATADiskMode.Standard);
        SetCommandFactory(this);
    }

    // LBA28 commands transfer at most 256 sectors, so larger reads are split into portions
    private ATAResultWithData ReadInPortions(byte ataCommand, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)  {
        // Every portion receives the time still left, timeout minus elapsed milliseconds, so the
        // whole loop shares one budget rather than restarting it per portion.
        AHCIChannel channel = AHCIChannel();

        long lba = LBA;
        long offset = 0;
        int readSectors = 0;
        long stopwatchTime = 0;
        Stopwatch sw = Stopwatch.createStarted();
        try {

            while (readSectors < LBCount) {
                // Example: LBCount 600 gives portions of 256, 256 and 88 sectors at byte offsets
                // 0, 131072 and 262144 in the same buffer.
                int sectorsToRead = Math.min(256, LBCount - readSectors);
                ATAResultWithData res = channel.RunFisRead(ataCommand, byteBuffer, lba, sectorsToRead, offset, sectorsToRead * 512, (int) (timeout-stopwatchTime));
                stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
                // A failed portion's result is returned unchanged, ending the loop.
                if (!res.IsOK()) {
                    return res;
                }
                if (stopwatchTime > timeout) {
                    // The reported byte count covers only the portions finished before this one,
                    // because readSectors is advanced after this check.
                    return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, readSectors * 512);
                }
                lba += sectorsToRead;
                offset += sectorsToRead * 512;
                readSectors += sectorsToRead;
            }
            return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, LBCount * 512);
        }
        finally {
            // The finally block stops the stopwatch on every exit path, including early returns.
            if (sw.isRunning())
                sw.stop();
        }
    }

    // LBA28 commands transfer at most 256 sectors, so larger writes are split into portions
    private ATAResultWithData WriteInPortions(byte ataCommand, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)  {
        // Mirrors ReadInPortions, with RunFisWrite and the same shared timeout and 256-sector
        // split.
        AHCIChannel channel = AHCIChannel();

        long lba = LBA;
        long offset = 0;
        int writtenSectors = 0;
        long stopwatchTime = 0;
        Stopwatch sw = Stopwatch.createStarted();
        try {
            while (writtenSectors < LBCount) {
                int sectorsToWrite = Math.min(256, LBCount - writtenSectors);
                ATAResultWithData res = channel.RunFisWrite(ataCommand, byteBuffer, lba, sectorsToWrite, offset, sectorsToWrite * 512, (int) (timeout - stopwatchTime));
                stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
                if (!res.IsOK()) {
                    return res;
                }
                if (stopwatchTime > timeout) {
                    return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, writtenSectors * 512);
                }
                lba += sectorsToWrite;
                offset += sectorsToWrite * 512;
                writtenSectors += sectorsToWrite;
            }
            return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, LBCount * 512);
        }
        finally {
            if (sw.isRunning())
                sw.stop();
        }
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        WriteSectorsCommand command = new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        WriteSectorsCommand command = new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount) {
        // Unlike the write commands, the read command receives its parameters through Set after
        // construction.
        ReadSectorsCommand command = new AHCIReadSectorsCommand(this, useAtaDiskMode);
        command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
        return command;
    }

    void Reset() {
        __Channel.Reset(__Location);
    }

    public AHCIChannel AHCIChannel() {
        return (AHCIChannel) __Channel;
    }

    @Override
    public void Uninstall(){
        Stop();
    }

    @Override
    public void Stop() {
        // Uninstall routes here, so both paths stop the base disk first and then clear caches.
        super.Stop();
        ClearCaches();
    }

    public void SetDeviceInfo(byte[] identifyData) {
        if (identifyData == null)
            throw new IllegalArgumentException("identifyData");
        // Only a full 512-byte identify block is accepted, and the array is stored as given.
        if (identifyData.length  != 512) {
            throw new IllegalArgumentException("identifyData.length != 512");
        }
        __IdentifyData = identifyData;
    }

    public boolean IsIdentified() {
        // Requires a 512-byte block plus non-empty Model and SerialNumber values.
        return __IdentifyData.length == 512 && !Model().isEmpty() && !SerialNumber().isEmpty();
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        // No handle is opened; the returned id is not consulted by DoReadSectors or
        // DoWriteSectors.
        return 999;
    }

    @Override
    public void Close(int deviceId) {

    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        // deviceId and LBA48Supported are ignored here, since the command comes from
        // DetermineReadCommand. A timeout maps to 65536, any other error to -1, and success to the
        // channel's status and error bytes packed by ATAStatus.
        ATAResultWithData result = DoReadWithResult(buffer, useDMA ? IOMode.DMA : IOMode.PIO, 512 * LBCount, LBA, LBCount, timeout);
        if (result.IsTimeout()) {
            return 65536;
        } else if (result.IsError()) {
            return -1;
        }
        return new ATAStatus(AHCIChannel().State().StatusByte(), AHCIChannel().State().ErrorByte()).AsInt();
    }

    public ATAResultWithData DoReadWithResult(ByteBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout) {
        byte ataCommand = DetermineReadCommand(mode == IOMode.DMA);
        ATAResultWithData result;
        // Only LBA28 commands over 256 sectors are split; LBA48 commands and short transfers go
        // out as one FIS starting at buffer offset 0.
        if (ATACommands.IsLba28(ataCommand) && LBCount > 256) {
            result = ReadInPortions(ataCommand, buffer, LBA, LBCount, timeout);
        } else {
            result = AHCIChannel().RunFisRead(ataCommand, buffer, LBA, LBCount, 0, transferSize, timeout);
        }
        return result;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        // Uses a fixed 10000 ms timeout and returns 0 for success, 2 for an RDY or DRQ timeout,
        // and 1 for every other failure.
        ATAResultWithData result = DoWriteWithResult(buffer, 512 * LBCount, LBA, LBCount, 10000);
        if (result.IsOK()) {
            return 0;
        } else if (result.Result().equals(ATAResult.ataRDYTimeout) || result.Result().equals(ATAResult.ataDRQTimeout)) {
            return 2;
        } else {
            return 1;
        }
    }

    public ATAResultWithData DoWriteWithResult(ByteBuffer buffer, int transferSize, long LBA, int LBCount, int timeout) {
        // Writes always use DMA, so the command is WRITE_DMA or WRITE_DMA_EXT.
        boolean useDma = true;
        byte ataCommand = DetermineWriteCommand(useDma);
        ATAResultWithData result;
        if (ATACommands.IsLba28(ataCommand) && LBCount > 256) {
            result = WriteInPortions(ataCommand, buffer, LBA, LBCount, timeout);
        } else {
            result = AHCIChannel().RunFisWrite(ataCommand, buffer, LBA, LBCount, 0, transferSize, timeout);
        }
        return result;
    }

    public String DeviceLetters() {
        return __DeviceLetters;
    }

    /**
     * The read command is chosen from two flags: DMA selects READ_DMA, PIO selects READ_SECTORS,
     * and LBA48 support selects the EXT variant of either.
     */
    public final byte DetermineReadCommand(boolean useDma) {
        if (useDma) {
            return LBA48Supported() ? ATACommands.READ_DMA_EXT : ATACommands.READ_DMA;
        } else {
            return LBA48Supported() ? ATACommands.READ_SECTORS_EXT : ATACommands.READ_SECTORS;
        }
    }

    public final byte DetermineWriteCommand(boolean useDma) {
        if (useDma) {
            return LBA48Supported() ? ATACommands.WRITE_DMA_EXT : ATACommands.WRITE_DMA;
        } else {
            return LBA48Supported() ? ATACommands.WRITE_SECTORS_EXT : ATACommands.WRITE_SECTORS;
        }
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        // READ NATIVE MAX ADDRESS (0xF8)
        ATAResultWithData result = AHCIChannel().RunFis((byte) 0xF8);
        // Registers ir3 to ir6 hold LBA bits 0–7, 8–15, 16–23 and 24–27, and only the low nibble
        // of ir6 is used. For example, bytes FF, FF, FF and EF give 0x0FFFFFFF.
        int lba0 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir3));
        int lba1 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir4));
        int lba2 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir5));
        int lba3 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir6));
        // Feature, sector count and device are copied back from the result so that only the LBA
        // field is replaced.
        result.SetShadowRegisters(result.Feature(), lba0 + ((long)lba1 << 8) + ((long)lba2 << 16) + ((long)(lba3 & 0xf) << 24), result.SectorCount(), result.Device());
        return result;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS, LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS_EXT, LBA, sectorCount, timeout);
    }

    @Override
    public SCSIResult GetPowerOnChannel() {
        // A target channel asks for power by its GPIO index, while a source channel asks for
        // source power. Each query is retried once before it reports the matching power-off
        // result.
        boolean boolResult = false;
        if (__Channel.IsTarget()) {
            boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            if (!boolResult)
                boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            if (!boolResult)
                return SCSIResult.targetPowerOff;
        }
        else {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult)
                boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult)
                return SCSIResult.sourcePowerOff;
        }
        // When a transfer is in progress, it pauses with Helper.ThreadSleep(1) before reporting
        // success.
        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(1);
        }
        return SCSIResult.scsiOk;
    }

    @Override
    public void SetPower(boolean value) {
        // Switches power by GPIO index without checking whether the channel is a target or a
        // source.
        GPIOMediator.Instance().SetPower(AHCIChannel().GPIOIndex(), value);
    }

    @Override
    public String GetInformationId() {
        // Example: channel index 3 yields "AHCI 3".
        return "AHCI " + Integer.toString(Channel().Index());
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Matches only the AHCI command classes that this disk's factory methods create.
        return command instanceof AHCIReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        return command instanceof AHCIWriteSectorsCommand;
    }

}
