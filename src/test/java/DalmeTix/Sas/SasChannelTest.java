/*
 * Tests how SasChannel finds and installs the disk on its own phy of SAS host 6. LayOutDisk writes
 * the linked sas_phy, sas_port, sas_device and scsi_device entries under /sys/class, plus a
 * 64-sector image and its marker files. Four channels, one per phy 0 to 3, are registered with a
 * single controller. After each test, disks found on a channel are closed and stopped, and the
 * layout is deleted.
 */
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
    /**
     * The array is indexed by phy number.
     */
    private final SasChannel[] __Channels = new SasChannel[4];

    private static Path Image(String letters, String suffix) {
        return IMAGES.resolve("sd" + letters + suffix);
    }

    /**
     * Host 6: on phy <phy> the end device 6:<endDevice>, SCSI device 6:0:<target>:0 with the vendor
     * given, block device sd<letters>; its disk is stopped.
     */
    private static void LayOutDisk(int phy, int endDevice, int target, String letters, String vendor, boolean sata) throws IOException {
        String scsiDevice = "6:0:" + target + ":0";
        // The phy's port names the end device, and the sas_port entry leads from that end device
        // through the target to the block device sd<letters>.
        Files.createDirectories(CLASS.resolve("sas_phy/phy-6:" + phy + "/device/port/end_device-6:" + endDevice));
        Files.createDirectories(CLASS.resolve("sas_port/port-6:" + endDevice + "/device/end_device-6:" + endDevice + "/target6:0:" + target + "/" + scsiDevice + "/block/sd" + letters));
        Files.createDirectories(CLASS.resolve("sas_device/end_device-6:" + endDevice));
        // scsi_target_id holds the target number, which the test expects as the disk's OSDeviceId.
        Files.writeString(CLASS.resolve("sas_device/end_device-6:" + endDevice + "/scsi_target_id"), target + "\n");
        Files.createDirectories(CLASS.resolve("scsi_device/" + scsiDevice + "/device"));
        Files.writeString(CLASS.resolve("scsi_device/" + scsiDevice + "/device/vendor"), vendor + "\n");
        Files.createDirectories(IMAGES);
        Files.write(Image(letters, ".img"), new byte[64 * 512]);
        // The .stopped marker starts the disk stopped. The test checks that installing a disk
        // removes it.
        Files.write(Image(letters, ".stopped"), new byte[0]);
        if (sata) {
            Files.write(Image(letters, ".sat"), new byte[0]);
        } else {
            // A .sat file left over from a SATA layout is removed, so a SAS disk is not taken for
            // SATA.
            Files.deleteIfExists(Image(letters, ".sat"));
        }
    }

    /**
     * Channels made with phys 0 to 3 of host 6.
     */
    @BeforeEach
    void MakeChannels() {
        SasController controller = new SasController(6);
        for (int phy = 0; phy < __Channels.length; phy++) {
            __Channels[phy] = new SasChannel(controller, phy, "phy" + phy);
            // Each channel must also be added to the controller's list.
            controller.Channels().add(__Channels[phy]);
        }
    }

    @AfterEach
    void RemoveLayout() throws IOException {
        for (SasChannel channel : __Channels) {
            // Only channels that installed an SCSIDisk have a device to close and stop; phys 2 and
            // 3 never get one.
            if (channel.Device() instanceof SCSIDisk) {
                channel.Disk().CloseDevice();
                channel.Disk().Stop();
            }
        }
        for (String dir : new String[] {"sas_phy", "sas_port", "sas_device", "scsi_device"}) {
            if (!Files.exists(CLASS.resolve(dir))) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(CLASS.resolve(dir))) {
                // Reverse order puts children before their parents, so each directory is empty
                // when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Phy 0 has a SAS disk, phy 1 a SATA disk, phy 2 nothing attached and phy 3 is absent.
     */
    @Test
    void EachChannelFindsTheDiskOnItsOwnPhy() throws Exception {
        // Phy 0 gets end device 4 and target 1 with a non-ATA vendor and no .sat; phy 1 gets end
        // device 5 and target 2 with vendor ATA and .sat.
        LayOutDisk(0, 4, 1, "sasa", "SEAGATE", false);
        LayOutDisk(1, 5, 2, "sasb", "ATA", true);
        // Phy 2 exists with a zero SAS address but no port. Phy 3 has no directory at all.
        Files.createDirectories(CLASS.resolve("sas_phy/phy-6:2"));
        Files.writeString(CLASS.resolve("sas_phy/phy-6:2/sas_address"), "0x0\n");

        assertEquals(ATAResult.ataOk, __Channels[0].WaitRDY(ATADeviceLocation.dlMaster, 2000));
        __Channels[0].InitializeDisk();
        assertEquals(SasDisk.class, __Channels[0].Disk().getClass());
        // OSDeviceId is the target number, 1. VendorId is "IMAGE", not the vendor written to
        // sysfs.
        assertEquals(1, __Channels[0].Disk().OSDeviceId());
        assertEquals("IMAGE", __Channels[0].Disk().VendorId());
        assertFalse(Files.exists(Image("sasa", ".stopped")));

        assertEquals(1, __Channels[1].Index());
        assertEquals(ATAResult.ataOk, __Channels[1].WaitRDY(ATADeviceLocation.dlMaster, 2000));
        __Channels[1].InitializeDisk();
        assertTrue(__Channels[1].Disk() instanceof ATAPassThroughDisk);
        // The SATA disk is driven through ATA pass-through, and byte 200 of its identify data
        // holds the 64 sectors of its image.
        assertEquals(2, __Channels[1].Disk().OSDeviceId());
        assertEquals(64, __Channels[1].Disk().IdentifyData()[200]); // words 100-103: the sectors
        assertFalse(Files.exists(Image("sasb", ".stopped")));
        // Only the installed disk's command thread is left; the SasDisk it replaced is stopped.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("SCSI 2")).count());

        for (int phy = 2; phy < 4; phy++) {
            // On a phy with no port, or no phy at all, the wait times out after 100 and
            // InitializeDisk throws.
            assertEquals(ATAResult.ataRDYTimeout, __Channels[phy].WaitRDY(ATADeviceLocation.dlMaster, 100));
            assertThrows(SCSIDeviceException.class, __Channels[phy]::InitializeDisk);
        }
    }
}
