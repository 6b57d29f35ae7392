/*
 * Builds the AHCI controller from a fixed lspci text and makes AHCIDisk objects for its channels,
 * and manages the image file each port reads. Images are written with MakeImage before Disk sends
 * IDENTIFY, Sectors reads them back for comparison, and Take turns a read buffer into bytes. Every
 * disk made is listed so Close can stop it before the images of ports 0 to 3 are deleted.
 */
package DalmeTix.AHCI;

import DalmeTix.ATADisk;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The board's SATA side as a caller builds it: the AHCI controller from the base address in the
 * lspci entry, its four channels, and disks made from their identify data. Port N's disk is the
 * image portN.img in the stand-in's folder.
 */
public class SataBoard extends DQ77KBRecognizer
{
    public static final int TIMEOUT = 5000;
    static final Path DIR = Paths.get(System.getenv("AHCI_DISK_DIR"));
    private static final String LSPCI = "00:1f.2 SATA controller: Intel Corporation 7 Series/C210 Series Chipset Family"
        + " 6-port SATA Controller [AHCI mode] (rev 04)\n\tMemory at f7e35000 (32-bit, non-prefetchable) [size=2K]\n";

    public final AHCIController Controller;
    private final List<ATADisk> __Disks = new ArrayList<ATADisk>();

    public SataBoard()
    {
        Controller = (AHCIController)CreateController(AHCI_CONTROLLER_PHRAZE, LSPCI, PortCommutation.SATA);
    }

    public static Path Image(int port)
    {
        return DIR.resolve("port" + port + ".img");
    }

    public static byte[] RandomSectors(int sectors)
    {
        // sectors times 512 must fit in an int.
        byte[] bytes = new byte[sectors * 512];
        new Random().nextBytes(bytes);
        return bytes;
    }

    public static byte[] MakeImage(int port, int sectors) throws IOException
    {
        byte[] bytes = RandomSectors(sectors);
        Files.createDirectories(DIR);
        Files.write(Image(port), bytes);
        return bytes;
    }

    public static byte[] Sectors(int port, long lba, int count) throws IOException
    {
        byte[] image = Files.readAllBytes(Image(port));
        // Reads the whole file and copies bytes lba*512 up to (lba+count)*512; for example LBA 10
        // with count 2 gives bytes 5120 to 6144.
        return Arrays.copyOfRange(image, (int)lba * 512, (int)(lba + count) * 512);
    }

    /** The data of a read, given back to its manager. */
    public static byte[] Take(CopyBuffer buffer, int count)
    {
        // The buffer is freed after copying and must not be used afterwards.
        byte[] bytes = Helper.GetBytesFromByteBuffer(buffer.ByteBuffer(), count * 512);
        buffer.Free();
        return bytes;
    }

    AHCIChannel Channel(int listIndex)
    {
        return (AHCIChannel)Controller.Channels().get(listIndex);
    }

    public AHCIDisk Disk(int listIndex)
    {
        AHCIChannel channel = Channel(listIndex);
        // Sends a fresh IDENTIFY to the master location of the channel at this list index and
        // builds the disk from its data.
        return Put(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, TIMEOUT).Data());
    }

    /** The same disk as one without 48-bit addressing (IDENTIFY word 83 bit 10 clear). */
    AHCIDisk Lba28Disk(AHCIDisk disk)
    {
        byte[] identify = disk.IdentifyData().clone();
        // Byte 167 is the high byte of word 83 (83 times 2 plus 1), and 0x04 there is bit 10 of
        // the word; the clone leaves the original disk's data as it was.
        identify[167] &= ~0x04;
        return Put(disk.AHCIChannel(), identify);
    }

    private AHCIDisk Put(AHCIChannel channel, byte[] identify)
    {
        AHCIDisk disk = new AHCIDisk(channel, identify);
        // The new disk becomes the channel's master device and is recorded for Close.
        channel.SetMasterDevice(disk);
        __Disks.add(disk);
        return disk;
    }

    boolean Detected(int listIndex)
    {
        return Channel(listIndex).IdentifyDevice(ATADeviceLocation.dlMaster, TIMEOUT).Status() == ATAIdentifyStatus.idsDiskDetected;
    }

    public void Close() throws IOException
    {
        // Disks are stopped before their images go; deleteIfExists lets a port without an image
        // pass.
        for (ATADisk disk : __Disks)
            disk.Stop();
        for (int port = 0; port < 4; port++)
            Files.deleteIfExists(Image(port));
    }
}
