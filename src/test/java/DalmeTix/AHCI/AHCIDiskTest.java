/*
 * Checks AHCIDisk against disk image files through one SataBoard shared by all tests: identify
 * data and detection, DMA and PIO reads, writes from arrays and CopyBuffers, a disk without 48-bit
 * addressing, sectors made unreadable by MakeBadSCT, write protection and power switching. Each
 * assertion compares what a disk returns or writes with the image bytes read back through
 * SataBoard.Sectors at that moment. Close stops the disks and deletes the images once all tests
 * are done.
 */
package DalmeTix.AHCI;

import static DalmeTix.AHCI.SataBoard.Sectors;
import static DalmeTix.AHCI.SataBoard.TIMEOUT;
import static DalmeTix.AHCI.SataBoard.Take;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATADeviceException;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Disks on the stand-in controller: port 0 (the source) and ports 1 and 3 (channels 1 and 2) hold
 * disks, port 2 (channel 3) is empty until a test plugs one in.
 */
class AHCIDiskTest
{
    /**
     * Made from list indexes 0, 1 and 2 of the controller's channels, which read the images of
     * ports 0, 1 and 3.
     */
    private static SataBoard __Board;
    private static AHCIDisk __Source;
    private static AHCIDisk __Target;
    private static AHCIDisk __Target2;

    @BeforeAll
    static void Identify() throws Exception
    {
        // Images must exist before Disk sends IDENTIFY; port 2 gets none, so list index 3 starts
        // with no disk.
        SataBoard.MakeImage(0, 2048);
        SataBoard.MakeImage(1, 2048);
        SataBoard.MakeImage(3, 2048);
        __Board = new SataBoard();
        __Source = __Board.Disk(0);
        __Target = __Board.Disk(1);
        __Target2 = __Board.Disk(2);
    }

    @AfterAll
    static void Close() throws Exception
    {
        __Board.Close();
    }

    @Test
    void IdentifyGivesTheDiskOfThePortAndNothingOnAnEmptyPort() throws Exception
    {
        // Index 2 reads port 3's image, as the serial number shows; 512 bytes is one full IDENTIFY
        // block and 2048 the sectors of its image.
        assertEquals(512, __Target2.IdentifyData().length);
        assertEquals("Stand-in SATA disk", __Target2.Model());
        assertEquals("SI-PORT3", __Target2.SerialNumber());
        assertEquals("SI 1.0", __Target2.FirmwareRevision());
        assertTrue(__Target2.LBA48Supported());
        assertTrue(__Target2.IsIdentified());
        assertEquals(2048, __Target2.SectorCount());

        // A fresh IDENTIFY finds nothing on index 3 until port 2's image is written; the
        // 4096-sector image then gives a disk of that size, so index 3 reads port 2.
        assertFalse(__Board.Detected(3));
        SataBoard.MakeImage(2, 4096);
        assertEquals(4096, __Board.Disk(3).SectorCount());
    }

    @Test
    void ReadsInDmaAndPioModeGiveTheImage() throws Exception
    {
        // 300 sectors from LBA 5 are bytes 2560 to 156160 of port 1's image; Take copies them and
        // frees the buffer.
        assertArrayEquals(Sectors(1, 5, 300), Take(__Target.ReadSectors(5, 300, IOMode.DMA, TIMEOUT), 300));
        assertArrayEquals(Sectors(1, 1000, 8), Take(__Target.ReadSectors(1000, 8, IOMode.PIO, TIMEOUT), 8));
    }

    @Test
    void WritesFromAnArrayAndFromACopyBufferReachTheImage() throws Exception
    {
        byte[] data = new byte[16 * 512];
        Arrays.fill(data, (byte)0x5A);
        assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(data, 100, 16).SCSIResult());
        assertArrayEquals(data, Sectors(1, 100, 16));

        CopyBuffer read = __Target.ReadSectors(90, 40, IOMode.DMA, TIMEOUT);
        // A read buffer from one disk is written to another, then freed; ports 1 and 3 must then
        // hold the same 40 sectors.
        assertEquals(SCSIResult.scsiOk, __Target2.WriteSectors(read, 1500, 40, TIMEOUT).SCSIResult());
        read.Free();
        assertArrayEquals(Sectors(1, 90, 40), Sectors(3, 1500, 40));

        // More than the 2 MiB transfer buffer fails the write.
        assertThrows(ATADeviceException.class, () -> __Target.WriteSectors(new byte[4097 * 512], 0, 4097));
    }

    @Test
    void Lba28DiskMovesMoreThan256SectorsInPortionsAndReadsLong() throws Exception
    {
        // 600 sectors is more than the 256 a single 28-bit command can move, so the write and both
        // reads need several commands.
        AHCIDisk disk = __Board.Lba28Disk(__Target);
        byte[] data = SataBoard.RandomSectors(600);
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data, 700, 600).SCSIResult());
        assertArrayEquals(data, Sectors(1, 700, 600));
        assertArrayEquals(data, Take(disk.ReadSectors(700, 600, IOMode.DMA, TIMEOUT), 600));
        assertArrayEquals(data, Take(disk.ReadSectors(700, 600, IOMode.PIO, TIMEOUT), 600));

        // This disk's ReadLong gives 520 bytes, while the bad sector on the 48-bit disk below
        // gives 512.
        assertEquals(520, disk.ReadLong(3, TIMEOUT).Data().length);
        assertArrayEquals(Sectors(1, 3, 1), Take(disk.ReadSectors(3, 1, IOMode.PIO, TIMEOUT, true, true, 1), 1));
    }

    @Test
    void SctLongWriteMakesASectorUnreadableUntilItIsWritten() throws Exception
    {
        assertArrayEquals(Sectors(3, 40, 1), Take(__Target2.ReadSectors(40, 1, IOMode.DMA, TIMEOUT, true, true, 1), 1));

        assertEquals(ATAResult.ataOk, __Target2.MakeBadSCT(40, TIMEOUT));
        // The 4-sector read from 38 covers sector 40, so the whole read reports scsiError; the
        // buffer still has to be freed.
        CopyBuffer read = __Target2.ReadSectors(38, 4, IOMode.DMA, TIMEOUT);
        assertEquals(SCSIResult.scsiError, read.Result().SCSIResult());
        read.Free();
        assertEquals(512, __Target2.ReadLong(40, TIMEOUT).Data().length);

        // Writing the sector clears the bad state; it then reads back as the zeros written.
        assertEquals(SCSIResult.scsiOk, __Target2.WriteSectors(new byte[512], 40, 1).SCSIResult());
        assertArrayEquals(new byte[512], Take(__Target2.ReadSectors(40, 1, IOMode.DMA, TIMEOUT), 1));
    }

    @Test
    void WriteProtectionRefusesWritesToTheSourceOnly() throws Exception
    {
        // Source protection follows whether this file exists; deleting it in finally turns
        // protection off even if an assertion fails, so later tests can write to the source.
        Path protect = Paths.get(System.getenv("GPIO_WRITE_PROTECT_FILE"));
        byte[] before = Sectors(0, 10, 2);
        Files.write(protect, new byte[0]);
        try
        {
            assertTrue(GPIOMediator.Instance().IsWriteProtectedSource());
            // Both a write and MakeBadSCT are refused on the source, while the disk on index 1
            // still accepts the same write.
            assertEquals(SCSIResult.scsiError, __Source.WriteSectors(new byte[1024], 10, 2).SCSIResult());
            assertEquals(ATAResult.ataERR, __Source.MakeBadSCT(10, TIMEOUT));
            assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(new byte[1024], 10, 2).SCSIResult());
            assertArrayEquals(before, Sectors(0, 10, 2));
        }
        finally
        {
            Files.delete(protect);
        }
        assertEquals(SCSIResult.scsiOk, __Source.WriteSectors(new byte[1024], 10, 2).SCSIResult());
        assertArrayEquals(new byte[1024], Sectors(0, 10, 2));
    }

    @Test
    void PowerLinesOfTheSourceAndOfEachTargetAreReportedAndSwitched()
    {
        GPIOMediator gpio = GPIOMediator.Instance();
        __Target2.SetPower(false);
        assertFalse(gpio.DevicePower(2));
        assertTrue(gpio.DevicePower(3));
        assertEquals(SCSIResult.targetPowerOff, __Target2.GetPowerOnChannel());
        assertEquals(SCSIResult.scsiOk, __Target.GetPowerOnChannel());
        __Target2.SetPower(true);
        assertEquals(SCSIResult.scsiOk, __Target2.GetPowerOnChannel());

        // Source power cut through the mediator is seen by the disk as sourcePowerOff; the disk's
        // own SetPower turns the line back on.
        gpio.SetSourceDevicePower(false);
        assertEquals(SCSIResult.sourcePowerOff, __Source.GetPowerOnChannel());
        __Source.SetPower(true);
        assertTrue(gpio.SourceDevicePower());
    }
}
