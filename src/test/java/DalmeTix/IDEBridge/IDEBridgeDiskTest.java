/*
 * Tests IDEBridgeDisk against image files of an emulated bridge. Before each test, a master image
 * of 1024 sectors and a slave image of 600 sectors are written with seeded random bytes, and the
 * bridge channel is taken from a recognizer subclass. Each test identifies the disks it needs
 * through Disk(), which records them so Unplug can stop them and free their buffers. Reads are
 * checked byte for byte against slices of the images. Failures are checked as packed status words
 * and SCSI results.
 */
package DalmeTix.IDEBridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class IDEBridgeDiskTest {
    /**
     * Read once when the class loads. If the variable is unset, getenv returns null and the File
     * constructor throws, so no test in the class runs.
     */
    private static final File IMAGES = new File(System.getenv("IDE_BRIDGE_IMAGES"));
    private final List<IDEBridgeDisk> __Disks = new ArrayList<>();
    private IDEBridgeChannel __Channel;

    /**
     * Plugs in the bridge with a master of 1024 and a slave of 600 sectors; the recognizer makes
     * its channel once lsusb lists it.
     */
    @BeforeEach
    void PlugInBridge() throws IOException {
        IMAGES.mkdirs();
        for (String name : new String[] {"master", "slave"}) {
            // Picks the size by name length: "master" has 6 letters and gets 1024 sectors, "slave"
            // gets 600. The length is also the seed, so each image holds the same bytes on every
            // run.
            byte[] bytes = new byte[(name.length() == 6 ? 1024 : 600) * 512];
            new Random(name.length()).nextBytes(bytes);
            Files.write(Image(name).toPath(), bytes);
        }
        // The anonymous subclass checks that lsusb lists the bridge before creating the
        // controller, then takes its first channel.
        __Channel = (IDEBridgeChannel) new DQ77KBRecognizer() {
            ATAChannel Bridge() {
                assertTrue(IsIdeBridgePresent(RunLsUsbCommand()));
                return CreateIDEBridgeController().Channels().get(0);
            }
        }.Bridge();
    }

    @AfterEach
    void Unplug() {
        // Power goes back on first, so a test that switched it off does not leave the next test
        // without it.
        GPIOMediator.Instance().SetSourceDevicePower(true);
        for (IDEBridgeDisk disk : __Disks) {
            disk.Stop();
            // Frees any copy buffers still held for this disk, for example after a read that an
            // assertion interrupted.
            CopyBufferManager.Instance().FreeAll(disk);
        }
        for (File file : IMAGES.listFiles()) {
            file.delete();
        }
        IMAGES.delete();
    }

    private static File Image(String name) {
        return new File(IMAGES, name + ".img");
    }

    private static byte[] Sectors(String name, int lba, int count) throws IOException {
        // Slices bytes lba*512 up to (lba+count)*512. Sectors("slave", 0x102, 3) takes bytes
        // 132096 to 133632.
        return Arrays.copyOfRange(Files.readAllBytes(Image(name).toPath()), lba * 512, (lba + count) * 512);
    }

    private IDEBridgeDisk Disk(ATADeviceLocation location) {
        ATAIdentifyStatusWithData identify = __Channel.IdentifyDevice(location, 1000);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
        // Every disk made here is added to __Disks, so Unplug stops it even when the test fails.
        IDEBridgeDisk disk = new IDEBridgeDisk(__Channel, location, 0, identify.Data());
        __Disks.add(disk);
        return disk;
    }

    private static byte[] Read(IDEBridgeDisk disk, int lba, int count, IOMode mode) throws Exception {
        CopyBuffer buffer = disk.ReadSectors(lba, count, mode, 5000);
        assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
        // The bytes are copied out before Free, so the returned array outlives the buffer.
        byte[] data = Helper.GetBytesFromByteBuffer(buffer.ByteBuffer(), count * 512);
        buffer.Free();
        return data;
    }

    private static SCSIResultWithData ReadResult(IDEBridgeDisk disk, int lba) throws Exception {
        CopyBuffer buffer = disk.ReadSectors(lba, 8, IOMode.DMA, 1000);
        buffer.Free();
        // The result is read after Free; the tests rely on it staying readable.
        return buffer.Result();
    }

    /**
     * The DMA reads' LBAs and counts need both bytes of their READ(10) fields.
     */
    @Test
    void DisksAtBothLocationsReadWhatTheirImagesHold() throws Exception {
        IDEBridgeDisk master = Disk(ATADeviceLocation.dlMaster);
        IDEBridgeDisk slave = Disk(ATADeviceLocation.dlSlave);
        // Both devices are put into the channel before either one reads.
        __Channel.SetMasterDevice(master);
        __Channel.SetSlaveDevice(slave);
        assertEquals(1024, master.SectorCount());
        assertEquals(600, slave.SectorCount());
        // LBA 0x1FF (511) and count 0x101 (257) both need more than one byte. The read ends at
        // sector 767, inside the 1024-sector master.
        assertArrayEquals(Sectors("master", 0x1FF, 0x101), Read(master, 0x1FF, 0x101, IOMode.DMA));
        assertArrayEquals(Sectors("slave", 0x102, 3), Read(slave, 0x102, 3, IOMode.DMA));
        // The PIO read covers sectors 767 to 1022, 256 in all.
        assertArrayEquals(Sectors("master", 0x2FF, 0x100), Read(master, 0x2FF, 0x100, IOMode.PIO));
        assertArrayEquals(Sectors("slave", 7, 1), Read(slave, 7, 1, IOMode.PIO));
    }

    @Test
    void WritesReachTheImageAndVerifyGivesTheRequestedRange() throws Exception {
        IDEBridgeDisk slave = Disk(ATADeviceLocation.dlSlave);
        byte[] data = new byte[0x102 * 512];
        new Random(1).nextBytes(data);
        // The write covers sectors 259 to 516 of the 600-sector slave. A clone is passed, so the
        // array compared below stays as generated whatever WriteSectors does with its argument.
        assertEquals(SCSIResult.scsiOk, slave.WriteSectors(data.clone(), 0x103, 0x102).SCSIResult());
        assertArrayEquals(data, Sectors("slave", 0x103, 0x102));

        // 0x58 + 0x200 is 88 + 512 = 600, exactly the slave's size. Starting one sector later runs
        // past the end and fails.
        ATAResultWithData verify = slave.ReadVerify(0x58, (short) 0x200, 1000);
        assertTrue(verify.IsOK());
        assertEquals(0x58, verify.LBA());
        assertEquals(0x200, verify.SectorCount());
        assertTrue(slave.ReadVerify(0x59, (short) 0x200, 1000).IsError());
        // A 4097-sector write throws instead of returning a result.
        assertThrows(ATADeviceException.class, () -> slave.WriteSectors(new byte[4097 * 512], 0, 4097));
    }

    /**
     * Past the disk's end a command fails with status 0x51 and error IDNF (0x10); a disk that no
     * longer answers times out.
     */
    @Test
    void ResultsPackStatusAndErrorAndMarkTimeoutsAndAborts() throws Exception {
        IDEBridgeDisk master = Disk(ATADeviceLocation.dlMaster);
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 512);
        // The command's data is empty because it is used only to turn the packed results below
        // into bridge results.
        WriteSectorsCommand write = new WriteSectorsCommand(master, new byte[0], 0, 8, 1000);
        // Sectors 1016 to 1023 are the last eight of the 1024-sector master, so only the ready
        // status 0x50 comes back. One sector later the error byte 0x10 is shifted above status
        // 0x51, giving 0x1051.
        assertEquals(0x50, master.DoReadSectors(buffer, 0, true, true, 1016, 8, 1000));
        assertEquals(0x1051, master.DoReadSectors(buffer, 0, true, true, 1017, 8, 1000));
        assertEquals(0x1051, master.ReadStatusImmediate().AsInt());
        // A successful write's 0x50 becomes 0, while a failure keeps its packed value.
        assertEquals(0, write.ExtractResultForIDEBridge(master.DoWriteSectors(buffer, 0, true, 1016, 8)));
        assertEquals(0x1051, write.ExtractResultForIDEBridge(master.DoWriteSectors(buffer, 0, true, 1017, 8)));
        SCSIResultWithData failed = ReadResult(master, 1017);
        assertEquals(SCSIResult.scsiError, failed.SCSIResult());
        assertEquals(0x1051, failed.Status().AsInt());

        master.AbortCurrentOperation();
        // While the abort is set, reads and writes both return 1105 and bulk-only commands report
        // bcAborted. Cancelling lets later commands run again.
        assertEquals(1105, master.DoReadSectors(buffer, 0, true, true, 0, 8, 1000));
        assertEquals(1105, master.DoWriteSectors(buffer, 0, true, 0, 8));
        assertEquals(BotCommandResult.bcAborted, __Channel.RunBotCommand(false, new byte[6], (byte) 0, (byte) 0, 0,
                1000, 1000, null, ATADeviceLocation.dlMaster).Result());
        master.CancelAbortCurrentOperation();

        Image("master").delete();
        // With its image gone the disk no longer answers. The 0x10000 bit above status 0x51 marks
        // the timeout, the bridge result is 1, and the SCSI result is scsiTimeout.
        assertEquals(0x10051, master.DoReadSectors(buffer, 0, true, true, 0, 8, 1000));
        assertEquals(1, write.ExtractResultForIDEBridge(master.DoWriteSectors(buffer, 0, true, 0, 8)));
        assertEquals(SCSIResult.scsiTimeout, ReadResult(master, 0).SCSIResult());
    }

    @Test
    void FailuresOnAnUnpoweredChannelReportThePowerLoss() throws Exception {
        IDEBridgeDisk master = Disk(ATADeviceLocation.dlMaster);
        Image("master").delete();
        // With the image gone and source power off, reads and writes report sourcePowerOff rather
        // than a timeout.
        GPIOMediator.Instance().SetSourceDevicePower(false);
        assertEquals(SCSIResult.sourcePowerOff, ReadResult(master, 0).SCSIResult());
        assertEquals(SCSIResult.sourcePowerOff, master.WriteSectors(new byte[4096], 0, 8).SCSIResult());
    }
}
