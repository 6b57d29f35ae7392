/*
 * Runs ATADisk imaging on three disks of one SataBoard: read-ahead into a cache, disk-to-disk
 * copying where targets write the blocks the source read, hashing and signature finding on a
 * target, unreadable blocks, hash states carried to a later run, the to-host listener, and power
 * loss and abort during reads. Copy drives a run by reading the source in 256-sector blocks,
 * having each target write each block from an empty array, then flushing each target until it
 * stops writing. After each test Standard returns every disk to standard mode with power on.
 */
package DalmeTix;

import static DalmeTix.AHCI.SataBoard.Sectors;
import static DalmeTix.AHCI.SataBoard.TIMEOUT;
import static DalmeTix.AHCI.SataBoard.Take;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.AHCI.SataBoard;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Imaging on the stand-in controller: the source on channel 0 (port 0), targets on channels 1 and
 * 2 (ports 1 and 3), started as a caller starts them.
 */
class ATADiskImagingTest
{
    /**
     * Each image's size and each source read's size; 2048 / 256 gives 8 blocks per full copy.
     */
    private static final int SECTORS = 2048;
    private static final int BLOCK = 256;
    private static final EnumSet<ATADiskMode> TO_TARGET = EnumSet.of(ATADiskMode.ImagingSourceToTarget);
    private static SataBoard __Board;
    private static ATADisk __Source;
    private static ATADisk __Target1;
    private static ATADisk __Target2;

    @BeforeAll
    static void Start() throws Exception
    {
        SataBoard.MakeImage(0, SECTORS);
        SataBoard.MakeImage(1, SECTORS);
        SataBoard.MakeImage(3, SECTORS);
        __Board = new SataBoard();
        __Source = __Board.Disk(0);
        __Target1 = __Board.Disk(1);
        __Target2 = __Board.Disk(2);
        __Source.SetControllers(new ATAController[] { __Board.Controller });
    }

    @AfterEach
    void Standard()
    {
        // GetHashSetStandardMode also ends imaging mode, so some tests call this mid-test to close
        // a run.
        for (ATADisk disk : new ATADisk[] { __Source, __Target1, __Target2 })
        {
            disk.GetHashSetStandardMode();
            disk.SetPower(true);
        }
    }

    @AfterAll
    static void Close() throws Exception
    {
        __Board.Close();
    }

    private static ArrayList<HashType> Types(HashType... types)
    {
        return new ArrayList<HashType>(Arrays.asList(types));
    }

    /** Source and targets in disk-to-disk mode; the first target hashes when types are given. */
    private static void ToTargets(byte mask, String pattern, HashType... types)
    {
        // Without hash types the disks still get a one-item MD5 list, but the source's count is 0
        // and the first target's hashing flag is false.
        ArrayList<HashType> hashTypes = Types(types.length > 0 ? types : new HashType[] { HashType.MD5 });
        __Source.InitializeImagingParameters(TO_TARGET, mask, pattern, false, (byte)types.length, hashTypes);
        __Target1.InitializeImagingParameters(TO_TARGET, mask, pattern, types.length > 0, (byte)0, hashTypes);
        __Target2.InitializeImagingParameters(TO_TARGET, mask, pattern, false, (byte)0, hashTypes);
    }

    /** Reads the source block by block, each target writes each block; the write results. */
    private static List<SCSIResultWithData> Copy(long lba, int count, ATADisk... targets) throws Exception
    {
        // The source's read result is not kept; in this mode a target's write of an empty array
        // takes the block the source read.
        for (long block = lba; block < lba + count; block += BLOCK)
        {
            __Source.ReadSectors(block, BLOCK, IOMode.DMA, TIMEOUT);
            for (ATADisk target : targets)
                assertEquals(SCSIResult.scsiOk, target.WriteSectors(new byte[0], block, BLOCK).SCSIResult());
        }
        List<SCSIResultWithData> results = new ArrayList<SCSIResultWithData>();
        for (ATADisk target : targets)
        {
            SCSIWritingResultSet set;
            do
            {
                // One flush may not give all results, so it repeats while the target is still
                // writing.
                set = target.FlushDiskToDiskCopyModeState();
                results.addAll(Arrays.asList(set.Results()));
            }
            while (set.IsWritingNow());
        }
        return results;
    }

    private static void Put(int port, long lba, byte[] bytes) throws Exception
    {
        try (RandomAccessFile image = new RandomAccessFile(SataBoard.Image(port).toFile(), "rw"))
        {
            // Writes straight into the image file behind the disk, so later reads show whether
            // data came from the disk or its cache.
            image.seek(lba * 512);
            image.write(bytes);
        }
    }

    private static byte[] Digest(String algorithm, byte[] data) throws Exception
    {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    @Test
    void PlannedBlockIsReadAheadAndServedFromTheCache() throws Exception
    {
        byte[] planned = Sectors(0, 512, 64);
        __Source.SetLastReadResult(SCSIResult.scsiOk);
        __Source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, 512, 64, IOMode.DMA, TIMEOUT, false);
        assertEquals(ReadingState.Finished, __Source.WaitReadingWithRarePowerChecks());
        // The image changes after the read-ahead finished: the first read must give the old bytes
        // from the cache and the second the new ones, so a cached block serves one read.
        Put(0, 512, SataBoard.RandomSectors(64));

        assertArrayEquals(planned, Take(__Source.ReadSectors(512, 64, IOMode.DMA, TIMEOUT), 64));
        assertArrayEquals(Sectors(0, 512, 64), Take(__Source.ReadSectors(512, 64, IOMode.DMA, TIMEOUT), 64));
    }

    @Test
    void DiskToDiskCopiesToEachTargetHashesAndFindsSignatures() throws Exception
    {
        Put(0, 700, "SIGA".getBytes());
        Put(0, 1500, "SIGB-long".getBytes());
        ToTargets((byte)3, "0", HashType.MD5, HashType.SHA256);
        __Target1.EnableSignatureFinder(new byte[] { 0, 0, 0, 7, 4, 'S', 'I', 'G', 'A', 0, 0, 1, 0, 4, 'S', 'I', 'G', 'B' });

        List<SCSIResultWithData> results = Copy(0, SECTORS, __Target1, __Target2);
        // One result per block per target: 2 times 2048 / 256 = 16.
        assertEquals(2 * SECTORS / BLOCK, results.size());
        for (SCSIResultWithData result : results)
            assertEquals(SCSIResult.scsiOk, result.SCSIResult());
        byte[] source = Sectors(0, 0, SECTORS);
        assertArrayEquals(source, Sectors(1, 0, SECTORS));
        assertArrayEquals(source, Sectors(3, 0, SECTORS));
        // Maps each LBA where a signature was written to the value the finder reports for it.
        assertEquals(Map.of(700L, 7, 1500L, 256), __Target1.FlushSignatureFinderResults());
        assertArrayEquals(Digest("MD5", source), __Target1.GetChecksumCalculationState().Get(HashType.MD5));

        __Target1.DisableSignatureFinder();
        Copy(512, BLOCK, __Target1);
        assertTrue(__Target1.FlushSignatureFinderResults().isEmpty());
        // The SHA-256 run was not reset, so its result covers the whole source followed by the 256
        // sectors copied from LBA 512.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(source);
        assertArrayEquals(sha256.digest(Sectors(0, 512, BLOCK)), __Target1.GetHashSetStandardMode().Get(HashType.SHA256));
        assertFalse(__Target1.IsInAnyImagingMode());
    }

    @Test
    void UnreadableBlockReachesTheTargetsAsThePatternOrIsNotWritten() throws Exception
    {
        assertEquals(ATAResult.ataOk, __Source.MakeBadSCT(300, TIMEOUT));
        byte[] before = Sectors(3, 256, BLOCK);
        ToTargets((byte)1, "DEADBEEF");
        Copy(256, BLOCK, __Target1);
        byte[] pattern = new byte[BLOCK * 512];
        Helper.FillByteDataWithPattern(pattern, "DEADBEEF", BLOCK);
        // Sector 300 lies in block 256 to 511; the whole block, not just that sector, reaches
        // target 1 as the repeated pattern.
        assertArrayEquals(pattern, Sectors(1, 256, BLOCK));

        ToTargets((byte)2, "");
        // With an empty pattern the write reports scsiOk yet port 3's image keeps its old bytes.
        assertEquals(SCSIResult.scsiOk, Copy(256, BLOCK, __Target2).get(0).SCSIResult());
        assertArrayEquals(before, Sectors(3, 256, BLOCK));
        // Ends imaging so the plain write can clear the bad sector for later reads of the whole
        // source.
        Standard();
        assertEquals(SCSIResult.scsiOk, __Source.WriteSectors(new byte[512], 300, 1).SCSIResult());
    }

    @Test
    void BlockSharedByTargetsIsFreeAfterEachTargetAndEachCalculatorIsDone() throws Exception
    {
        ToTargets((byte)3, "0", HashType.MD5, HashType.SHA1);
        CopyBuffer block = __Source.ReadSectors(0, BLOCK, IOMode.DMA, TIMEOUT);
        __Target1.WriteSectors(new byte[0], 0, BLOCK);
        while (__Target1.FlushDiskToDiskCopyModeState().IsWritingNow())
            Helper.ThreadSleep(1);
        // Target 2 has not written the shared block yet, so it stays taken; it is free only after
        // both targets wrote it and target 1's MD5 and SHA-1 are done.
        assertFalse(block.IsFree());
        __Target2.WriteSectors(new byte[0], 0, BLOCK);
        while (__Target2.FlushDiskToDiskCopyModeState().IsWritingNow())
            Helper.ThreadSleep(1);
        assertTrue(block.IsFree());
    }

    @Test
    void HashGoesOnFromSavedStatesInALaterRun() throws Exception
    {
        ToTargets((byte)1, "0", HashType.SHA1);
        Copy(0, SECTORS / 2, __Target1);
        byte[][] states = __Target1.GetChecksumCalculationState().States();
        Standard();

        ToTargets((byte)1, "0", HashType.SHA1);
        __Target1.UpdateChecksumCalculationState(states);
        Copy(SECTORS / 2, SECTORS / 2, __Target1);
        // Restored states plus the second 1024 sectors give the SHA-1 of all 2048, as if one run
        // hashed everything.
        assertArrayEquals(Digest("SHA-1", Sectors(0, 0, SECTORS)), __Target1.GetHashSetStandardMode().Get(HashType.SHA1));
    }

    @Test
    void ToHostBlocksReadAheadGoToTheListenerAfterAPostponedReport() throws Exception
    {
        // Synchronized because the listener may be called from the reading thread; Take frees each
        // buffer it copies.
        List<Object[]> received = Collections.synchronizedList(new ArrayList<Object[]>());
        __Source.SetBlockReadInCacheListener((buffer, block) -> {
            received.add(new Object[] { block.LBA(), buffer.Result().SCSIResult(), buffer.ByteBuffer() == null ? null : Take(buffer, 64) });
        });
        __Source.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToHost), (byte)0, "0", false, (byte)0, Types(HashType.MD5));
        // With false as first argument the planned block is reported to the listener at once as
        // Postponed.
        __Source.PlanReadingInCache(false, ATADeviceLocation.dlMaster, 64, 64, IOMode.DMA, TIMEOUT, false);
        assertEquals(1, received.size());
        assertEquals(SCSIResult.Postponed, received.get(0)[1]);

        Take(__Source.ReadSectors(0, 64, IOMode.DMA, TIMEOUT), 64);
        assertEquals(ReadingState.Finished, __Source.WaitReadingWithRarePowerChecks());
        assertEquals(64L, received.get(1)[0]);
        assertEquals(SCSIResult.scsiOk, received.get(1)[1]);
        assertArrayEquals(Sectors(0, 64, 64), (byte[])received.get(1)[2]);
        // The block at 64 went to the listener, and asking for it again now gives Postponed.
        assertEquals(SCSIResult.Postponed, __Source.ReadSectors(64, 64, IOMode.DMA, TIMEOUT).Result().SCSIResult());
        assertEquals(64L, __Source.GetLastSectorForHexViewer().LBA());
        assertArrayEquals(Sectors(0, 64, 1), __Source.GetLastSectorForHexViewer().Data());
    }

    /** Reading ahead waits on the channel held here while the disk's power goes off. */
    private static ReadingState PowerOffWhileReadingAhead(ATADisk disk)
    {
        // Power goes off before the read-ahead can use the channel, so the wait ends with a power
        // state instead of Finished.
        synchronized (disk.ChannelCommandLock())
        {
            disk.SetLastReadResult(SCSIResult.scsiOk);
            disk.PlanReadingInCache(true, ATADeviceLocation.dlMaster, 0, 64, IOMode.DMA, TIMEOUT, false);
            disk.SetPower(false);
            return disk.WaitReadingWithRarePowerChecks();
        }
    }

    @Test
    void PowerLossWhileReadingIsReportedAndAnAbortRestartsTheThreads() throws Exception
    {
        assertEquals(ReadingState.SourcePoweredOff, PowerOffWhileReadingAhead(__Source));
        __Source.SetPower(true);
        assertEquals(ReadingState.TargetPoweredOff, PowerOffWhileReadingAhead(__Target1));

        CopyBuffer aborted;
        synchronized (__Source.ChannelCommandLock())
        {
            // The read is issued while this thread holds the channel lock; the other thread aborts
            // it after 300 ms, and it must end as scsiAborted.
            new Thread(() -> {
                Helper.ThreadSleep(300);
                __Source.AbortCurrentOperation();
            }).start();
            aborted = __Source.ReadSectors(0, 8, IOMode.DMA, TIMEOUT);
        }
        assertEquals(SCSIResult.scsiAborted, aborted.Result().SCSIResult());
        // The next read works again and returns the image's data.
        assertArrayEquals(Sectors(0, 8, 8), Take(__Source.ReadSectors(8, 8, IOMode.DMA, TIMEOUT), 8));
    }
}
