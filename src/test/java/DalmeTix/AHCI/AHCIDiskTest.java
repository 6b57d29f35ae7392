package DalmeTix.AHCI;

import static DalmeTix.AHCI.SataBoard.Sectors;
import static DalmeTix.AHCI.SataBoard.TIMEOUT;
import static DalmeTix.AHCI.SataBoard.Take;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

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
    private static SataBoard __Board;
    private static AHCIDisk __Source;
    private static AHCIDisk __Target;
    private static AHCIDisk __Target2;

    @BeforeAll
    static void Identify() throws Exception
    {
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
        assertEquals(512, __Target2.IdentifyData().length);
        assertEquals("Stand-in SATA disk", __Target2.Model());
        assertEquals("SI-PORT3", __Target2.SerialNumber());
        assertEquals("SI 1.0", __Target2.FirmwareRevision());
        assertTrue(__Target2.LBA48Supported());
        assertTrue(__Target2.IsIdentified());
        assertEquals(2048, __Target2.SectorCount());

        assertFalse(__Board.Detected(3));
        SataBoard.MakeImage(2, 4096);
        assertEquals(4096, __Board.Disk(3).SectorCount());
    }

    @Test
    void ReadsInDmaAndPioModeGiveTheImage() throws Exception
    {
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
        assertEquals(SCSIResult.scsiOk, __Target2.WriteSectors(read, 1500, 40, TIMEOUT).SCSIResult());
        read.Free();
        assertArrayEquals(Sectors(1, 90, 40), Sectors(3, 1500, 40));
    }
}
