/*
 * Tests ATAPassThroughDisk on an SCSIChannel whose device is the image file sdscsia.img. Marker
 * files next to the image set its state. The tests write unreadable LBAs into .bad, and before
 * each test .bad, .stopped and the image itself are removed. The image is then made again at 80000
 * sectors, .sat is created, and the disk is set as the channel's master. PutByte and ImageByte
 * open the image directly, so each disk operation can be checked against raw bytes. After each
 * test the device is closed and then stopped.
 */
package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.Sas.SasController;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Result;

import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SCSIDiskTest {
    private static final Path IMAGES = Path.of(System.getenv("SCSI_IMAGES"));
    /**
     * 80000 sectors of 512 bytes is 40,960,000 bytes. The image length uses 512L so the product is
     * computed as a long.
     */
    private static final int SECTORS = 80000;
    private ATAPassThroughDisk __Disk;

    private static Path Image(String suffix) {
        return IMAGES.resolve("sdscsia" + suffix);
    }

    private static void PutByte(long offset, int value) throws IOException {
        // Opening and closing the file on each call means the byte is on disk before the disk
        // reads it. write(int) stores only the low 8 bits.
        try (RandomAccessFile image = new RandomAccessFile(Image(".img").toFile(), "rw")) {
            image.seek(offset);
            image.write(value);
        }
    }

    private static int ImageByte(long offset) throws IOException {
        try (RandomAccessFile image = new RandomAccessFile(Image(".img").toFile(), "r")) {
            image.seek(offset);
            // read gives 0 to 255, so results compare directly with ints such as 0xA5.
            return image.read();
        }
    }

    /** LOG SENSE page 03h, parameter 0006h: the uncorrected read errors. */
    private long UncorrectedErrors() {
        // The log page bytes are wrapped in a big-endian buffer, and the counter is the 8-byte
        // value at offset 8.
        return ByteBuffer.wrap(__Disk.ScsiLogSense((byte)3, (byte)0, 0).Bytes()).getLong(8);
    }

    @BeforeEach
    void MakeDisk() throws IOException {
        Files.createDirectories(IMAGES);
        Files.deleteIfExists(Image(".bad"));
        Files.deleteIfExists(Image(".stopped"));
        // The image is deleted and made again, so no byte written by an earlier test remains.
        Files.deleteIfExists(Image(".img"));
        try (RandomAccessFile image = new RandomAccessFile(Image(".img").toFile(), "rw")) {
            image.setLength(SECTORS * 512L);
        }
        Files.write(Image(".sat"), new byte[0]);
        SCSIChannel channel = new SCSIChannel(new SasController(0), (byte)0, PortCommutation.None);
        // The letters "scsia" make the device name sdscsia, which appears in the model and serial
        // checks below.
        __Disk = new ATAPassThroughDisk(channel, "scsia", 0);
        channel.SetMasterDevice(__Disk);
    }

    @AfterEach
    void StopDisk() {
        __Disk.CloseDevice();
        __Disk.Stop();
    }

    @Test
    void InquiryAndReadCapacityDescribeTheImage() {
        assertTrue(__Disk.ScsiInquiry().OK());
        assertEquals("ATA", __Disk.VendorId());
        assertEquals("Image sdscsia", __Disk.Model());
        assertEquals("1.00", __Disk.FirmwareRevision());
        assertEquals("SN-sdscsia", __Disk.SerialNumber());
        // READ CAPACITY gives the last LBA, and SectorCount counts the sectors up to it.
        assertEquals(SECTORS - 1, __Disk.ScsiReadCapacity().Number());
        assertEquals(SECTORS, __Disk.SectorCount());
    }

    @Test
    void ReadsAndWritesMoveTheImageBytes() throws Exception {
        CopyBuffer data = new CopyBuffer(1024);
        // Bytes 0 and 1023 of the two-sector buffer become the first byte of sector 7 and the last
        // byte of sector 8. Those are image offsets 3584 and 4607.
        data.ByteBuffer().put(0, (byte)0x5A).put(1023, (byte)0xA5);
        assertEquals(SCSIResult.scsiOk, __Disk.WriteSectors(data, 7, 2, 10000).SCSIResult());
        assertEquals(0x5A, ImageByte(7 * 512));
        assertEquals(0xA5, ImageByte(9 * 512 - 1));

        // Writing the image directly before the read shows that the read takes its data from the
        // image.
        PutByte(20 * 512, 0x33);
        CopyBuffer read = __Disk.ReadSectors(20, 1, IOMode.DMA, 10000);
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        assertEquals(0x33, read.ByteBuffer().get(0));
        read.Free();
        // Byte 511 of sector 8 is the 0xA5 the earlier write put there.
        assertEquals((byte)0xA5, __Disk.ReadSectorsTimeout(8, 1, IOMode.DMA, 10000).Bytes()[511]);
    }

    @Test
    void UnreadableSectorFailsReadsAndVerify() throws Exception {
        // LBA 9 is unreadable. Verifying LBAs 0 to 8 passes, while 8 to 9 fails, and so do reads
        // that include LBA 9.
        Files.writeString(Image(".bad"), "9\n");
        assertEquals(ATAResult.ataOk, __Disk.ReadVerifyLBA48(0, (short)9, 10000).Result());
        assertEquals(ATAResult.ataERR, __Disk.ReadVerifyLBA48(8, (short)2, 10000).Result());
        assertFalse(__Disk.ReadSectorsTimeout(8, 2, IOMode.DMA, 10000).OK());
        assertEquals(SCSIResult.scsiError, __Disk.ReadSectors(9, 1, IOMode.DMA, 10000).Result().SCSIResult());
    }

    @Test
    void ExecuteCommandGivesStatusSenseKeyAndSgIoHeader() throws Exception {
        Files.writeString(Image(".bad"), "4");
        int device = __Disk.OpenDevice();
        ByteBuffer buffer = ByteBuffer.allocateDirect(255);
        // The returned array holds a failure flag at byte 0 and a sense key at byte 1, and from
        // byte 2 the SG_IO header. The 255-byte allocation leaves a residual of 159, so 96 INQUIRY
        // bytes came back.
        byte[] inquiry = Native.ExecuteCommand(device, new byte[] {0x12, 0, 0, 0, (byte)255, 0}, 6, -3, buffer, 255, 0, 1000);
        SgIOHeader header = new SgIOHeader(Arrays.copyOfRange(inquiry, 2, inquiry.length));
        assertEquals(0, inquiry[0]);
        assertEquals(255 - 96, header.ResidualBytesCount);
        assertTrue(header.IsDataTransferCompleted());

        // The count byte 8, starting at LBA 0, covers LBAs 0 to 7, which include the unreadable
        // LBA 4.
        byte[] verify = Native.ExecuteCommand(device, new byte[] {0x2F, 0, 0, 0, 0, 0, 0, 0, 8, 0}, 10, -1, buffer, 0, 0, 1000);
        header = new SgIOHeader(Arrays.copyOfRange(verify, 2, verify.length));
        assertEquals(1, verify[0]);
        assertEquals(3, verify[1]); // MEDIUM ERROR
        assertEquals(1, header.MaskedStatus); // CHECK CONDITION
        assertEquals(0, header.HostStatus);
        assertFalse(header.IsDataTransferCompleted());
        // An invalid descriptor of -1 gives 0xFF in the first byte.
        assertEquals((byte)0xFF, Native.ExecuteCommand(-1, new byte[6], 6, -1, buffer, 0, 0, 1000)[0]);
    }

    @Test
    void CreateResultTellsTimeoutFromError() {
        byte[] failed = {1, 3};
        // The elapsed values sit 1,000,000 on either side of 20000 × 1,000,000. Above that, the
        // failure counts as a timeout; below it, as an error. A success is OK whatever the elapsed
        // value.
        assertEquals(SCSIResult.scsiTimeout, __Disk.CreateResult(null, failed, DataDirection.ddNone, null, 0, 20000, 20_001_000_000L).SCSIResult());
        assertEquals(SCSIResult.scsiError, __Disk.CreateResult(null, failed, DataDirection.ddNone, null, 0, 20000, 19_999_000_000L).SCSIResult());
        assertTrue(__Disk.CreateResult(null, new byte[2], DataDirection.ddNone, null, 0, 20000, 20_001_000_000L).OK());
    }

    @Test
    void LogSenseReadsThePageLengthFirstAndLogSelectResetsCounters() throws Exception {
        // Page 00h is 7 bytes long; the two-step read rounds the allocation up to 8.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 3, 0x10, 0}, __Disk.ScsiLogSense((byte)0, (byte)0, 0).Bytes());
        // With an allocation of 4 only the page header comes back: page 10h with length 0x0190,
        // which is 400.
        assertArrayEquals(new byte[] {0x10, 0, 1, (byte)0x90}, __Disk.ScsiLogSense((byte)0x10, (byte)0, 4).Bytes());

        // The LOG SELECT reset brings the error counter to 0. The failed read of LBAs 0 to 7,
        // which include the bad LBA 3, raises it to 1.
        assertTrue(__Disk.ScsiLogSelect(true, false, (byte)1, (byte)0, (byte)0).OK());
        assertEquals(0, UncorrectedErrors());
        Files.writeString(Image(".bad"), "3");
        assertFalse(__Disk.ReadSectorsTimeout(0, 8, IOMode.DMA, 10000).OK());
        assertEquals(1, UncorrectedErrors());
    }

    @Test
    void SelfTestsFindTheUnreadableSector() throws Exception {
        Files.writeString(Image(".bad"), "100");
        // Both foreground tests fail on the unreadable LBA 100.
        assertFalse(__Disk.SmartTest(true, false).OK());
        assertFalse(__Disk.ScsiSendDiagnostic((byte)-1).OK());
        // A background test answers at once; its result goes to the self-test log (page 10h).
        assertTrue(__Disk.SmartTest(false, true).OK());
        ByteBuffer log = ByteBuffer.wrap(__Disk.ScsiLogSense((byte)0x10, (byte)0, 0).Bytes());
        // Byte 8 of the log is 2 << 5 | 4 = 68, and the long at offset 12 is the failing LBA, 100.
        assertEquals(2 << 5 | 4, log.get(8));
        assertEquals(100, log.getLong(12));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, Arrays.copyOf(__Disk.ScsiReceiveDiagnostic((byte)1, (byte)0).Bytes(), 5));
    }

    @Test
    void TrimZeroesTheBlockInRangesOf65535Sectors() throws Exception {
        // Marks LBAs 0, 1, 65536, 70000 and 70001 with the value 7.
        for (long lba : new long[] {0, 1, 65536, 70000, 70001}) {
            PutByte(lba * 512, 7);
        }
        // LBAs 1 to 70000 are cleared while 0 and 70001 keep their mark. A first range of 65535
        // sectors covers LBAs 1 to 65535, so the zero at 65536 shows that the second range ran
        // too.
        assertTrue(__Disk.Trim(new Block(1, 70000)).OK());
        assertEquals(7, ImageByte(0));
        assertEquals(0, ImageByte(512));
        assertEquals(0, ImageByte(65536 * 512L));
        assertEquals(0, ImageByte(70000 * 512L));
        assertEquals(7, ImageByte(70001 * 512L));
    }

    @Test
    void SpinUpIsRefusedForALockedDisk() {
        assertTrue(__Disk.SpinDown().OK());
        // After spin-down the unit is no longer ready.
        assertFalse(__Disk.ScsiTestUnitReady().OK());
        assertTrue(__Disk.Identify().OK());
        byte[] identify = __Disk.IdentifyData();
        // Bytes 200 to 203, read little-endian, hold the 80000-sector count.
        assertEquals(SECTORS, ByteBuffer.wrap(identify).order(ByteOrder.LITTLE_ENDIAN).getInt(200));
        byte[] locked = identify.clone();
        locked[256] = 7; // word 128: security supported, enabled, locked
        __Disk.UpdateIdentifyData(locked);
        // While the identify data reads as locked, spin-up is aborted and the unit stays not
        // ready. Restoring the saved data lets it spin up.
        assertEquals(SCSIResult.scsiAborted, __Disk.SpinUp().SCSIResult());
        assertFalse(__Disk.ScsiTestUnitReady().OK());
        __Disk.UpdateIdentifyData(identify);
        assertTrue(__Disk.SpinUp().OK());
        assertTrue(__Disk.ScsiTestUnitReady().OK());
    }

    @Test
    void FormatUnitClearsTheMediumAndItsDefects() throws Exception {
        PutByte(5 * 512, 9);
        Files.writeString(Image(".bad"), "5");
        // Formatting zeroes the marked sector and deletes the .bad list but keeps the image at its
        // full size.
        assertTrue(__Disk.ScsiFormatUnit((byte)0, false, false, false, (byte)0).OK());
        assertEquals(0, ImageByte(5 * 512));
        assertFalse(Files.exists(Image(".bad")));
        assertEquals(SECTORS * 512L, Files.size(Image(".img")));
        __Disk.CloseDevice();
        // Once the device is closed, OpenedDeviceId reports -1.
        assertEquals(-1, __Disk.OpenedDeviceId());
    }

    @Test
    void ToolsThatFindNoDeviceGiveFailedResults() {
        // No /dev/sdscsia node exists, so every call below that needs one must fail.
        assertFalse(new File("/dev/sdscsia").exists());
        for (Result result : new Result[] {__Disk.SmartStatus(), __Disk.ReadSmart(), __Disk.SmartErrors(),
                __Disk.SwitchSmart(true), __Disk.SwitchWriteCache(true), __Disk.Reassign(5), __Disk.PList(), __Disk.GList()}) {
            assertFalse(result.OK());
        }
    }

    @Test
    void CheckSmartEnabledReadsSmartctlText() {
        // Text with no SMART support and text showing SMART disabled map to these two messages.
        assertEquals("Smart unsupported", __Disk.CheckSmartEnabled("Device does not support SMART").Text());
        assertEquals("Smart disabled", __Disk.CheckSmartEnabled("SMART support is: Available\nSMART Disabled. Use option -s").Text());
        Result noDevice = __Disk.CheckSmartEnabled("Smartctl open device: /dev/sdb failed: No such device");
        assertFalse(noDevice.OK());
        // A failed open gives a failed result with no text, while "Enabled" gives OK.
        assertNull(noDevice.Text());
        assertTrue(__Disk.CheckSmartEnabled("SMART support is: Enabled").OK());
    }
}
