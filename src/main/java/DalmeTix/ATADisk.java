/*
 * Models an ATA disk whose sector reads and writes run as commands on worker threads. A
 * ReadInCacheThread prefetches the one planned block into a reading cache, an ATADiskWritingThread
 * writes blocks queued in __SectorsToWrite, and a CommonThread runs one-off commands while the
 * caller waits and polls for abort and channel power. The mode set (Standard, ImagingSourceToHost,
 * ImagingSourceToTarget) decides where a finished read goes: the static buffer returned by
 * ReadBufferToBeSent, the block listener, or the write queues of the target disks picked by the
 * imaging target mask. A typical imaging run calls InitializeImagingParameters, then
 * PlanReadingInCache with ReadSectors or WriteSectors for each block, and finally
 * GetHashSetStandardMode to return to Standard mode. The class also builds SMART SCT and READ LONG
 * register sets, parses IDENTIFY strings and keeps a throttled copy of the last read sector for a
 * hex viewer.
 */
package DalmeTix;

import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.IBlockReceivedListener;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The class is its own IReadWriteCommandFactory, so reads and writes use the Create methods below
 * until SetCommandFactory installs another factory. Subclasses supply
 * DoesCommandCorrespondToFactory, which decides whether cached command objects can be reused, and
 * the native max address commands.
 */
public abstract class ATADisk extends ATADevice implements IReadWriteCommandFactory{
    public static final boolean ENABLE_BLOCK_LOGGING = false;
    protected static final int DEVICE_REGISTRATION_DELAY = 1500;
    /**
     * Shell command templates for BASH_COMMAND with BASH_COMMAND_OPTION. The first is formatted
     * with the OS device id and a directory suffix and asks the kernel, through sysfs, to delete
     * that SCSI device. The second is formatted with a host number and asks that SCSI host to
     * rescan.
     */
    protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";
    protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    /**
     * GetDirectorySuffix maps a master location to the :0:0:0 suffix and a slave location to
     * :0:1:0.
     */
    protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
    protected static final char NO_DEVICE_LETTER = '-';

    /// <summary>
    /// Time for writing or reading with enabled GPIO
    /// </summary>
    public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 100 * 1000;
    
    /**
     * Held by InterruptThreadIfAborted so that the power check, the abort request and the thread
     * interrupt happen as one step per call.
     */
    private final Object __LockObject;
    
    /**
     * Static, so it is shared by every disk instance: native CloseDevice calls from different
     * disks do not overlap.
     */
    private static final Object __OpenCloseDeviceLockObject = new Object();
    /**
     * A multimap, so one block key can hold several buffers, and TakeOut removes only the first of
     * them. It is wrapped as synchronized because the ReadInCacheThread puts buffers in while
     * caller threads take them out.
     */
    private final ListMultimap<BlockOfSectors, CopyBuffer> __ReadingCache;
    /**
     * Collects write results reported through AddWrittenSectorToCache until
     * FlushDiskToDiskCopyModeState drains them. Both methods synchronize on this list.
     */
    private final ArrayList<SCSIResultWithData> __WritingCache;
    /**
     * Blocks this disk must write in ImagingSourceToTarget mode. A source disk fills it through
     * AddSectorsToWrite, and WriteSectors or RemoveBlockFromSectorsToWrite take entries out.
     */
    protected final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __SectorsToWrite;
    /**
     * Static, so it is shared by all disks. It holds the latest read result in Standard or
     * ImagingSourceToHost mode and is reset to null whenever a read thread starts or the caches
     * are cleared.
     */
    protected static CopyBuffer __ReadBufferToBeSent;
    /**
     * The block the ReadInCacheThread reads next. It is reused while the factory accepts it and
     * marked old after each run, so one planning leads to at most one read.
     */
    private ReadSectorsCommand __PlannedCacheReadCommand;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;
    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;
    protected String __DeviceBlockFolder;
    protected String __UnreadableSectorsPattern;
    protected EnumSet<ATADiskMode> __Modes;
    /**
     * The block most recently handed to the writing thread, kept until AddWrittenSectorToCache
     * sees a full write at __LastNotWrittenLBA. WriteSectors falls back to it when its expected
     * block never arrives; the LBA is -1 when nothing is pending.
     */
    private CopyBuffer __LastNotWrittenData;
    private long __LastNotWrittenLBA;
    private WriteSectorsCommand __WritingCommand;
    /**
     * -1 means no device is open; Close ignores negative handles and resets this field to -1.
     */
    private int __DeviceHandle;

    protected IReadWriteCommandFactory __Factory;
    /**
     * Set only while ReadSectors runs a command on the common thread; IsDiskReading reports it.
     */
    private boolean __IsReadingUsingCommonThread;
    /**
     * Set around common-thread writes or through SetWritingMode; IsDiskWriting reports it.
     */
    protected boolean __IsWritingUsingOtherThreads;
    protected boolean __IsInByteBufferUsageMode;
    /**
     * Receives every block read in ImagingSourceToHost mode, including Postponed placeholders sent
     * by PlanReadingInCache.
     */
    private IBlockReceivedListener __BlockReadInCacheListener;
    /**
     * Set by ProcessReadingResult with the LBA and count of the read, so IsAlreadyReadBlock can
     * compare against it. PlanReadingInCache starts prefetching only when its result is scsiOk.
     */
    private SCSIResultWithData __LastReadResult;
    private SCSIResultWithData __LastWriteResult;
    /**
     * Maps a block announced as Postponed to whether the prefetch has since delivered it.
     * PlanReadingInCache stores false, PutBlockToReadCache flips it to true, and ReadSectors
     * removes the entry.
     */
    private final HashMap<BlockOfSectors, Boolean> __PostponedReadBlocks;
    private CommonThread __CommonThread;
    private final Object __CommonActionMonitor;
    private final Object __CommonResultMonitor;
    /**
     * Bits 0 to 5 select target disks; see GetTargetDisks for the mapping to controllers and
     * channels.
     */
    private byte __ImagingTargetMask;
    private ATAController[] __Controllers;
    private BlockWithData __LastReadSectorForHexViewer;
    /**
     * Guava stopwatch that throttles hex viewer refreshes; a stopped timer means the next refresh
     * is due at once.
     */
    private Stopwatch __LastReadSectorUpdateTimer;
    /**
     * Number of hash calculators; ImagingTotalAllocationCount counts one allocation for each
     * calculator after the first.
     */
    private int __ImagingCalculatorsCount = 0;
    
    
    /**
     *
     * @param channel ATA-channel it is connected with
     * @param location - channel location, master or slave
     * @param deviceId OS-defined device identifier
     * @param identifyData IDENTIFY DEVICE data
     */
    public ATADisk(
            ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData) {
        // Field order matters: each thread is started only after the fields it touches exist.
        super(channel, location, deviceId, identifyData);
        __SectorsToWrite = new ConcurrentHashMap<BlockOfSectors, CopyBuffer>(2, 2f, 2);
        __Modes = EnumSet.of(ATADiskMode.Standard);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __IsReadingUsingCommonThread = false;
        __IsWritingUsingOtherThreads = false;
        // Sets the block folder, the default pattern, a closed handle and this object as the
        // factory before any thread starts.
        this.Initialize();
        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.<BlockOfSectors, CopyBuffer>create());
        __ReadInCacheMonitor = new Object();
        // __ReadingCache and __ReadInCacheMonitor are created just above; StartReadInCacheThread
        // clears the cache and the new thread waits on the monitor.
        StartReadInCacheThread();
        __WritingCache = new ArrayList<SCSIResultWithData>();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();
        // StartWritingThread clears __SectorsToWrite and hands __WritingMonitor to the new thread,
        // so both must already exist.
        StartWritingThread();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        // The common thread waits on the two monitors created just above.
        StartCommonThread();
        // Created unstarted, so the first RefreshHexViewerSector call copies a sector right away.
        __LastReadSectorUpdateTimer = Stopwatch.createUnstarted();
    }

    /// <summary>
    /// Constructor that creates the common thread without starting any threads.
    /// </summary>
    /// <param name="channel"></param>
    /// <param name="location"></param>
    /// <param name="deviceId"></param>
    /// <param name="identifyData"></param>
    /// <param name="notUsedParameter"></param>
    protected ATADisk(
            ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData,
            boolean notUsedParameter) {
        // This constructor starts no thread: the read and writing threads stay null and the common
        // thread is created but not started. StopAllThreads tolerates those null fields, and
        // RestartThreads creates and starts all three.
        super(channel, location, deviceId, identifyData);
        __Modes = EnumSet.of(ATADiskMode.Standard);
        __SectorsToWrite = new ConcurrentHashMap<BlockOfSectors, CopyBuffer>(1, 1f, 1);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.<BlockOfSectors, CopyBuffer>create());
        __WritingCache = new ArrayList<SCSIResultWithData>();
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName("CommonThread - " + this.GetInformationId());
        // Called last here, after the common thread is named; it sets the factory to this object.
        Initialize();
    }

    private void Initialize() {
        SetFedoraDeviceBlockFolder();
        __UnreadableSectorsPattern = "0";
        __DeviceHandle = -1;
        // Until SetCommandFactory is called again, every command comes from this object's own
        // Create methods.
        SetCommandFactory(this);
    }

    /**
     * True when the last read covered exactly this block. For example, after reading LBA 1000 with
     * count 256, a planned block of 1000 and 256 matches and the ReadInCacheThread skips it in
     * imaging modes; 1000 and 128 does not match.
     */
    private boolean IsAlreadyReadBlock(long lba, int lbCount) {
        return
                (__LastReadResult != null) &&
                (__LastReadResult.LongResult() == lba) &&
                (__LastReadResult.IntegerSubresult() == lbCount);
    }

    /**
     * True when the result at this LBA processed as many bytes as the pending buffer holds, i.e.
     * the pending block was written in full rather than partly.
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result) {

        return (__LastNotWrittenData != null) && (__LastNotWrittenLBA == LBA)
                && (result.BytesProcessed() == __LastNotWrittenData.DataSize());
    }

    private void StartReadInCacheThread() {
        
        // Drops anything the previous read thread left behind, so a new thread starts with empty
        // results.
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __ReadInCacheThread = new ReadInCacheThread();
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }

    private void StartCommonThread() {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName(GetInformationId());
        __CommonThread.setPriority(Thread.NORM_PRIORITY + 2);
        __CommonThread.start();
    }

    /**
     * Waits for the common thread's action while checking abort and power about once a second.
     * Abort returns scsiAborted and a lost power supply returns the power result; both restart
     * every thread, which discards the stuck command. An interrupt while waiting returns the
     * result so far, which is scsiOk.
     */
    private SCSIResult WaitCommonThreadResult() {
        SCSIResult result = SCSIResult.scsiOk;
        
        // The action is pending while IsActionAllowed is true; Stopped covers a thread shut down
        // by StopAllThreads.
        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {

            if (IsAborted()) {
                CancelAbortCurrentOperation();
                result = SCSIResult.scsiAborted;
                RestartThreads();
                break;
            }

            synchronized (__CommonResultMonitor) {
                try {
                    // The one-second timeout bounds how long an abort or power loss goes unnoticed
                    // if no notify arrives.
                    __CommonResultMonitor.wait(1000);
                } catch (InterruptedException ex) {
                    return result;
                }
            }

            // Checked again after waking so that a finished command is not followed by a needless
            // power query.
            if (!__CommonThread.IsActionAllowed() || __CommonThread.Stopped()) {
                break;
            }

            SCSIResult scsiResult = GetPowerOnChannel();

            if (scsiResult != SCSIResult.scsiOk) {
                // Marks the operation as aborted so code that checks the abort flag stops as well.
                AbortCurrentOperation();
                result = scsiResult;
                RestartThreads();
                break;
            }
        }

        return result;
    }

    private void SetWritingCommand(CopyBuffer copyBuffer, long LBA, int LBCount) {
        // A new command is made only when none exists or the current factory rejects the old one;
        // otherwise the object is refilled, with a 10000 timeout on creation.
        if ((__WritingCommand == null) || !__Factory.DoesCommandCorrespondToFactory(__WritingCommand)) {
            __WritingCommand = __Factory.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, 10000);
        } else {
            __WritingCommand.Set(copyBuffer, LBA, LBCount);
        }
    }

    private void StartWritingThread() {
        // The new writing thread starts with an empty queue of blocks to write.
        __SectorsToWrite.clear();
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY-1);
    }

    /**
     * For example, OS device id 2 at the master location gives
     * /sys/class/scsi_device/2:0:0:0/device/block.
     */
    protected void SetFedoraDeviceBlockFolder() {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix() + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }
        
    /**
     * Empties every read and write structure, including the writing thread's own state and the
     * shared static buffer, so blocks from an earlier mode or run cannot be delivered later.
     */
    private void ClearAllCaches() {
        // Caches should be empty before next usage for safe data storage.
        // So clear these caches if there are sectors in them.
        
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __WritingCache.clear();
        if (__WritingThread != null) __WritingThread.Clear();
        __PostponedReadBlocks.clear();
    }

    protected void InitializeFields() {
        // Dropping the planned command makes SetPlannedReadingCommand build a fresh one through
        // the factory on the next plan.
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }

    /**
     * Notify first, so a thread blocked on its monitor wakes and sees its stop flag. After a 200
     * ms grace period a thread that is still alive is interrupted.
     */
    private void StopThreadUsingMonitor(Thread thread, Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notify();
            }
            Thread.sleep(200);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /// <summary>
    /// Sets last read sector for refreshing hex viewer.
    /// </summary>
    /// <param name="result"></param>
    /// <param name="LBA"></param>
    private void RefreshHexViewerSector(CopyBuffer result, long LBA) {
        
        // Copies the first 512 bytes of a good read, at most once per 245 ms, while in an imaging
        // mode. With reads at 0, 100 and 250 ms, the first and third are copied and the second is
        // skipped. A failed read or a non-imaging mode clears the sector.
        if ((result.Result().SCSIResult()==SCSIResult.scsiOk) && IsInAnyImagingMode()) {

            if (!__LastReadSectorUpdateTimer.isRunning() ||
                    (__LastReadSectorUpdateTimer.elapsed(TimeUnit.MILLISECONDS)>=245)) {
                byte[] bytes;
                // A static ByteBuffer is read through the helper; otherwise the first 512 bytes of
                // the byte array are copied.
                if (result.IsStaticByteBuffer()) {                    
                    bytes = Helper.GetBytesFromByteBuffer(result.ByteBuffer(),512);
                } else {
                    bytes = Arrays.copyOf(result.ByteData(), 512);
                }
                
                __LastReadSectorForHexViewer = new BlockWithData(LBA, 1L, bytes);
                // Reset and start make the next 245 ms window begin at this copy.
                __LastReadSectorUpdateTimer.reset();
                __LastReadSectorUpdateTimer.start();
            }
        } else {
            __LastReadSectorForHexViewer = null;
        }
    }

    /**
     * Replaces all three worker threads. The start methods also clear the reading cache, the
     * shared static buffer and __SectorsToWrite, so blocks in flight are discarded.
     */
    protected void RestartThreads() {
        StopAllThreads();
        StartReadInCacheThread();
        StartWritingThread();
        StartCommonThread();
    }

    /**
     * The read and writing threads have their command buffers removed before they are stopped; the
     * common thread is only stopped and woken.
     */
    protected void StopAllThreads() {

        // Stop the threads touching Native methods.
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
            ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
            StopThreadUsingMonitor(__ReadInCacheThread, __ReadInCacheMonitor);
        }

        if (__WritingThread != null) {
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);
            StopThreadUsingMonitor(__WritingThread, __WritingMonitor);
        }

        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }
    
    /**
     * Only master and slave have sysfs suffixes; any other location throws
     * UnsupportedOperationException.
     */
    protected String GetDirectorySuffix() {
        String directorySuffix;

        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else {
            if (__Location.equals(ATADeviceLocation.dlSlave)) {
                directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
            } else {
                throw new UnsupportedOperationException(__Location.toString());
            }
        }
        return directorySuffix;
    }

    /**
     * Same path as the block folder, but ending at /device instead of /device/block.
     */
    protected String GetCentOsDeviceBlockPath() {
        String directorySuffix = GetDirectorySuffix();
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
    }
    
    /**
     * Polls up to 400 times with a 1 ms sleep, so it returns after at least about 400 ms if
     * writing continues. It reports whether writing is still going on, so the caller can check
     * power between rounds.
     */
    private boolean WaitWritingOptimized() {
        int waitCount=0;
        boolean isWriting;

        isWriting = __WritingThread.IsWritingNow();
        while (isWriting && (waitCount < 400)) {
            waitCount++;
            Helper.ThreadSleep(1);
            isWriting = __WritingThread.IsWritingNow();
        }

        return isWriting;
    }
    
    /**
     * Same as WaitWritingOptimized but with at most 200 polls of 1 ms.
     */
    private boolean WaitReadingOptimized() {
        int waitCount = 0;

        boolean isReading = __ReadInCacheThread.IsReadingNow();
        while (isReading && (waitCount < 200)) {
            waitCount++;
            Helper.ThreadSleep(1);
            isReading = __ReadInCacheThread.IsReadingNow();
        }
        return isReading;
    }

    /**
     * Returns the first controller whose first channel uses the SATA port, or null if there is
     * none or the controller list is empty.
     */
    private ATAController SATAController() {
        for (ATAController controller : __Controllers) {
            
        if ((controller.Channels().size()>0) &&
                (((ATAChannel)controller.Channels().get(0)).Port()==PortCommutation.SATA)) {
               return controller;
            }
        }
        return null;
    }
    
    /**
     * Returns the first controller whose first channel uses the USB port, or null if none does.
     */
    private ATAController USBController() {
        for (ATAController controller : __Controllers) {
            
        if ((controller.Channels().size()>0) &&
                (((ATAChannel)controller.Channels().get(0)).Port()==PortCommutation.USB)) {
               return controller;
            }
        }
        return null;
    }
    
    /**
     * Sends ATA READ LONG (with OLD command) command to disk, LBA set directly to register.
     * @param lba Logical Block Address
     * @param timeout timeout for command
     * @return ATA RESULT
     */
    private ATAResultWithData ReadLongLBA28(
        long lba,
        int timeout) {
        
        
        ATAResultWithData result;

        // On the IDE port the alternate register is set before the command; the finally block
        // writes 0 back to it, even if ProcessATACommand throws.
        if (__Channel.Port()==PortCommutation.IDE) {
            __Channel.WriteB(IDERegister.irAlt, (byte)2);
        }

        ATARegisters regs = new ATARegisters();

        // Spreads the 28-bit LBA and the device bit for this location over the task file
        // registers.
        HDDChannel.PutLBA28ToRegisters(regs, lba, __Location);

        // Sector count of one: a single long sector is read.
        regs.Set(IDERegister.ir2, (byte)1);
        regs.Set(IDERegister.ir7, (byte)0x23);   // READ LONG command code

        try {
            // Data is read in, with a fixed transfer length of 520 bytes.
            result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 520);
        } finally{
            if (__Channel.Port()==PortCommutation.IDE) {
                __Channel.WriteB(IDERegister.irAlt, (byte)0);
            }
        }

        return result;
    }

    /** This function initiates the process of reading SMART status data from the drive into the device's registers.
     * 
     * @param timeout Timeout for the command
     * @return Aggregate results of Command and Status.
     */
    private ATAResultWithData SCTReadStatus_SMART(int timeout) {

        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte)0xd5 /* FeaturesL ==    D5h*/);
        regs.Set(IDERegister.ir2, (byte)1);   // Sector Count
        regs.Set(IDERegister.ir3, (byte)0xe0);   // Sector Number
        regs.Set(IDERegister.ir4, (byte)0x4f);    // CylinderLow        \ Set Signature to
        regs.Set(IDERegister.ir5, (byte)0xc2);   // CylinderHigh       / 0xc24f
        regs.Set(IDERegister.ir7, (byte)0xb0 /* Command ==       B0h */);
        
        // Reads 512 bytes of SCT status; PrepareForSCT only checks whether this succeeded.
        ATAResultWithData result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 512);
        return result;
    }

    /** The purpose of this function is to issue a command that is not a standard ATA command.
     * 
     * @param commandSector 512 bytes of data; first two contain SubCommand value.
     * @param timeout timeout for the command
     * @return Aggregate results of Command and Status.
     */
    private ATAResultWithData SCTIssueCommand_SMART(
            byte[] commandSector,
            int timeout) {
        
        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte)0xd6 /*FeaturesL == D6h*/);
        regs.Set(IDERegister.ir2, (byte)1);   // Sector Count
        regs.Set(IDERegister.ir3, (byte)0xe0);   // Sector Number
        regs.Set(IDERegister.ir4, (byte)0x4f);    // CylinderLow        \ Set Signature to
        regs.Set(IDERegister.ir5, (byte)0xc2);   // CylinderHigh       / 0xc24f
        // Unlike the other SCT register sets here, this one also selects the device for the
        // location.
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));   // DeviceHead
        regs.Set(IDERegister.ir7, (byte)0xb0 /* Command ==       B0h */);

        
        // The 512-byte command sector is sent out to the drive.
        ATAResultWithData result = __Channel.ProcessATACommand(regs, commandSector, DataDirection.ddOut, timeout, 512);

        return result;

    }

    /** The purpose of this function is to retrieve the output from a command executed using SCT_IssueCommand_SMART.
     * This usually comes back as a sector of data.
     * 
     * @param sectors Amount of sectors to read
     * @param timeout timeout for the command
     * @return Aggregate results of Command and Status.
     */
    private ATAResultWithData SCTReadData_SMART(
            byte sectors,
            int timeout) {
        
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte)0xd5 /*FeaturesL == D5h*/);
        regs.Set(IDERegister.ir2, sectors);   // Sector Count
        regs.Set(IDERegister.ir3, (byte)0xe1);   // Sector Number
        regs.Set(IDERegister.ir4, (byte)0x4f);    // CylinderLow        \ Set Signature to
        regs.Set(IDERegister.ir5, (byte)0xc2);   // CylinderHigh       / 0xc24f
        regs.Set(IDERegister.ir7, (byte)0xb0 /* Command ==       B0h */);
        
        // The transfer length is sectors times 512 bytes; ReadLongSCT asks for 2 sectors, so 1024
        // bytes.
        ATAResultWithData result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, sectors * 512);
        return result;
    }

    /** The purpose of this function is to transmit data to a command executed using SCT_IssueCommand_SMART.
     * 
     * @param sectors Amount of sectors to write
     * @param data Data to write, byte array (size should be multiple to 512)
     * @param timeout timeout for the command
     * @return Aggregate results of Command and Status.
     */
    private ATAResultWithData SCTWriteData_SMART(
        byte sectors,
        byte[] data,
        int timeout) {
        
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte)0xd6 /*FeaturesL == D6h*/);
        regs.Set(IDERegister.ir2, sectors);   // Sector Count
        regs.Set(IDERegister.ir3, (byte)0xe1);   // Sector Number
        regs.Set(IDERegister.ir4, (byte)0x4f);    // CylinderLow        \ Set Signature to
        regs.Set(IDERegister.ir5, (byte)0xc2);   // CylinderHigh       / 0xc24f
        regs.Set(IDERegister.ir7, (byte)0xb0 /* Command ==       B0h */);

        // The transfer length is sectors times 512 bytes; MakeBadSCT sends 2 sectors of 1024
        // random bytes.
        ATAResultWithData result = __Channel.ProcessATACommand(regs, data, DataDirection.ddOut, timeout, sectors * 512);
        // After a failed transfer the five registers are read back; the result returned is the
        // same either way.
        if (result.Result() != ATAResult.ataOk) {
            int ir1, ir2, ir3, ir4, ir5;
            ir1 = (int)Channel().ReadB(IDERegister.ir1);
            ir2 = (int)Channel().ReadB(IDERegister.ir2);
            ir3 = (int)Channel().ReadB(IDERegister.ir3);
            ir4 = (int)Channel().ReadB(IDERegister.ir4);
            ir5 = (int)Channel().ReadB(IDERegister.ir5);
            int c = ir1 + ir2 + ir3 + ir4 + ir5;
            return result;
        }
        return result;
    }

    /**
     * Uses function code 1 for the SCT exchange, reads 2 sectors and returns only the first 512
     * bytes. On failure it returns the result code, time and sector info without data.
     */
    private ATAResultWithData ReadLongSCT(long lba, int timeout) {
        ATAResultWithData res;
        
        res = PrepareForSCT(timeout, lba, (short)1);
        if (!res.IsOK()) {
            return res;
        }

        res = SCTReadData_SMART((byte)2, timeout);
        if (res.IsOK()) {
            byte[] sector = new byte[512];
            // Only the first 512 of the 1024 bytes read are kept.
            System.arraycopy(res.Data(), 0, sector, 0, sector.length);
            return new ATAResultWithData(ATAResult.ataOk, res.Time(), sector);
        }
        return new ATAResultWithData(res.Result(), res.Time(), res.SectorInfo());
    }
    
    /**
     * Same SCT setup as ReadLongSCT, but with function code 2; it then writes sectorsCount sectors
     * from data.
     */
    private ATAResult WriteLongSCT(long lba, byte[] data, int sectorsCount, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba, (short)2);
        if (!res.IsOK()) return res.Result();
        
        res = SCTWriteData_SMART((byte)sectorsCount, data, timeout);
        return res.Result();
    }

    /**
     * SCT needs three steps in order: read status, issue a command sector, then transfer data. The
     * first two are done here, and any failure is returned unchanged.
     */
    private ATAResultWithData PrepareForSCT(int timeout, long lba, short functionCode) {
        ATAResultWithData sctStatus = SCTReadStatus_SMART(timeout);
        if (!sctStatus.IsOK()) {
            return sctStatus;
        }

        // Bytes not written by the formatter stay zero.
        byte[] bytes = new byte[512];

        // Prepare a sector of SCT command data: action code, function code and LBA
        short actionCode = 1;

        BinaryDataFormatter dataFormatter = new BinaryDataFormatter();
        // The formatter writes the action code, function code and LBA into the 512-byte command
        // sector.
        dataFormatter.SerializeToArray(
                bytes,
                actionCode,
                functionCode,
                lba);
        ATAResultWithData res = SCTIssueCommand_SMART(bytes, timeout);
        if (!res.IsOK()) {
            return res;
        }

        // The registers are read after the command is issued, and the values are not used.
        __Channel.ReadB(IDERegister.ir2);
        __Channel.ReadB(IDERegister.ir3);
        __Channel.ReadB(IDERegister.ir4);
        __Channel.ReadB(IDERegister.ir5);

        // Success carries time 0, so callers get no timing for the setup steps.
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    /**
     * The three CreateWriteSectorsCommand overloads differ only in where the data comes from: a
     * byte array, a CopyBuffer or a ByteBuffer.
     */
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(
            byte[] byteData,
            long LBA,
            int LBCount,
            int timeout) {
        
        WriteSectorsCommand command = new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(
            CopyBuffer copyBuffer, 
            long LBA, 
            int LBCount, 
            int timeout) {
        
        WriteSectorsCommand command = new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
        return command;
    }    
    
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(
            ByteBuffer byteBuffer,
            long LBA,
            int LBCount,
            int timeout) {
        
        WriteSectorsCommand command = new WriteSectorsCommand(this, byteBuffer, LBA, LBCount, timeout);
        return command;
    }        

    /**
     * useAtaDiskMode is given to the command itself, and Set fills in the block, the I/O mode, the
     * timeout, the READ LONG flag and the allocation count.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(
            boolean useAtaDiskMode,
            long LBA,
            int LBCount,
            IOMode mode,
            int timeout,
            boolean useReadLong,
            int allocationCount){
        
        ReadSectorsCommand command = new ReadSectorsCommand(this, useAtaDiskMode);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }
    
    /**
     * True while ReadSectors runs a command directly or while the cache thread is allowed to read.
     */
    protected boolean IsDiskReading() {
        return __IsReadingUsingCommonThread
            || ((__ReadInCacheThread != null) && __ReadInCacheThread.IsReadingNow());
    }
    
    /**
     * True while a write runs on another thread or while the writing thread reports it is writing.
     */
    protected boolean IsDiskWriting() {
        return __IsWritingUsingOtherThreads
            || ((__WritingThread != null) && __WritingThread.IsWritingNow());
    }
    
    /**
     * Waits for the cache thread to finish its block, checking for abort before each wait of up to
     * 200 ms and checking power when a wait ends with reading still going on. Abort or power loss
     * restarts the threads and returns false.
     */
    boolean WaitReading() {
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();

        while (__ReadInCacheThread.IsReadingNow()) {

            if (IsAborted()) {
                CancelAbortCurrentOperation();
                RestartThreads();
		isReadingNow = false;
                break;
            }

            isReadingNow = WaitReadingOptimized();

            // If the short wait saw reading finish, the loop condition is tested again without a
            // power query.
            if (!isReadingNow) {
                continue;
            }

            SCSIResult scsiResult = GetPowerOnChannel();

            if (scsiResult != SCSIResult.scsiOk) {
		RestartThreads();
		isReadingNow = false;
                break;
            }

            isReadingNow = __ReadInCacheThread.IsReadingNow();
        }

        return isReadingNow;
    }
    
    /**
     * Like WaitReading, but it sleeps between polls and checks power only on polls 0, 1000, 2000
     * and so on. A lost source maps to SourcePoweredOff, any other power failure to
     * TargetPoweredOff, and an abort to Finished.
     */
    public ReadingState WaitReadingWithRarePowerChecks() {
        ReadingState state = ReadingState.Finished;
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
        int time = 0;

        while (isReadingNow) {
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                state = ReadingState.Finished;
                RestartThreads();
                break;
            }

            if ((time % 1000) == 0) {
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk) {
                    RestartThreads();
                    state = scsiResult.equals(SCSIResult.sourcePowerOff) ? 
                        ReadingState.SourcePoweredOff : ReadingState.TargetPoweredOff;
                    isReadingNow = false;
                    break;
                }
            }

            // READ_WRITE_SLEEP_TIME_FOR_GPIO sets the pause between polls.
            Helper.ThreadSleep(0, READ_WRITE_SLEEP_TIME_FOR_GPIO);

            isReadingNow = __ReadInCacheThread.IsReadingNow();
            time++;
        }

        return state;
    }
    
    /**
     * Posts the command as the common thread's action, wakes the thread and blocks in
     * WaitCommonThreadResult. If waiting ended normally, a CopyBuffer result gives its SCSI
     * result, or scsiError if it has none; a SCSIResultWithData gives its own SCSI result;
     * anything else counts as scsiAborted. Callers read the command's full Result themselves.
     */
    protected SCSIResult RunInCommonThread(final ATADiskCommand command) {
        SCSIResult result = SCSIResult.scsiOk;

        __CommonThread.SetAction(new IMethodInvoker() {
            @Override
            public Object Run(Object... params) {
                command.run();
                return command.Result();
            }
        }, new Object[] {});
        __CommonThread.Notify();

        SCSIResult threadRes = WaitCommonThreadResult();

        if (threadRes == SCSIResult.scsiOk) {
            if (__CommonThread.Result() instanceof CopyBuffer) {
                CopyBuffer buffer = (CopyBuffer)__CommonThread.Result();
                result = buffer.Result() == null ? SCSIResult.scsiError : buffer.Result().SCSIResult();
            } else {
                if (__CommonThread.Result() instanceof SCSIResultWithData) {
                    SCSIResultWithData resWithData = (SCSIResultWithData)__CommonThread.Result();
                    result = resWithData.SCSIResult();                    
                } else{
                    result = SCSIResult.scsiAborted;
                }
            }
        } else {
            result = threadRes;
        }
        
        return result;
    }
  
    /**
     * Runs the command on a new daemon thread named with
     * ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS. The loop has no sleep: each pass takes
     * __LockObject to check power and abort, and the value returned comes from the last pass.
     */
    protected SCSIResult RunInThread(ATADiskCommand command) {
        Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();

        SCSIResult result = SCSIResult.scsiOk;

        while (IsThreadRunning(thread)) {
            // We use Interrupt(), it may be not used properly in unmanaged code.
            result = InterruptThreadIfAborted(thread);
        }
        return result;
    }
    
    /**
     * Turns a finished read command into its CopyBuffer. A missing result becomes an scsiAborted
     * buffer. Otherwise the result, LBA and count are recorded for IsAlreadyReadBlock, the hex
     * viewer copy is refreshed, and when useAtaDiskMode is set the buffer is routed by mode.
     */
    protected CopyBuffer ProcessReadingResult(
            ReadSectorsCommand command,
            long LBA, 
            int LBCount,
            boolean useAtaDiskMode) {
        
        CopyBuffer result = (CopyBuffer)command.Result();
        
        if (result == null){            
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted,0));
        }

        __LastReadResult = new SCSIResultWithData(result.Result().SCSIResult(), 0, LBA, LBCount);

        RefreshHexViewerSector(result, LBA);

        if (useAtaDiskMode) {
            ProcessReadResultDependingOnMode(result, LBA, LBCount);
        }
        
        return result;
    }

    /**
     * Removes and returns only the first buffer stored for the block; further buffers under the
     * same key stay for later calls. Returns null when there is none.
     */
    private CopyBuffer TakeOut(BlockOfSectors block) {
        CopyBuffer result = null;
        List<CopyBuffer> list = __ReadingCache.get(block);

        if (!list.isEmpty()) {
            result = list.get(0);
            __ReadingCache.remove(block, result);
        }
        return result;
    }
    
    /**
     * Tries the cache once, then keeps polling without sleep while the cache thread is still
     * reading, until timeout milliseconds have passed. If the thread is idle and the block is not
     * cached, it returns null at once. A found buffer is routed by mode just like a direct read.
     */
    private CopyBuffer TryGetSectorsFromCache(
        long LBA,
        int LBCount,
        int timeout) {
        

        BlockOfSectors block = new BlockOfSectors(LBA, LBCount, 0L);
        CopyBuffer result = TakeOut(block);

        if (result == null) {
            long startTime = System.currentTimeMillis();
            do {
                // Leaves the loop as soon as a buffer was found or the cache thread stops reading.
                if (!((result == null) && __ReadInCacheThread.IsReadingNow())){
                    break;
                }
                result = TakeOut(block);
            } while ((System.currentTimeMillis() - startTime) <= timeout);
        }

        if (result != null) {
            ProcessReadResultDependingOnMode(result, LBA, LBCount);
        }

        return result;
    }

    /**
     * Reuses the planned command while the factory accepts it, otherwise creates one for disk mode
     * with allocation count 1. The 20000 timeout is replaced by PerformReadingInCache before the
     * read runs.
     */
    private void SetPlannedReadingCommand(
        long LBA,
        int LBCount,
        IOMode mode,
        boolean useReadLong) {
        
        if ((__PlannedCacheReadCommand == null)
                || !__Factory.DoesCommandCorrespondToFactory(__PlannedCacheReadCommand)) {

            __PlannedCacheReadCommand = __Factory.CreateReadSectorsCommand(true, LBA, LBCount, mode,
                    20000, useReadLong, 1);
        } else {
            __PlannedCacheReadCommand.Set(LBA, LBCount, mode, 20000, useReadLong);
        }
    }
    
    /**
     * Adds one disk if bit target is set in the mask and returns the next free array slot. Targets
     * 0 to 2 come from the SATA controller, 3 to 5 from the USB controller, always device 0 of the
     * given channel.
     */
    private int TryAddTargetDisk(
        ATADisk[] diskArray, 
        byte imagingTargetMask, 
        int target, 
        int index,
        int channelIndex, 
        int deviceIndex) {
        
        int bit = 1 << target;
        
        if ((imagingTargetMask & bit) == bit) {
            if (target < 3) {
                diskArray[index] = (ATADisk)((ATAChannel)SATAController().Channels().get(channelIndex)).Devices()[deviceIndex];
            } else {
                diskArray[index] = (ATADisk)((ATAChannel)USBController().Channels().get(channelIndex)).Devices()[deviceIndex];
            }
            index++;
        }
        
        return index;
    }
    
    /**
     * Both branches can apply: with target and host modes set, the buffer is queued for the
     * targets and also kept as the buffer to be sent.
     */
    private void ProcessReadResultDependingOnMode(
        CopyBuffer result, 
        long LBA, 
        int LBCount) {

        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)){
            AddSectorsToWriteForTargets(result, LBA, LBCount);
        }

        if (__Modes.contains(ATADiskMode.ImagingSourceToHost)
            || __Modes.contains(ATADiskMode.Standard)) {

            __ReadBufferToBeSent = result;
        }
    }
    
    /**
     * Queues a read block on every selected target disk, skipping free buffers. The same
     * CopyBuffer object goes into each target's queue, which is why RemoveBlockFromSectorsToWrite
     * may free it several times.
     */
    public void AddSectorsToWriteForTargets(
        CopyBuffer copyBuffer,
        long LBA, 
        int LBCount) {
        
        if (copyBuffer.IsFree()) {
            return;
        }

        SCSIResultWithData scsiResultWithData = copyBuffer.Result().CloneWithoutData();
        // Refill the same buffer with a copy of its result without data.
        copyBuffer.Fill(scsiResultWithData, copyBuffer.Result().BytesProcessed());
                
        // A failed read with a non-empty pattern has its data overwritten with the pattern for
        // LBCount sectors, so targets receive filler instead of whatever the buffer held.
        if (!copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk) && MustUnreadableSectorsBeWritten()) {
            if (copyBuffer.IsStaticByteBuffer()) {
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount);
            } else {
            Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount);
            }
        }
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
            ATADisk[] targetDisks = GetTargetDisks(__ImagingTargetMask);
            for (ATADisk disk : targetDisks) {
                disk.AddSectorsToWrite(blockOfSectors, copyBuffer);
            }
    }
    
    /**
     * The array has one slot per set bit, filled in target order. For example, mask 5 (bits 0 and
     * 2) gives SATA channel 1 at index 0 and SATA channel 3 at index 1.
     * InitializeImagingParameters rejects negative masks, so bit 7 is not set through that path.
     */
    public ATADisk[] GetTargetDisks(byte imagingTargetMask) {
        ATADisk[] result = new ATADisk[Integer.bitCount(imagingTargetMask)];
        int index = 0;
        index = TryAddTargetDisk(result, imagingTargetMask, 0, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 1, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 2, index, 3, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 3, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 4, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 5, index, 3, 0);

        return result;
    }
    
    /**
     * One polling step for RunInThread. A power failure calls AbortCurrentOperation before the
     * abort check in the same locked step. When the abort flag is seen, it is cleared, the worker
     * thread is interrupted and scsiAborted is returned.
     */
    SCSIResult InterruptThreadIfAborted(Thread thread) {
        SCSIResult scsiResult = SCSIResult.scsiOk;

        synchronized (__LockObject) {
            scsiResult = GetPowerOnChannel();
            if (scsiResult != SCSIResult.scsiOk) {
                AbortCurrentOperation();
            }

            if (IsAborted()) {
                scsiResult = SCSIResult.scsiAborted;
                CancelAbortCurrentOperation();
                thread.interrupt();
            }
        }
        return scsiResult;
    }
    
    /**
     * Any state other than TERMINATED counts as running, including a thread that has not started
     * yet.
     */
    boolean IsThreadRunning(Thread thread) {
        boolean res = !thread.getState().equals(Thread.State.TERMINATED);
        return res;
    }
    
    public int DeviceHandle() {
        return __DeviceHandle;
    }
    
    public boolean PlanReadingInCache(
            boolean runImmediately, 
            ATADeviceLocation location, 
            long LBA, 
            int LBCount, 
            IOMode mode, 
            int timeout, 
            boolean useReadLong) {
        
        // Allocation count 0 leaves the planned command's allocation count unchanged.
        return PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong, 0);
    }

    /// <summary>
    /// Plans reading of a block into the read cache.
    /// </summary>
    /// <param name="runImmediately">If True, read in Cache will begin immediately after planning.</param>
    /// <param name="location"></param>
    /// <param name="LBA"></param>
    /// <param name="LBCount"></param>
    /// <param name="mode"></param>
    /// <param name="timeout"></param>
    /// <param name="useReadLong"></param>
    /// <param name="allocationCount">Allocation count for the planned command; 0 keeps the current one.</param>
    /// <returns>Result of waiting for the ReadInCache thread to finish the current block.</returns>
    public boolean  PlanReadingInCache(
            boolean runImmediately, 
            ATADeviceLocation location, 
            long LBA, 
            int LBCount, 
            IOMode mode, 
            int timeout, 
            boolean useReadLong,
            int allocationCount) {
        
        boolean result=true;

        // Waits for the previous prefetch to finish, so the planned command is not changed while
        // the cache thread is running it.
        result = WaitReading();

        SetPlannedReadingCommand(LBA, LBCount, mode, useReadLong);
        
        if (allocationCount>0) __PlannedCacheReadCommand.SetAllocationCount(allocationCount);
        
        // Prefetching starts only if the last read succeeded. __LastReadResult must be set before
        // this method is called with runImmediately true.
        if (runImmediately && (__LastReadResult.SCSIResult() == SCSIResult.scsiOk)) {
            
            PerformReadingInCache(timeout);

        }  else if (__Modes.contains(ATADiskMode.ImagingSourceToHost)
            && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            
             // In host-only imaging the listener is told at once that the block is postponed, and
             // the block is recorded as not yet delivered. PutBlockToReadCache marks it delivered
             // later, and ReadSectors then answers Postponed.
             BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
             CopyBuffer cb = new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
             __BlockReadInCacheListener.Received(cb, block);
             __PostponedReadBlocks.put(block, false);
        }

        return result;
    }
   
    /**
     * Checks the arguments, then switches modes, sets the pattern and clears all caches before any
     * calculators are created, so no block from the previous mode is processed under the new
     * settings. Hash calculators are created on the writing thread only when calculateHash is set.
     */
    public void InitializeImagingParameters(
            EnumSet<ATADiskMode> modeSet,
            byte targetIndexMask,
            String unreadableSectorsPattern, 
            boolean calculateHash,
            byte calculatorsCount,
            ArrayList<HashType> hashTypes) {
        if (modeSet == null) {
            throw new IllegalArgumentException("modeSet");
        }

        if (unreadableSectorsPattern == null) {
            throw new IllegalArgumentException("unreadableSectorsPattern");
        }

        if ((hashTypes == null) || (hashTypes.size()<1)) {
            throw new IllegalArgumentException("hashType");
        }

        if (targetIndexMask < 0) {
            throw new IllegalArgumentException("targetIndexMask < 0");
        }

        // Target imaging without any target bit set is rejected; a mask of 0 is allowed for other
        // modes.
        if ((targetIndexMask < 1)
                && modeSet.contains(ATADiskMode.ImagingSourceToTarget)) {
            throw new IllegalArgumentException("targetIndexMask < 1 && modeSet.contains(ATADiskMode.ImagingSourceToTarget)");
        }

        

        __ImagingTargetMask = targetIndexMask;
        ChangeDiskMode(modeSet);
        __UnreadableSectorsPattern = unreadableSectorsPattern;
        ClearAllCaches();

        __ImagingCalculatorsCount = calculatorsCount;
        if (calculateHash) __WritingThread.CreateCalculators(hashTypes);
    }
    
    public void SetImagingTargetMask(byte targetMask) {
        __ImagingTargetMask = targetMask;
    }       
    
    /**
     * Drops a queued block and frees its buffer. With hash calculation active the buffer is freed
     * once per calculator, e.g. three times for three calculators; otherwise once. A missing block
     * only logs a warning.
     */
    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) {
        CopyBuffer copyBuffer;
        
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        copyBuffer = __SectorsToWrite.get(blockOfSectors);
        
        if (copyBuffer==null) {
            AtolaLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");
        }
        
        __SectorsToWrite.remove(blockOfSectors);
        
        if (copyBuffer!=null) {
            
            if (__WritingThread.GetCalculatorsCount()>0) {
                // If checksum is being calculated single CopyBuffer has count = <count of calculators>.
                for (int i=0; i< __WritingThread.GetCalculatorsCount(); i++) {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
            } else {
                CopyBufferManager.Instance().Free(copyBuffer);
            }            
        }
        
    }
    
    /**
     * 
     * @param checksumStates byte[][]
     */
    public void UpdateChecksumCalculationState(byte[][] checksumStates) {
        // The state arrays are passed to the writing thread, which owns the calculators.
        if (checksumStates == null) {
            throw new IllegalArgumentException("checksumState");
        }

        __WritingThread.UpdateChecksumCalculationState(checksumStates);
    }

    public ChecksumCollection GetChecksumCalculationState() {
        return __WritingThread.GetChecksum();
    }

    /// <summary>
    /// Returns current state of hash, stops checksum calculation and clears all caches.
    /// </summary>
    /// <returns></returns>
    @Override
    public ChecksumCollection GetHashSetStandardMode() {
        // Clearing the mask first means no new blocks are routed to targets while the mode
        // changes.
        __ImagingTargetMask = (byte)0;

        // The checksum is read before the calculator stops, so the result covers every block
        // hashed so far.
        ChecksumCollection result = __WritingThread.GetChecksum();
        __WritingThread.StopChecksumCalculator();

        ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));

        // __Modes have changed, clear all caches.
        ClearAllCaches();

        FreeAllCopyBuffers();

        // Clears any abort flag left over, so the next operation in Standard mode is not treated
        // as aborted.
        CancelAbortCurrentOperation();
        return result;
    }

    /// <summary>
    /// Changes disk modes that define how reading and writing are performed.
    /// </summary>
    /// <param name="modes"></param>
    public void ChangeDiskMode(EnumSet<ATADiskMode> modes) {
        if (modes == null) {
            throw new IllegalArgumentException("modes");
        }

        // The set passed in is stored as the same object, not a copy, so later changes made by the
        // caller change the disk's modes.
        __Modes = modes;
    }
    
    @Override
    public void Uninstall() {
        // Only the read thread is stopped here; the writing and common threads keep running.
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
        }
        ClearAllCaches();
    }    
        
    /**
     * Records a write result from the writing side. A full write at the pending LBA clears the
     * pending block, so WriteSectors no longer falls back to it.
     */
    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        synchronized (__WritingCache) {
            if (IsLastNotWrittenBlockWasWritten(LBA, result)) {
                __LastNotWrittenLBA = -1;
                __LastNotWrittenData = null;
            }
            __WritingCache.add(result);
        }
    }    
    
    /**
     * Takes a snapshot of the collected results together with whether the writing thread is still
     * busy, then empties the list in the same locked step so no result is reported twice.
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
        SCSIWritingResultSet result = null;
        synchronized (__WritingCache) {
            SCSIResultWithData[] resultsWithData = (SCSIResultWithData[]) Helper.ConvertToArray(__WritingCache,SCSIResultWithData.class);
            result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
            __WritingCache.clear();
        }
        return result;
    }
        
    public int OpenDevice(boolean readMode, boolean writeMode) {
        throw new UnsupportedOperationException("Not used method");
    }
    
    public void Close(int deviceId) {
        if (deviceId < 0) {
            return;
        }
        
        // The static lock keeps native closes from different disks from overlapping.
        synchronized (__OpenCloseDeviceLockObject) {
            Native.CloseDevice(deviceId);
            __DeviceHandle = -1;
        }
    }
    
    /**
     * In target imaging mode byteData is not written. The method waits up to about 3000 ms for
     * this block in __SectorsToWrite, hands it to the writing thread and returns scsiOk with
     * LBCount times 512 bytes at once; e.g. 256 sectors report 131072 bytes. The real outcome
     * arrives later through AddWrittenSectorToCache. In other modes the write runs on the common
     * thread and the call waits for it.
     */
    public SCSIResultWithData WriteSectors(
            byte[] byteData, 
            long LBA, 
            int LBCount)
        throws ATADeviceException {
            
        SCSIResultWithData result;
        WriteSectorsCommand command;
        
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            int patience;

            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
            CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);

            patience = 0;
            while ((readingBuffer == null) && (patience < 3000)) {
                Helper.ThreadSleep(1);
                readingBuffer = __SectorsToWrite.get(blockOfSectors);
                patience++;
            }

            // Removed even when it was not found, so a late arrival under this key is dropped.
            __SectorsToWrite.remove(blockOfSectors);

            if (readingBuffer == null) {
                AtolaLogger.WriteWarning(blockOfSectors.toString() + ". " + "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");

                // With nothing pending either, the block counts as never read and scsiTimeout is
                // returned.
                if (__LastNotWrittenData == null) {
                    AtolaLogger.WriteInfo("Block of sectors was not read: "
                        + "LBA - "
                        + LBA
                        + ", LBCount = " + LBCount);                    
                    return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                }

                // The pending block becomes the buffer for this call and the pending marker is
                // cleared.
                readingBuffer = __LastNotWrittenData;
                __LastNotWrittenData = null;
                __LastNotWrittenLBA = -1;
            } else {
                __LastNotWrittenData = readingBuffer;
                __LastNotWrittenLBA = LBA;
            }
            
            // Only one write runs at a time. Power is checked after every 400 ms round of waiting,
            // and power loss restarts the threads and returns the power result.
            while (__WritingThread.IsWritingNow()) {
                boolean isWritingNow = WaitWritingOptimized();

                if (isWritingNow) {
                    SCSIResult scsiResult = GetPowerOnChannel();

                    if (scsiResult != SCSIResult.scsiOk) {
                        RestartThreads();
                        return new SCSIResultWithData(scsiResult, 0);
                    }
                }
            }
            SetWritingCommand(readingBuffer, LBA, LBCount);
            __WritingThread.SetCommand(__WritingCommand);
            // The busy flag is set before the notify, so waiters see the write as started even
            // before the thread wakes.
            __WritingThread.SetWritingNow();
            synchronized (__WritingMonitor) {
                __WritingMonitor.notify();
            }
            result = new SCSIResultWithData(SCSIResult.scsiOk, __WritingCommand.LBCount() * 512);
        } else {
            command = __Factory.CreateWriteSectorsCommand(byteData, LBA, LBCount, 10000);
             
            SCSIResult scsiResult = SCSIResult.scsiError;
            try {
                // The flag is cleared in finally, so IsDiskWriting does not stay true after an
                // exception.
                __IsWritingUsingOtherThreads = true;
                scsiResult = RunInCommonThread(command);
            } finally {
                __IsWritingUsingOtherThreads = false;
            }

            // Power loss and abort return a result without data instead of the command's own
            // result.
            if ((scsiResult==SCSIResult.sourcePowerOff) 
                    || (scsiResult==SCSIResult.targetPowerOff)
                    || (scsiResult==SCSIResult.scsiAborted)) {
               return new SCSIResultWithData(scsiResult, 0);
            }

            result = (SCSIResultWithData)command.Result();            

            // Writes that bypass the writing thread are still fed to the checksum while it is
            // being calculated.
            if (__WritingThread.IsChecksumBeingCalculated()) {
                __WritingThread.UpdateHashCalculation(command);
            }
        }

        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    /**
     * Always synchronous on the common thread: it ignores the disk modes and does not update the
     * hash.
     */
    public SCSIResultWithData WriteSectors(
            CopyBuffer copyBuffer, 
            long LBA,
            int LBCount,
            int timeout) 
            throws ATADeviceException {
        
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
                
        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
        SCSIResult scsiResult = SCSIResult.scsiError;

        try {
            __IsWritingUsingOtherThreads = true;
            scsiResult = RunInCommonThread(command);
        } finally {
            __IsWritingUsingOtherThreads = false;
        }       
        if ((scsiResult==SCSIResult.sourcePowerOff)
                || (scsiResult==SCSIResult.targetPowerOff)
                || (scsiResult==SCSIResult.scsiAborted)) {
            return new SCSIResultWithData(scsiResult, 0);
        }
        SCSIResultWithData result = (SCSIResultWithData) command.Result();
        
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }
        return result;
    }

    /**
     * CAREFUL!!! This method was created for imaging modes and ignores the disk mode and the read cache.
     * Normal method is ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut)
     * @param LBA
     * @param LBCount
     * @param mode
     * @param timeOut
     * @return CopyBuffer 
     */
    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut)
        throws ATADeviceException{
        // Passing false for useAtaDiskMode skips the read cache and the postponed check, and the
        // result is not routed by mode.
        return ReadSectors(LBA, LBCount, mode, timeOut, false, false,1);
    }

    /**
     * CAREFUL!!! This method was created for imaging modes and ignores the disk mode and the read cache.
     * Normal method is ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut)
     * @param LBA
     * @param LBCount
     * @param mode
     * @param timeOut
     * @param allocationCount
     * @return CopyBuffer
     */
    public CopyBuffer ReadSectorsIgnoringDiskMode(
            long LBA, 
            int LBCount, 
            IOMode mode, 
            int timeOut, 
            int allocationCount)
        throws ATADeviceException{
        
        return ReadSectors(LBA, LBCount, mode, timeOut, false, false, allocationCount);
    }

    /**
     * Method for usual reading
     * @param LBA
     * @param LBCount
     * @param mode
     * @param timeOut
     * @return CopyBuffer
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut)
            throws ATADeviceException{
        // Uses the disk mode and the read cache, without READ LONG and with allocation count 1.
        return ReadSectors(LBA, LBCount, mode, timeOut, true, false, 1);
    }

    /**
     * Full-featured method
     * @param LBA
     * @param LBCount
     * @param mode
     * @param timeOut
     * @param useAtaDiskMode
     * @param useReadLong
     * @param allocationCount
     * @return CopyBuffer
     */
    public CopyBuffer ReadSectors(
            long LBA,
            int LBCount,
            IOMode mode,
            int timeOut,
            boolean useAtaDiskMode,
            boolean useReadLong,
            int allocationCount)
            throws ATADeviceException{
        
        CopyBuffer copyBuffer;
        
        // A pending abort is consumed here: the flag is cleared and an aborted result is returned
        // without reading.
        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }

        if (IsAborted()) {
            CancelAbortCurrentOperation();
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
        }

        if (useAtaDiskMode) {
            copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);
            
            if (copyBuffer != null) {
                // A free buffer from the cache carries no data, so Postponed is returned instead.
                if (copyBuffer.IsFree()) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                } 
                return copyBuffer;
            } 

            if (__Modes.contains(ATADiskMode.ImagingSourceToHost)
                && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                
                BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
                // The postponed entry is removed either way. If the prefetch has delivered the
                // block to the listener, the caller gets Postponed rather than reading it again.
                Boolean wasBlockRead = __PostponedReadBlocks.get(block);
                __PostponedReadBlocks.remove(block);
                if ((wasBlockRead != null) && wasBlockRead) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed,0));                    
                }                
            }
        }

        ReadSectorsCommand command = __Factory.CreateReadSectorsCommand(useAtaDiskMode, LBA, LBCount, mode, timeOut, useReadLong, allocationCount);

        try {
            // The cache thread holds this lock while it reads a block, so this call waits for that
            // read to finish. The cache is then checked again, because the block just read may be
            // the one wanted.
            synchronized (__ReadInCacheThread.Lock()) {            
                if (useAtaDiskMode) {
                    copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);
                    if (copyBuffer != null) {
                        return copyBuffer;
                    }
                }

                __IsReadingUsingCommonThread = true;
                SCSIResult scsiResult = RunInCommonThread(command);

                // The result is processed before the power check, so the last read result and the
                // routing are updated even when power loss or abort is returned.
                copyBuffer = ProcessReadingResult(command, LBA, LBCount, useAtaDiskMode);

                if ((scsiResult==SCSIResult.sourcePowerOff) || 
                        (scsiResult==SCSIResult.targetPowerOff) ||
                        (scsiResult==SCSIResult.scsiAborted)) {                
                   return new CopyBuffer(new SCSIResultWithData(scsiResult, 0));
                }
                
            }
        } finally {
            __IsReadingUsingCommonThread = false;
        }
        
        // A successful direct read starts any planned prefetch, so the next block is read while
        // the caller handles this one.
        if (copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk) {
            PerformReadingInCache(timeOut);
        }

        // An exception captured by the command is rethrown as ATADeviceException after the buffer
        // has been routed.
        if (copyBuffer.Result().Exception() != null) {
            throw new ATADeviceException(copyBuffer.Result().Exception());
        }
        
        return copyBuffer;
    }            

    /// <summary>
    /// If command corresponds to factory, can reuse it. 
    /// Otherwise command should be disposed and created again.
    /// </summary>
    /// <param name="command"></param>
    /// <returns></returns>
    @Override
    public abstract boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    @Override
    public abstract boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);

    public void SetCommandFactory(IReadWriteCommandFactory factory) {
        __Factory = factory;
    }

    public IReadWriteCommandFactory GetCommandFactory() {
        return __Factory;
    }    
    
    /**
     * Returns an empty map when no writing thread exists, e.g. after the protected constructor.
     */
    public Map<Long, Integer> FlushSignatureFinderResults() {
        if (__WritingThread != null) {
            return __WritingThread.FlushSignatureFinderResults();
        }
        return new HashMap<Long, Integer>();
    }

    public void SetBlockReadInCacheListener(IBlockReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        
        __BlockReadInCacheListener = listener;
    }
    
    public IBlockReceivedListener BlockReadInCacheListener() {
        return __BlockReadInCacheListener;
    }    
    
    /**
     * Sets the same flag that WriteSectors sets and clears, so IsDiskWriting reports true while it
     * is set.
     */
    public void SetWritingMode(boolean value) {
        __IsWritingUsingOtherThreads = value;
    }
    
    @Override
    public void Stop() {
        // The threads are stopped before the handle is closed, so no worker is left running on a
        // closed device.
        StopAllThreads();
        Close(__DeviceHandle);        
    }
    
    public void SetByteBufferUsageMode() {
        __IsInByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode() {
        __IsInByteBufferUsageMode = false;
    }

    public boolean IsInByteBufferUsageMode() {
        return __IsInByteBufferUsageMode;
    }
    
    public boolean IsInAnyImagingMode() {
        return (__Modes.contains(ATADiskMode.ImagingSourceToTarget) || __Modes.contains(ATADiskMode.ImagingSourceToHost));
    }

    public boolean IsInImagingSourceToTargetMode() {
        return (__Modes != null) && __Modes.contains(ATADiskMode.ImagingSourceToTarget);
    }

    public boolean IsInImagingSourceToHostMode() {
        return (__Modes != null) && __Modes.contains(ATADiskMode.ImagingSourceToHost);
    }
    
    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
    }

    /**
     * Checks GPIO power for this channel, trying once more before reporting it off. Target
     * channels are checked by channel index, source channels through the single source power
     * query. While the disk is reading or writing it sleeps 1 ms, so polling loops that call this
     * pause between checks.
     */
    public SCSIResult GetPowerOnChannel() {

        boolean boolResult = false;

        if (__Channel.IsTarget()) {
            boolResult = GPIOMediator.Instance().DevicePower(__Channel.Index());
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().DevicePower(__Channel.Index());
            }
            
            if (!boolResult) {
                return SCSIResult.targetPowerOff;
            }
        } else {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().SourceDevicePower();
            }

            if (!boolResult) {
                return SCSIResult.sourcePowerOff;
            }
        }

        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(1);
        }

        return SCSIResult.scsiOk;
    }

    public String SerialNumber()  {
        byte[] serialNumberBytes = new byte[20];
        // IDENTIFY bytes 20 to 39 hold the serial number. ATA strings store two characters per
        // word with the first character in the high byte, so the swap turns raw "eDiv" into
        // "Devi".
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);
        String result = new String(serialNumberBytes).trim();
        return result;
    }    
    
    public String Model() {
        byte[] bytes = new byte[40];
        // Model string at IDENTIFY bytes 54 to 93, word-swapped like the serial number.
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        String result = new String(bytes).trim();
        return result;
    }     
    
    public String FirmwareRevision() {
        byte[] bytes = new byte[8];
        // Firmware revision at IDENTIFY bytes 46 to 53, word-swapped like the serial number.
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        String result = new String(bytes).trim();
        return result;
    }    
    
    public String ToModelString() {
        
        String model = Model();
        
        // An empty model gives an empty string, without firmware or serial.
        if ((model == null) || model.isEmpty() ) {
            return "";
        }        

        return model + ", " + FirmwareRevision() + ", " + SerialNumber();
    }   
        
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ATADisk)) {
            return false;
        }

        ATADisk other = (ATADisk) obj;

        // Two disks are equal when model, firmware revision and serial number all match, whatever
        // their channel or location.
        boolean result = other.Model().equals(Model())
                && other.FirmwareRevision().equals(FirmwareRevision())
                && other.SerialNumber().equals(SerialNumber());
        
        return result;
    }
    
    public boolean MustUnreadableSectorsBeWritten() {
        // A zero-length pattern turns off filling unreadable blocks in
        // AddSectorsToWriteForTargets.
        return __UnreadableSectorsPattern.length() > 0;
    }
    
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("pattern");
        }

        __UnreadableSectorsPattern = pattern;
    }
    
    /// <summary>
    /// Cleans caches to which ReadInCache and Writing threads access.
    /// </summary>
    public void ClearCaches() {
        // Unlike ClearAllCaches, this leaves the writing cache, the postponed blocks, the shared
        // static buffer and the writing thread's state as they are.
        synchronized (__ReadingCache) {
            __ReadingCache.clear();
        }
        synchronized (__SectorsToWrite) {
            __SectorsToWrite.clear();
        }

        AtolaLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
    }            
    
    public int DoReadSectors(
            ByteBuffer buffer,
            int deviceId,
            boolean LBA48Supported,
            boolean useDMA, 
            long LBA,
            int LBCount,
            int timeout) {
        
        // Passes a sector size of 512 bytes to the native pass-through read.
        return Native.ReadPassThrough(buffer, deviceId, LBA48Supported,useDMA, LBA, LBCount, 512, timeout);
    }        
    
    public int DoWriteSectors(
            ByteBuffer buffer,
            int deviceId,
            boolean LBA48Supported,
            long LBA,
            int LBCount) {
        
        // Passes a sector size of 512 bytes to the native SCSI write.
        return Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, 512);
    }
    
    public void EnableSignatureFinder(byte[] signatureTree) {
        if (signatureTree == null) {
            throw new IllegalArgumentException("signatureTree");
        }

        // Any previous signature tree is disabled before the new one is enabled.
        DisableSignatureFinder();

        if (__WritingThread != null) {
            __WritingThread.EnableSignatureFinder(signatureTree);
        }
    }    
    
    public void DisableSignatureFinder() {
        if (__WritingThread != null) {
            __WritingThread.DisableSignatureFinder();
        }
    }    
       
    public void SetLastReadResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        // PlanReadingInCache checks this result before it starts prefetching.
        __LastReadResult = new SCSIResultWithData(result, 0);
    }
    
    public void SetLastWriteResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastWriteResult = new SCSIResultWithData(result, 0);
    }
    
    public SCSIResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public SCSIResultWithData LastWriteResult() {
        return __LastWriteResult;
    }      
    
    public void SetPower(boolean value) {
        // Only source channels have their power switched here; for a target channel the call does
        // nothing.
        if (!Channel().IsTarget()) {
            GPIOMediator.Instance().SetSourceDevicePower(value);
        }        
    }
    
    public void FreeAllCopyBuffers() {
        // Buffers are released for each owner in turn: the disk itself and its three worker
        // threads.
        CopyBufferManager.Instance().FreeAll(this);
        CopyBufferManager.Instance().FreeAll(__ReadInCacheThread);
        CopyBufferManager.Instance().FreeAll(__CommonThread);
        CopyBufferManager.Instance().FreeAll(__WritingThread);
    }
    
    public byte ImagingTargetMask() {
        return __ImagingTargetMask;
    }    
    
    /**
     * One allocation per target disk, one for host mode and one for each hash calculator after the
     * first. For example, mask 3 (two targets), host mode and 3 calculators give 2 + 1 + 2 = 5.
     */
    public int ImagingTotalAllocationCount() {
        int unitTargetCount = ImagingUnitTargetCount();

        int hostCount = __Modes.contains(ATADiskMode.ImagingSourceToHost) ? 1 : 0;

        // Every calculator beyond the first needs its own allocation.
        int extraCalculatorCount = (__ImagingCalculatorsCount > 0) ? (__ImagingCalculatorsCount - 1) : 0;

        return unitTargetCount + hostCount + extraCalculatorCount;
    }

    public int ImagingUnitTargetCount() {
        return Integer.bitCount(__ImagingTargetMask);
    }
    
    public void AddSectorsToWrite(BlockOfSectors block, CopyBuffer copyBuffer) {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (copyBuffer.IsFree()) {
            throw new IllegalArgumentException("copyBuffer.IsFree()");
        }

        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        // A second block with an equal key replaces the earlier buffer.
        __SectorsToWrite.put(block, copyBuffer);
    }    
    
    public CopyBuffer TakeBlockFromReadCache(BlockOfSectors block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        CopyBuffer result = null;
        // Returns null at once when the cache is empty, without searching for the block.
        if (__ReadingCache.isEmpty()) {
            return null;
        }
        result = TakeOut(block);
        return result;
    }    
    
    public void PerformReadingInCache(int timeOut){
        
        // Does nothing unless a planned command exists and has not been run yet.
        if ((__PlannedCacheReadCommand == null) || !__PlannedCacheReadCommand.IsNew()) {
            return;
        }

        __ReadInCacheThread.SetTimeout(timeOut);
        // The flag is set before the notify, so the thread's wait loop sees it whether it is
        // already waiting or checks the flag next.
        __ReadInCacheThread.SetReadingAllowed();
        synchronized (__ReadInCacheMonitor) {
            __ReadInCacheMonitor.notify();
        }
    }         
    
    
    public static CopyBuffer ReadBufferToBeSent() {
        return __ReadBufferToBeSent;
    }
    
    public void SetControllers(ATAController[] controllers) {
        if (controllers == null) {
            throw new IllegalArgumentException("controllers");
        }

        __Controllers = controllers;
    }    
    
    /// <summary>
    /// Checks if callee thread is a ReadInCache thread.
    /// </summary>
    /// <returns></returns>
    public boolean IsReadInCacheThread() {
        // True only when called on a ReadInCacheThread, whichever disk owns it.
        return Thread.currentThread() instanceof ReadInCacheThread;
    }

    /// <summary>
    /// Returns cached last read sector for refreshing hex viewer.
    /// </summary>
    /// <returns></returns>
    public BlockWithData GetLastSectorForHexViewer() {
        return __LastReadSectorForHexViewer;
    }
    
    /** Send ATA command READ NATIVE MAX ADDRESS EXT to disk
    * 
    * @return ATA RESULT AND VALUE (if command won't execute with an error)
    */
    @Override
    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    /** Send ATA command READ NATIVE MAX ADDRESS  to disk
    * 
    * @return ATA RESULT AND VALUE (if command won't execute with an error)
    */
    @Override
    public abstract ATAResultWithData ReadNativeMaxAddress();
    
    @Override
    public String toString() {
        return Model() + " / " + SerialNumber();
    }            
    
    
    /**
    Reads a long sector: uses the LBA28 READ LONG command where allowed, otherwise the SCT command.
    @param lba Logical Block Address
    @param timeout timeout to wait end of command
    @return ATA RESULT
    */
    public ATAResultWithData ReadLong(long lba, int timeout) {        
        // Negative timeouts and LBAs are rejected before any command is sent.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        // The old READ LONG is allowed when the drive lacks SCT or LBA48 support.
        boolean allowOldReadLong = !SCTSupported() || !LBA48Supported();

        // 0x0FFFFFFF is the highest LBA28 address. Higher LBAs, or a failed old READ
        // LONG, go through SCT.
        if (allowOldReadLong && (lba <= 0x0FFFFFFFL)) {
            // For example, LBA 0x10000000 skips this branch and goes straight to SCT; LBA 5 tries
            // READ LONG first and falls back to SCT only if it fails.
            ATAResultWithData res = ReadLongLBA28(lba, timeout);
            if (res.Result() == ATAResult.ataOk) {
                return res;
            }
        }
        
        return ReadLongSCT(lba, timeout);
    }
    
    /**
     * Writes two sectors of random data with an SCT long write to make the drive area unreadable.
     * @param lba
     * @param timeout
     * @return 
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {

        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        // Fills two 512-byte sectors with random bytes and writes them with WriteLongSCT.
        Random r = new Random();
        byte[] data = new byte[512 * 2];
        r.nextBytes(data);

        return WriteLongSCT(lba, data, 2, timeout);
    }    
    
    public ATAResult WaitBeforeReadWrite() {
        // Waits up to 5000 for the drive to become ready; any failure is reported as
        // ataRDYTimeout.
        ATAResult waitRes = WaitRDY(5000);
        if (waitRes != ATAResult.ataOk) {
            return ATAResult.ataRDYTimeout;
        }
        return waitRes;
    }    
    
    /**
     * Returns unique identification string by which the disk can be printed on screen
     * @return String
     */
    public String GetInformationId() {
        // The channel index as text, also used to name the worker threads.
        return Integer.toString(Channel().Index());
    }    
    
    public boolean IsBusy() {
        return false;
    }

    /**
     * Thread that reads the planned block from the disk into __ReadingCache.
     * Waits until reading is allowed before each block.
     */
    protected class ReadInCacheThread extends Thread {
        /**
         * Volatile, because Stop sets it from another thread while run reads it.
         */
        private volatile boolean __Stopped;
        /**
         * This flag is both permission and busy indicator: IsReadingNow returns it, so reading
         * counts as in progress from SetReadingAllowed until run clears the flag after the block.
         */
        private volatile boolean __IsReadingAllowed;
        /**
         * Held while a block is read; ReadSectors takes the same lock to wait for the read and
         * then look in the cache.
         */
        private final Object __ReadInCacheLock;

        private ReadInCacheThread() {
            super("ReadInCache - " + GetInformationId());
            __Stopped = false;
            __IsReadingAllowed = false;
            __ReadInCacheLock = new Object();
        }

        private Object Lock() {
            return __ReadInCacheLock;
        }
        
        /**
         * Routes a prefetched block by mode. In target mode it goes into the reading cache for the
         * source's own ReadSectors, which later queues it on the targets. In host-only mode it
         * goes to the listener and any postponed entry is marked delivered. Standard mode also
         * stores it in the cache.
         */
        private void PutBlockToReadCache(
                BlockOfSectors block,
                CopyBuffer result) {
                
            if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                __ReadingCache.put(block, result);
            } else {
                if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
                    if (result == null) {
                        throw new UnsupportedOperationException("CopyBuffer.Result() == null");
                    }

                    if (__PostponedReadBlocks.containsKey(block)) {
                        __PostponedReadBlocks.put(block, true);
                    }
             
                    __BlockReadInCacheListener.Received(result, block);
                }
            }
            if (__Modes.contains(ATADiskMode.Standard)) {
                __ReadingCache.put(block, result);
            }
            RefreshHexViewerSector(result, block.LBA());
        }
      
        private void WaitReadInCacheMonitor() throws InterruptedException {
            
            synchronized (__ReadInCacheMonitor) {
                // The loop guards against wakeups that come before reading is allowed. Each
                // 5-second timeout while idle stops the hex viewer timer, so the next good read is
                // copied at once.
                while (!__IsReadingAllowed) {
                    __ReadInCacheMonitor.wait(5000);
                    if (__LastReadSectorUpdateTimer.isRunning()) {
                        __LastReadSectorUpdateTimer.stop();
                    }
                }
            }
        }        

        public void Stop() {

            __Stopped = true;
            // Also allows reading, so a thread waiting in WaitReadInCacheMonitor leaves its loop
            // and then sees the stop flag.
            __IsReadingAllowed = true;
        }

        public void SetTimeout(int timeOut) {
            // Requires a planned command; PerformReadingInCache checks for one before calling
            // this.
            __PlannedCacheReadCommand.SetTimeout(timeOut);
        }

        public void SetReadingAllowed() {
            __IsReadingAllowed = true;
        }

        public boolean IsReadingNow() {
            return __IsReadingAllowed;
        }
            
        @Override
        public void run() {
            // Each pass waits for permission, reads the planned block once and hands the result to
            // PutBlockToReadCache. The finally block marks the command old and clears the busy
            // flag, even on continue or break.
            CopyBuffer result;
            BlockOfSectors block;

            while (!__Stopped) {
                
                try {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex) {
                    break;
                }

                // A stop request also sets the permission flag, so it is checked again right after
                // waking.
                if (__Stopped) break;

                if ((__PlannedCacheReadCommand == null) || !__PlannedCacheReadCommand.IsNew()) {
                    continue;
                }
                
                block = new BlockOfSectors(
                    __PlannedCacheReadCommand.LBA(), 
                    __PlannedCacheReadCommand.LBCount());

                try {
                    
                    synchronized (__ReadInCacheLock) {                        
                        // In imaging modes a block that was just read directly is not read again;
                        // continue still passes through finally, which marks the command old.
                        if (IsAlreadyReadBlock(__PlannedCacheReadCommand.LBA(), __PlannedCacheReadCommand.LBCount())
                            && IsInAnyImagingMode()) {
                            continue;
                        }
                        
                        __PlannedCacheReadCommand.run();
                        
                        // A stop during the read drops its result instead of caching it.
                        if (__Stopped) {
                            break;
                        }
                        
                        result = (CopyBuffer)__PlannedCacheReadCommand.Result();
                        
                        PutBlockToReadCache(block, result);
                    }

                } catch (Exception e) {
                    Object operationResult = __PlannedCacheReadCommand.Result();
                    
                    try {
                        // If the command left a result it is only logged. Otherwise a one-unit
                        // buffer marked scsiLinuxDeviceDisabled is cached, so a caller waiting for
                        // this block gets an answer.
                        if (operationResult != null) {
                            CopyBuffer exceptionBuffer = (CopyBuffer)operationResult;
                            AtolaLogger.WriteError("ReadInCache: " + e.getMessage());
                        } else {
                            CopyBuffer exceptionBuffer = CopyBufferManager.Instance().Allocate(1, this);
                            exceptionBuffer.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0),0);
                            PutBlockToReadCache(block, exceptionBuffer);
                        } 
                    } catch (CopyBufferAllocationException ex) {
                        AtolaLogger.WriteCritical(ex);
                    }
 
                } finally {
                    if (__PlannedCacheReadCommand != null) {
                        // Marking the command old keeps PerformReadingInCache and this loop from
                        // running it a second time.
                        __PlannedCacheReadCommand.MakeOld();
                    }
                    
                    // Clearing the flag ends IsReadingNow and sends the thread back to wait for
                    // the next plan.
                    __IsReadingAllowed = false;
                }
            }
        }        
    }    
    
}
