/*
 * Tests the USB channels of the recognizer's second controller. Plug lays out the sysfs tree of
 * one device under /sys/bus/usb/devices: its product and maxchild files, an interface path down to
 * the block device and its size. It also creates the device's image and marker files. Connect
 * identifies the device, makes it from the identify data and installs it as master. Unplug closes
 * and stops those devices, then deletes what Plug made.
 */
package DalmeTix.USB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import dalmetix.Enums.ATADeviceLocation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs in the test JVM's mount namespace, where /sys/bus is an empty tmpfs: each test lays out the
 * sysfs tree of the USB devices it plugs in.
 */
class USBChannelTest {
    private static final Path IMAGES = Path.of(System.getenv("SCSI_IMAGES"));
    private static final Path DEVICES = Path.of("/sys/bus/usb/devices");
    private static final int SECTORS = 1000;
    private final List<USBDevice> __Disks = new ArrayList<>();
    private USBController __Controller;

    /**
     * Plugs a device into port bus-port: SCSI host 7, the unit at lun is /dev/sd<letters> with
     * its image (sectors long) and the marker files named.
     */
    private static void Plug(int bus, int port, int maxChild, int lun, String letters, long sectors, String... markers) throws IOException {
        // The device directory is named bus-port, for example 4-2.
        Path device = DEVICES.resolve(bus + "-" + port);
        Files.createDirectories(device);
        Files.writeString(device.resolve("product"), "USB Disk\n");
        Files.writeString(device.resolve("maxchild"), maxChild + "\n");
        // The block device hangs under SCSI host 7 at LUN lun of the interface bus-port:1.0.
        Path block = DEVICES.resolve(bus + "-" + port + ":1.0/host7/target7:0:0/7:0:0:" + lun + "/block/sd" + letters);
        Files.createDirectories(block);
        // size is given in sectors. The image matches it at sectors × 512 bytes, computed as a
        // long.
        Files.writeString(block.resolve("size"), sectors + "\n");
        Files.createDirectories(IMAGES);
        try (RandomAccessFile image = new RandomAccessFile(Image(letters, ".img").toFile(), "rw")) {
            image.setLength(sectors * 512);
        }
        for (String marker : markers) {
            Files.write(Image(letters, marker), new byte[0]);
        }
    }

    private static Path Image(String letters, String suffix) {
        return IMAGES.resolve("sd" + letters + suffix);
    }

    private USBChannel Channel(int index) {
        // Channel(0) serves port 1, Channel(1) port 2 and Channel(2) port 3, as the tests pair
        // them.
        return (USBChannel) __Controller.Channels().get(index);
    }

    /**
     * As a caller does it: identify the device on the channel, make it from the identify data
     * and put it in the channel.
     */
    private USBDevice Connect(USBChannel channel) {
        ATAIdentifyStatusWithData identify = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
        USBDevice device = channel.CreateDisk(identify.Data());
        __Disks.add(device);
        channel.SetMasterDevice(device);
        return device;
    }

    @BeforeEach
    void Recognize() throws Exception {
        // The USB controller is the second one Recognize returns.
        __Controller = (USBController) new DQ77KBRecognizer().Recognize()[1];
    }

    @AfterEach
    void Unplug() throws IOException {
        for (USBDevice disk : __Disks) {
            disk.CloseDevice();
            disk.Stop();
        }
        for (Path dir : new Path[] {DEVICES, IMAGES}) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // The roots themselves stay. Every path under /sys/bus/usb contains "usb", but
                // under IMAGES only the sdusb* files match, so other tests' images are kept.
                paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(dir) && path.toString().contains("usb"))
                        .forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    void DetectionFindsTheBusTheFirstNonEmptyLunAndTheHost() throws Exception {
        // Port 2 has a product on both buses; the device's interface is on the later one, bus 4.
        Files.createDirectories(DEVICES.resolve("3-2"));
        Files.writeString(DEVICES.resolve("3-2/product"), "USB Disk\n");
        // LUN 0 has 0 sectors and LUN 1 has 1000, so LUN 1 is the first non-empty one.
        Plug(4, 2, 0, 0, "usbz", 0);
        Plug(4, 2, 0, 1, "usba", SECTORS, ".sat");
        USBChannel channel = Channel(1);
        assertTrue(channel.IsDeviceAttached(true));
        assertEquals(ATAResult.ataOk, channel.WaitRDY(ATADeviceLocation.dlMaster, 1000));
        assertEquals(4, channel.GetBus());
        assertEquals(1, channel.GetLun());
        assertEquals(7, DQ77KBRecognizer.GetUsbDeviceId(channel));
        assertEquals("usba", DQ77KBRecognizer.GetDiskLetters(channel, false));
        assertEquals("/sys/bus/usb/devices/4-2", DQ77KBRecognizer.USBDevicePath(channel));
        String unit = DQ77KBRecognizer.ScsiUSBDevicePath(channel);
        assertEquals("/sys/bus/usb/devices/4-2:1.0/host7/target7:0:0/7:0:0:1", unit);
        // Plug writes no max_sectors file, so this 256 was written during detection. It is the
        // chunk size the 600-sector transfers use.
        assertEquals("256", Files.readString(Path.of(unit, "max_sectors")).trim());
        assertTrue(channel.IsDeviceAttached(false));

        // Port 1 has nothing: no letters, and the wait times out.
        assertFalse(Channel(0).IsDeviceAttached(true));
        assertEquals(ATAResult.ataRDYTimeout, Channel(0).WaitRDY(ATADeviceLocation.dlMaster, 100));
        assertNull(Channel(0).CreateDisk(new byte[512]));
    }

    @Test
    void HubIsNotIdentified() throws Exception {
        // A maxchild of 4 marks a hub, which is reported as not detected and not ready.
        Plug(3, 1, 4, 0, "usba", SECTORS, ".sat");
        ATAIdentifyStatusWithData identify = Channel(0).IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsNotDetected, identify.Status());
        assertFalse(Channel(0).ReadStatusImmediate(ATADeviceLocation.dlMaster).Ready);
    }

    @Test
    void SataDiskIsIdentifiedThroughAtaPassThroughAndRemovableOnesAreFlash() throws Exception {
        Plug(3, 1, 0, 0, "usba", SECTORS, ".sat");
        ATAIdentifyStatusWithData identify = Channel(0).IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        // Bytes 200 to 203, read little-endian, give the image's 1000 sectors.
        assertEquals(SECTORS, ByteBuffer.wrap(identify.Data()).order(ByteOrder.LITTLE_ENDIAN).getInt(200));
        USBDevice disk = Connect(Channel(0));
        assertEquals(USBDisk.class, disk.getClass());
        // 0x50 is the ready status of a connected disk.
        assertEquals(0x50, Channel(0).ReadStatusImmediate(ATADeviceLocation.dlMaster).StatusByte());

        // A flash drive: no ATA PASS-THROUGH, so INQUIRY and READ CAPACITY describe it.
        Plug(4, 2, 0, 0, "usbb", 2048, ".removable");
        identify = Channel(1).IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        USBFlashInfo info = ((USBFlashIdentifyStatusWithData) identify).Info();
        assertEquals("Image sdusbb", info.Model());
        assertEquals("SN-sdusbb", info.SerialNumber());
        assertEquals(2048, info.SectorCount());
        assertEquals(USBFlash.class, Connect(Channel(1)).getClass());

        // A removable disk behind a SAT bridge is handled as a flash drive too.
        Plug(3, 3, 0, 0, "usbc", SECTORS, ".sat", ".removable");
        assertEquals(USBFlash.class, Connect(Channel(2)).getClass());
    }

    /**
     * A USB-SATA disk is read and written with ATA PASS-THROUGH, a flash drive with SCSI READ and
     * WRITE; 600 sectors go in chunks of 256, 256 and 88.
     */
    @ParameterizedTest
    @ValueSource(strings = {".sat", ".removable"})
    void DeviceReadsWritesVerifiesAndStops(String kind) throws Exception {
        Plug(3, 1, 0, 0, "usba", SECTORS, kind);
        USBDevice disk = Connect(Channel(0));
        CopyBuffer data = new CopyBuffer(600 * 512);
        for (int sector = 0; sector < 600; sector++) {
            // Each sector's first byte holds its index and its last byte the complement, so every
            // sector of the transfer can be told apart.
            data.ByteBuffer().put(sector * 512, (byte) sector).put(sector * 512 + 511, (byte) ~sector);
        }
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data, 100, 600, 10000).SCSIResult());
        try (RandomAccessFile image = new RandomAccessFile(Image("usba", ".img").toFile(), "r")) {
            // Written at LBA 100, buffer sector 512 lands in image sector 612, and its first byte
            // (byte) 512 is 0. Byte 700 × 512 − 1 is the last byte of image sector 699, which
            // holds ~599.
            image.seek(612 * 512);
            assertEquals((byte) 512, image.readByte());
            image.seek(700 * 512 - 1);
            assertEquals((byte) ~599, image.readByte());
        }
        CopyBuffer read = disk.ReadSectors(100, 600, IOMode.DMA, 10000);
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        for (int sector = 0; sector < 600; sector++) {
            assertEquals((byte) ~sector, read.ByteBuffer().get(sector * 512 + 511));
        }
        read.Free();

        // READ CAPACITY's last LBA.
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddress().SectorInfo());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().SectorInfo());

        // The third chunk reaches the unreadable sector 599.
        Files.writeString(Image("usba", ".bad"), "599");
        // Verifying LBAs 0 to 598 passes. Including 599, either in 600 sectors from 0 or in one
        // sector at 599, fails.
        assertEquals(ATAResult.ataOk, disk.ReadVerifyLBA28(0, (short) 599, 10000).Result());
        assertEquals(ATAResult.ataERR, disk.ReadVerifyLBA28(0, (short) 600, 10000).Result());
        assertEquals(ATAResult.ataERR, disk.ReadVerifyLBA48(599, (short) 1, 10000).Result());

        assertTrue(disk.ScsiStopUnit().OK());
        // Stopping the unit creates the .stopped marker.
        assertTrue(Files.exists(Image("usba", ".stopped")));
        byte[] sense = disk.RequestSense();
        assertEquals(2, sense[2]); // NOT READY
        // Byte 12 of the fixed-format sense data is the additional sense code, 4 here.
        assertEquals(4, sense[12]);
    }

    @Test
    void FailedReadShowsInTheEmulatedStatusUntilTheNextCommand() throws Exception {
        Plug(3, 1, 0, 0, "usba", SECTORS, ".sat");
        USBDevice disk = Connect(Channel(0));
        Files.writeString(Image("usba", ".bad"), "5");
        CopyBuffer read = disk.ReadSectors(0, 8, IOMode.DMA, 10000);
        assertEquals(SCSIResult.scsiError, read.Result().SCSIResult());
        read.Free();
        ATAStatus status = disk.ReadStatusImmediate();
        // The failed read leaves status 0x51 with error byte 0x04 in the emulated status.
        assertEquals(0x51, status.StatusByte());
        assertEquals(0x04, status.ErrorByte());

        // The failed read reset the device (sg_reset, which finds no device here); it still reads.
        read = disk.ReadSectors(6, 8, IOMode.PIO, 10000);
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        read.Free();
        assertEquals(0x50, disk.ReadStatusImmediate().StatusByte());
    }

    @Test
    void DeviceThatIsGoneIsReportedAsPoweredOff() throws Exception {
        Plug(3, 1, 0, 0, "usba", SECTORS, ".sat");
        Plug(4, 2, 0, 0, "usbb", SECTORS, ".removable");
        USBDevice source = Connect(Channel(0));
        USBDevice target = Connect(Channel(1));
        // Before the images go, the source channel reports power on.
        assertEquals(SCSIResult.scsiOk, source.GetPowerOnChannel());
        Files.delete(Image("usba", ".img"));
        Files.delete(Image("usbb", ".img"));
        // With both images deleted, channel 0's device reports source power off and channel 1's
        // reports target power off, and channel 0 no longer shows a device.
        assertEquals(SCSIResult.sourcePowerOff, source.ScsiStopUnit().SCSIResult());
        assertEquals(SCSIResult.targetPowerOff, target.ScsiStopUnit().SCSIResult());
        assertFalse(Channel(0).DeviceConnected());
        assertEquals(SCSIResult.sourcePowerOff, source.GetPowerOnChannel());
        assertEquals(SCSIResult.targetPowerOff, target.GetPowerOnChannel());
    }
}
