/*
 * Finds the AHCI controller among the recognized ones and identifies the master disk on its
 * channels 0 and 1, making each an AHCIDisk set as its channel's master. Both disks get the same
 * imaging parameters, the source also the whole controller list. Blocks are then read from the
 * source and handed to the target with an empty write. Afterwards the target is flushed until no
 * write is running, its results are counted and its SHA-256 read. Both disks are stopped in a
 * finally block.
 */
package Example;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSIWritingResultSet;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * What a caller of the library does: recognizes the board, identifies the SATA disks of the first
 * two ports, images the first to the second while hashing it, and prints the disks, the result
 * and the hash.
 */
public class ImagingExample
{
    private static final int TIMEOUT = 5000;
    /**
     * Sectors per read and write; the last block may be shorter.
     */
    private static final int BLOCK_SECTORS = 256;

    public static void main(String[] args) throws Exception
    {
        // Every controller is checked, so with several AHCI controllers the last one found is
        // used.
        ATAController[] controllers = new DQ77KBRecognizer().Recognize();
        AHCIController ahci = null;
        for (ATAController controller : controllers)
        {
            if (controller instanceof AHCIController)
                ahci = (AHCIController)controller;
        }
        if (ahci == null)
            throw new IllegalStateException("The board has no AHCI controller");

        // The source is made outside the try, so if it fails nothing is stopped; if the target
        // fails, the finally block stops only the source.
        AHCIDisk source = CreateDisk((AHCIChannel)ahci.Channels().get(0));
        AHCIDisk target = null;
        try
        {
            target = CreateDisk((AHCIChannel)ahci.Channels().get(1));
            Print("Source", source);
            Print("Target", target);

            ArrayList<HashType> hashTypes = new ArrayList<HashType>(Arrays.asList(HashType.SHA256));
            EnumSet<ATADiskMode> mode = EnumSet.of(ATADiskMode.ImagingSourceToTarget);
            source.SetControllers(controllers);
            // Target mask bit 0 is SATA channel 1; the target's writing thread does the hashing.
            source.InitializeImagingParameters(mode, (byte)1, "0", false, (byte)hashTypes.size(), hashTypes);
            target.InitializeImagingParameters(mode, (byte)1, "0", true, (byte)hashTypes.size(), hashTypes);

            // Only sectors that both disks have are copied: a 1000-sector source and a 900-sector
            // target give 900.
            long sectorCount = Math.min(source.SectorCount(), target.SectorCount());
            for (long lba = 0; lba < sectorCount; lba += BLOCK_SECTORS)
            {
                // The last block is cut to what is left: with 1000 sectors, the block at LBA 768
                // gets min(256, 232) = 232 sectors, after three full blocks.
                int count = (int)Math.min(BLOCK_SECTORS, sectorCount - lba);
                // The read hands the block to the target; the target's write frees it.
                source.ReadSectors(lba, count, IOMode.DMA, TIMEOUT);
                target.WriteSectors(new byte[0], lba, count);
            }

            int blocks = 0;
            int failed = 0;
            SCSIWritingResultSet written;
            do
            {
                // Flushing repeats while a write is still running, so results that come later are
                // counted too; blocks counts every result returned, failed those that are not
                // scsiOk.
                written = target.FlushDiskToDiskCopyModeState();
                for (SCSIResultWithData result : written.Results())
                {
                    blocks++;
                    if (result.SCSIResult() != SCSIResult.scsiOk)
                        failed++;
                }
            }
            while (written.IsWritingNow());

            byte[] hash = target.GetHashSetStandardMode().Get(HashType.SHA256);
            source.GetHashSetStandardMode();
            System.out.printf("Imaged %d sectors in %d blocks, %d failed%n", sectorCount, blocks, failed);
            System.out.printf("SHA-256 %s%n", Hex(hash));
        }
        finally
        {
            // Both disks are stopped even when imaging throws; target is null only when its
            // CreateDisk failed.
            source.Stop();
            if (target != null)
                target.Stop();
        }
    }

    /**
     * Identifies the channel's master and throws unless a disk is detected; the disk is built from
     * the identify data and then becomes the channel's master device.
     */
    private static AHCIDisk CreateDisk(AHCIChannel channel)
    {
        ATAIdentifyStatusWithData identify = channel.IdentifyDevice(ATADeviceLocation.dlMaster, TIMEOUT);
        if (identify.Status() != ATAIdentifyStatus.idsDiskDetected)
            throw new IllegalStateException("No disk on SATA channel " + channel.Index());
        AHCIDisk disk = new AHCIDisk(channel, identify.Data());
        channel.SetMasterDevice(disk);
        return disk;
    }

    private static void Print(String role, AHCIDisk disk)
    {
        System.out.printf("%s: %s, serial %s, firmware %s, %d sectors%n",
            role, disk.Model(), disk.SerialNumber(), disk.FirmwareRevision(), disk.SectorCount());
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 gives 64 characters; a negative byte
     * prints unsigned, so -1 gives ff.
     */
    private static String Hex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes)
            result.append(String.format("%02x", b));
        return result.toString();
    }
}
