package DalmeTix.Sas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the test JVM's mount namespace, where /sys/class is an empty tmpfs.
 */
class SasChannelTest {
    private static final Path IMAGES = Path.of(System.getenv("SCSI_IMAGES"));
    private static final Path CLASS = Path.of("/sys/class");
    private SasChannel __Channel;

    private static Path Image(String suffix) {
        return IMAGES.resolve("sdsasa" + suffix);
    }

    /**
     * Host 6, phy 0, end device 6:2, SCSI device 6:0:1:0 with the vendor given, block device
     * sdsasa; its disk is stopped.
     */
    private static void LayOutDisk(String vendor, boolean sata) throws IOException {
        Files.createDirectories(CLASS.resolve("sas_phy/phy-6:0/device/port/end_device-6:2"));
        Files.createDirectories(CLASS.resolve("sas_port/port-6:2/device/end_device-6:2/target6:0:1/6:0:1:0/block/sdsasa"));
        Files.createDirectories(CLASS.resolve("sas_device/end_device-6:2"));
        Files.writeString(CLASS.resolve("sas_device/end_device-6:2/scsi_target_id"), "1\n");
        Files.createDirectories(CLASS.resolve("scsi_device/6:0:1:0/device"));
        Files.writeString(CLASS.resolve("scsi_device/6:0:1:0/device/vendor"), vendor + "\n");
        Files.createDirectories(IMAGES);
        Files.write(Image(".img"), new byte[64 * 512]);
        Files.write(Image(".stopped"), new byte[0]);
        if (sata) {
            Files.write(Image(".sat"), new byte[0]);
        } else {
            Files.deleteIfExists(Image(".sat"));
        }
    }

    @BeforeEach
    void MakeChannel() {
        SasController controller = new SasController(6);
        controller.Channels().add(new SasChannel(controller, 0, "phy0"));
        __Channel = new SasChannel(controller, 1, "phy1");
        controller.Channels().add(__Channel);
    }

    @AfterEach
    void RemoveLayout() throws IOException {
        if (__Channel.Device() instanceof SCSIDisk) {
            __Channel.Disk().CloseDevice();
            __Channel.Disk().Stop();
        }
        for (String dir : new String[] {"sas_phy", "sas_port", "sas_device", "scsi_device"}) {
            if (!Files.exists(CLASS.resolve(dir))) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(CLASS.resolve(dir))) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    void InitializeDiskMakesAnAtaPassThroughDiskOfASataDiskAndStartsIt() throws Exception {
        LayOutDisk("ATA", true);
        assertEquals(1, __Channel.Index());
        assertEquals(ATAResult.ataOk, __Channel.WaitRDY(ATADeviceLocation.dlMaster, 2000));
        __Channel.InitializeDisk();
        assertTrue(__Channel.Disk() instanceof ATAPassThroughDisk);
        assertEquals(1, __Channel.Disk().OSDeviceId());
        assertEquals(64, __Channel.Disk().IdentifyData()[200]); // words 100-103: the sectors
        assertFalse(Files.exists(Image(".stopped")));
        // Only the installed disk's command thread is left; the SasDisk it replaced is stopped.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("SCSI 1")).count());
    }

    @Test
    void InitializeDiskStartsASasDisk() throws Exception {
        LayOutDisk("SEAGATE", false);
        assertEquals(ATAResult.ataOk, __Channel.WaitRDY(ATADeviceLocation.dlMaster, 2000));
        __Channel.InitializeDisk();
        assertEquals(SasDisk.class, __Channel.Disk().getClass());
        assertEquals("IMAGE", __Channel.Disk().VendorId());
        assertFalse(Files.exists(Image(".stopped")));
    }

    @Test
    void ChannelWithoutADiskTimesOut() {
        assertEquals(ATAResult.ataRDYTimeout, __Channel.WaitRDY(ATADeviceLocation.dlMaster, 100));
        assertThrows(SCSIDeviceException.class, __Channel::InitializeDisk);
    }
}
