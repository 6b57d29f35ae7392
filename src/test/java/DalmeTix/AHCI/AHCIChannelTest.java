/*
 * Runs on a SataBoard fixture whose port-1 disk is backed by an image of 1024 sectors; Sectors
 * reads that image back, so each command's effect is compared with the stored bytes. The tests
 * share one board, channel and disk, set up once and closed once, so state left by one test, such
 * as an unreadable LBA 50, stays for the others. Commands are built by Registers and sent raw
 * through the channel or through the disk's methods.
 */
package DalmeTix.AHCI;

import static DalmeTix.AHCI.SataBoard.Sectors;
import static DalmeTix.AHCI.SataBoard.TIMEOUT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Raw ATA commands and the port's registers on channel 1 (port 1, a disk of 1024 sectors); channel
 * 3 (port 2) has no disk.
 */
class AHCIChannelTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    /**
     * Bit 30 of the AHCI port interrupt status, TFES, set when a command ends with an error in the
     * task file status.
     */
    private static final int TFES = 1 << 30;

    private static SataBoard __Board;
    private static AHCIChannel __Channel;
    private static AHCIDisk __Disk;

    @BeforeAll
    static void Identify() throws Exception
    {
        // The image for port 1 must exist before the board is opened.
        SataBoard.MakeImage(1, 1024);
        __Board = new SataBoard();
        __Disk = __Board.Disk(1);
        __Channel = __Disk.AHCIChannel();
    }

    @AfterAll
    static void Close() throws Exception
    {
        __Board.Close();
    }

    /**
     * Builds a 28-bit task file for the master: LBA through PutLBA28ToRegisters, sector count in
     * ir2 (its low 8 bits only) and the command in ir7; Registers(0x20, 7, 2) reads LBAs 7 and 8.
     */
    private static ATARegisters Registers(int command, long lba, int count)
    {
        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, lba, MASTER);
        regs.Set(IDERegister.ir2, (byte)count);
        regs.Set(IDERegister.ir7, (byte)command);
        return regs;
    }

    @Test
    void RawCommandsCarryTheImagesData() throws Exception
    {
        ATAResultWithData read = __Channel.ProcessATACommand(Registers(0x20, 7, 2), null, DataDirection.ddIn, TIMEOUT, 1024);
        assertArrayEquals(Sectors(1, 7, 2), read.Data());

        byte[] data = SataBoard.RandomSectors(2);
        ATARegisters high = Registers(0, 0, 0);
        // 0x34 is WRITE SECTORS EXT; the high-order registers are all zero, so the 48-bit LBA is
        // just 300.
        assertTrue(__Channel.ProcessATACommand48(Registers(0x34, 300, 2), high, data, DataDirection.ddOut, TIMEOUT, 1024).IsOK());
        assertArrayEquals(data, Sectors(1, 300, 2));

        // IDENTIFY DEVICE of unknown size reports 512 bytes; with a 16-byte buffer it still
        // reports 512 but fills only those 16.
        ATAResultWithData identify = __Channel.ProcessATACommandWithUnknownTransferSize(Registers(0xEC, 0, 0), null, DataDirection.ddIn, TIMEOUT);
        assertEquals(512, identify.SectorInfo());
        assertArrayEquals(__Disk.IdentifyData(), identify.Data());
        byte[] head = new byte[16];
        assertEquals(512, __Channel.ProcessATACommandWithUnknownTransferSize(Registers(0xEC, 0, 0), head, DataDirection.ddIn, TIMEOUT).SectorInfo());
        assertArrayEquals(Arrays.copyOf(__Disk.IdentifyData(), 16), head);

        // The native max address is the last LBA, 1024 - 1 = 1023.
        assertEquals(1023, __Disk.ReadNativeMaxAddress().LBA());
        assertEquals(1023, __Disk.ReadNativeMaxAddressExt().LBA());
        // 60 + 964 = 1024, so the verify ends exactly at the disk's end.
        assertTrue(__Disk.ReadVerify(60, (short)964, TIMEOUT).IsOK());
        // 1000 + 24 = 1024 fits; 25 sectors would run past LBA 1023, so that verify fails.
        assertTrue(__Disk.ReadVerifyLBA28(1000, (short)24, TIMEOUT).IsOK());
        assertFalse(__Disk.ReadVerifyLBA28(1000, (short)25, TIMEOUT).IsOK());
        assertFalse(__Channel.IsCommandRunning());
    }

    @Test
    void UnreadableSectorShowsInRegistersAndMonitorUntilReset() throws Exception
    {
        // LBA 50 stays unreadable from here on; Reset does not clear it, as the read after Reset
        // shows.
        assertEquals(ATAResult.ataOk, __Disk.MakeBadSCT(50, TIMEOUT));
        __Channel.GetStatusForMonitor(MASTER);

        // Verifying LBAs 48 to 51 fails at the bad sector, and the result reports it, 50.
        ATAResultWithData verify = __Disk.ReadVerify(48, (short)4, TIMEOUT);
        assertEquals(ATAResult.ataERR, verify.Result());
        assertEquals(50, verify.LBA());
        assertTrue(__Channel.State().IsErrorStatus());
        assertTrue(__Channel.State().CheckInterruptStatus(TFES));
        assertTrue(__Channel.State().CommandEngineStarted() && __Channel.State().IsCommandCompleted());
        assertEquals(ATAResult.ataOk, __Channel.WaitReady(TIMEOUT));

        // The first seven registers are written with LBA 49 but no command runs; the reads still
        // give the failed verify's outputs: status 0x51 (DRDY, DSC, ERR), error 0x40 (UNC), LBA
        // low 50 rather than 49.
        ATARegisters regs = Registers(0x40, 49, 3);
        for (IDERegister reg : Arrays.copyOf(IDERegister.values(), 7))
            __Channel.WriteB(reg, regs.Get(reg));
        assertEquals(0x51, __Channel.ReadB(IDERegister.ir7));
        assertEquals(0x40, __Channel.ReadB(IDERegister.ir1));
        assertEquals(50, __Channel.ReadB(IDERegister.ir3));
        assertEquals((byte)0xE0, __Channel.ReadB(IDERegister.ir6));

        // A good verify does not clear the monitor's error, which still gives 0x40; the test
        // expects it to be gone after 350 ms.
        assertTrue(__Disk.ReadVerifyLBA28(51, (short)8, TIMEOUT).IsOK());
        ATAStatus monitor = __Channel.GetStatusForMonitor(MASTER);
        assertTrue(monitor.Error);
        assertEquals(0x40, monitor.ErrorByte());
        Thread.sleep(350);
        assertFalse(__Channel.GetStatusForMonitor(MASTER).Error);

        assertEquals(ATAResult.ataERR, __Disk.ReadVerifyLBA28(50, (short)1, TIMEOUT).Result());
        // Reset clears the error status, yet LBA 50 still fails to read.
        __Channel.Reset();
        assertTrue(__Channel.State().IsReadyStatus() && !__Channel.State().IsErrorStatus());
        assertEquals(ATAResult.ataERR, __Disk.ReadVerifyLBA28(50, (short)1, TIMEOUT).Result());
        __Channel.HardReset();
        assertTrue(__Channel.ReadStatusImmediate(MASTER).IsReady());
        assertEquals(ATAResult.ataOk, __Disk.WaitRDY(TIMEOUT));
    }

    @Test
    void AbortStopsTheNextCommandOnly() throws Exception
    {
        // An abort set while no command runs makes the next command fail with ataUserAborted and
        // leaves sector 600 unchanged; the command after that runs normally.
        byte[] before = Sectors(1, 600, 1);
        __Channel.AbortCurrentOperation();
        ATAResultWithData write = __Channel.ProcessATACommand(Registers(0x30, 600, 1), new byte[512], DataDirection.ddOut, TIMEOUT, 512);
        assertEquals(ATAResult.ataUserAborted, write.Result());
        assertArrayEquals(before, Sectors(1, 600, 1));
        assertTrue(__Channel.ProcessATACommand(Registers(0x20, 600, 1), null, DataDirection.ddIn, TIMEOUT, 512).IsOK());

        // The disk's own abort does the same for ReadSectors, which reports scsiAborted; the next
        // read gives the unchanged data.
        __Disk.AbortCurrentOperation();
        assertEquals(SCSIResult.scsiAborted, __Disk.ReadSectors(600, 1, IOMode.DMA, TIMEOUT).Result().SCSIResult());
        assertArrayEquals(before, SataBoard.Take(__Disk.ReadSectors(600, 1, IOMode.DMA, TIMEOUT), 1));

        // A write still waiting for the channel when the abort comes reports the abort.
        assertEquals(SCSIResult.scsiAborted, AbortedWhileWaiting(() -> __Disk.WriteSectors(before.clone(), 600, 1)).SCSIResult());
        // The CopyBuffer overload of WriteSectors is checked the same way as the byte-array one.
        CopyBuffer buffer = new CopyBuffer(512);
        buffer.ByteBuffer().put(before);
        assertEquals(SCSIResult.scsiAborted, AbortedWhileWaiting(() -> __Disk.WriteSectors(buffer, 600, 1, TIMEOUT)).SCSIResult());
    }

    /** Runs the call while the channel is held, and aborts the disk's operation 300 ms later. */
    private static SCSIResultWithData AbortedWhileWaiting(Callable<SCSIResultWithData> call) throws Exception
    {
        synchronized (__Disk.ChannelCommandLock())
        {
            // The aborting thread starts before the call, so its 300 ms count from just before the
            // command is issued.
            new Thread(() -> {
                Helper.ThreadSleep(300);
                __Disk.AbortCurrentOperation();
            }).start();
            return call.call();
        }
    }

    @Test
    void PortWithoutDiskIsNotAttached()
    {
        // Channel 3 is port 2, which has no disk: once its state is refreshed it shows no device
        // attached, and an IDENTIFY on it fails.
        AHCIChannel empty = __Board.Channel(3);
        empty.State().Update();
        assertFalse(empty.IsDeviceAttached());
        assertFalse(empty.IsCommandRunning());
        assertFalse(empty.ProcessATACommand(Registers(0xEC, 0, 0), null, DataDirection.ddIn, TIMEOUT, 512).IsOK());
    }
}
