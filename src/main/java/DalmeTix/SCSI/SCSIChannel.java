/*
 * Builds 16-byte SCSI ATA PASS-THROUGH command blocks that carry ATA commands to a disk Linux
 * exposes as a /dev/sd device, and tracks that disk on a one-device channel. WaitRDY polls the
 * recognizer until disk letters appear and stores them in __DiskLetters. NativeTestUnitReady and
 * subclasses use those letters to name the device node. Every Create* helper goes through
 * CreateATACommandHeader, which fixes bytes 0 to 2, and then fills the ATA register bytes 3 to 14.
 * Device slot 0 holds the current disk, and ClearDisk resets it to an unknown device.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public class SCSIChannel extends HDDChannel {

    /**
     * Byte positions of the ATA registers inside the 16-byte CDB; high and low halves of each
     * 48-bit register alternate, so the LBA bytes are not stored in order of significance.
     */
    protected static final int FEATURES_HIGH_CDB_INDEX = 3;
    protected static final int FEATURES_LOW_CDB_INDEX = 4;
    protected static final int SECTOR_COUNT_HIGH_CDB_INDEX = 5;
    protected static final int SECTOR_COUNT_LOW_CDB_INDEX = 6;
    protected static final int ATA_LBA_31_24_CDB_INDEX = 7;
    protected static final int ATA_LBA_7_0_CDB_INDEX = 8;
    protected static final int ATA_LBA_39_32_CDB_INDEX = 9;
    protected static final int ATA_LBA_15_8_CDB_INDEX = 10;
    protected static final int ATA_LBA_47_40_CDB_INDEX = 11;
    protected static final int ATA_LBA_23_16_CDB_INDEX = 12;
    protected static final int DEVICE_CDB_INDEX = 13;
    protected static final int COMMAND_CDB_INDEX = 14;
    /**
     * Suffix after /dev/sd for the attached disk, for example "b" for /dev/sdb; null or empty
     * means no block device has been found yet.
     */
    protected String __DiskLetters;
    /**
     * The %d takes the SCSI host number; the three zeros are the channel, target and LUN written
     * to that host's sysfs scan file.
     */
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";
    protected final ByteBuffer __SectorBuffer = ByteBuffer.allocateDirect(512);
    /**
     * 2097152 bytes is 2 MiB; handed out by CopyBuffer().
     */
    protected final CopyBuffer __Buffer = new CopyBuffer(2097152);

    public SCSIChannel(ATAController controller, 
            byte channelIndex,
            PortCommutation portCommutation) {
        super(controller, 
                portCommutation,
                channelIndex);
    }

    public void RegisterInLinux() {
    }

    /**
     * Returns ataOk at once if the recognizer already reports letters, before any timer is set up.
     * Otherwise a 1 ms timer task counts elapsed milliseconds into __Counter while the disk is
     * re-queried every 50 ms. With millis 1000 that is about 20 polls before ataRDYTimeout.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        __DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);
        if ((__DiskLetters != null) && !__DiskLetters.isEmpty()) {
            return ATAResult.ataOk;
        }
        // The lock is held for the whole wait, so another caller locking the same timer cannot
        // reset __Counter or purge the task mid-wait.
        synchronized (__Timer) {
            __Counter = 0;
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    __Counter++;
                }
            };
            // No delay and a 1 ms period, so __Counter approximates elapsed milliseconds; the real
            // rate depends on timer scheduling.
            __Timer.schedule(timerTask, 0, 1);
            __DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);
            try {
                while (((__DiskLetters == null) || __DiskLetters.isEmpty()) && (__Counter <= millis)) {
                    // Abort is checked once per poll, so it is noticed within about one 50 ms
                    // sleep.
                    if (IsAborted()) {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                    Helper.ThreadSleep(50);
                    __DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);
                }
                // Letters found on the last poll win even if the count has already passed millis.
                if ((__Counter > millis) && ((__DiskLetters == null) || __DiskLetters.isEmpty())) {
                    return ATAResult.ataRDYTimeout;
                }
            }
            finally {
                // Runs on every exit, abort included, so the periodic task stops counting and is
                // removed from the timer queue.
                timerTask.cancel();
                __Timer.purge();
            }
            return ATAResult.ataOk;
        }
    }

    /**
     * Only slot 0 is used by this channel's code.
     */
    public ATADevice Device() {
        return __Devices[0];
    }

    /**
     * The cast assumes slot 0 holds a SCSIDisk; any other device type there throws
     * ClassCastException.
     */
    public SCSIDisk Disk() {
        return (SCSIDisk)Device();
    }

    public void ClearDisk() {
        __Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, (byte) -1);
    }

    /**
     * 28-bit form: LBA bits 27..24 also go into the device byte, so lba 0x0ABCDEF1 gives device
     * byte 0xEA.
     */
    public static byte[] Create28BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount) {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, false, useDMA);
    }

    /**
     * Builds a command at LBA 0 without DMA; a null ataCommand or sectorCount throws
     * NullPointerException on unboxing.
     */
    public static byte[] Create28BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, (long)0, sectorCount, false, false);
    }

    /**
     * Resolves to the (Byte, DataDirection, Integer) overload, giving a non-data command with
     * count 0.
     */
    public static byte[] Create28BitCommand(byte ataCommand) {
        return Create28BitCommand(ataCommand, DataDirection.ddNone, 0);
    }

    /**
     * Resolves to the boxed three-argument overload: non-data, count 0, extend bit set.
     */
    public static byte[] Create48BitCommand(byte ataCommand) {
        return Create48BitCommand(ataCommand, DataDirection.ddNone, 0);
    }

    public static byte[] Create48BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount) {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, true, useDMA);
    }

    public static byte[] Create48BitCommand(Byte ataCommand, Integer features, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, features, dataDirection, (long)0, sectorCount, true, false);
    }

    public static byte[] Create48BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, (long)0, sectorCount, true, false);
    }

    /**
     * Splits each value into its CDB bytes. With 48-bit lba 0x123456789A, byte 8 is 0x9A, byte 10
     * is 0x78, byte 12 is 0x56, byte 7 is 0x34, byte 9 is 0x12, byte 11 is 0x00 and the device
     * byte is 0xE0. A sectorCount of 256 gives byte 5 0x01 and byte 6 0x00. Upper LBA bytes are
     * written in 28-bit mode too. Null features, lba or sectorCount throws NullPointerException.
     */
    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba, Integer sectorCount, boolean isLba48, boolean useDMA) {
        byte[] cdb = CreateATACommandHeader(dataDirection, isLba48, useDMA);
        cdb[FEATURES_HIGH_CDB_INDEX] = (byte)((features >> 8) & 0xff);
        cdb[FEATURES_LOW_CDB_INDEX] = (byte)(features & 0xff);
        cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte)((sectorCount >> 8) & 0xff);
        cdb[SECTOR_COUNT_LOW_CDB_INDEX] = (byte)(sectorCount & 0xff);
        cdb[ATA_LBA_31_24_CDB_INDEX] = (byte)((lba >> 24) & 0xff);
        cdb[ATA_LBA_7_0_CDB_INDEX] = (byte)(lba & 0xff);
        cdb[ATA_LBA_39_32_CDB_INDEX] = (byte)((lba >> 32) & 0xff);
        cdb[ATA_LBA_15_8_CDB_INDEX] = (byte)((lba >> 8) & 0xff);
        cdb[ATA_LBA_47_40_CDB_INDEX] = (byte)((lba >> 40) & 0xff);
        cdb[ATA_LBA_23_16_CDB_INDEX] = (byte)((lba >> 16) & 0xff);
        //0xE0: LBA addressing; in 28-bit mode the low nibble carries LBA bits 27..24
        cdb[DEVICE_CDB_INDEX] = (byte)(0xE0 | (isLba48 ? 0 : (byte)((lba >> 24) & 0xf)));
        cdb[COMMAND_CDB_INDEX] = ataCommand;
        return cdb;
    }

    /**
     * Copies two ATA register sets directly. regsHi supplies the high byte of features, count and
     * LBA. regsLo supplies the low bytes plus device (ir6) and command (ir7). The header always
     * has extend set.
     */
    public static byte[] CreateATACommand48Block(ATARegisters regsLo, ATARegisters regsHi, DataDirection dataDirection, boolean useDMA) {
        byte[] cdb = CreateATACommandHeader(dataDirection, true, useDMA);
        cdb[FEATURES_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir1);
        cdb[FEATURES_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir1);
        cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir2);
        cdb[SECTOR_COUNT_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir2);
        cdb[ATA_LBA_31_24_CDB_INDEX] = regsHi.Get(IDERegister.ir3);
        cdb[ATA_LBA_7_0_CDB_INDEX] = regsLo.Get(IDERegister.ir3);
        cdb[ATA_LBA_39_32_CDB_INDEX] = regsHi.Get(IDERegister.ir4);
        cdb[ATA_LBA_15_8_CDB_INDEX] = regsLo.Get(IDERegister.ir4);
        cdb[ATA_LBA_47_40_CDB_INDEX] = regsHi.Get(IDERegister.ir5);
        cdb[ATA_LBA_23_16_CDB_INDEX] = regsLo.Get(IDERegister.ir5);
        cdb[DEVICE_CDB_INDEX] = regsLo.Get(IDERegister.ir6);
        cdb[COMMAND_CDB_INDEX] = regsLo.Get(IDERegister.ir7);
        return cdb;
    }
    
    /**
     * Builds the block with DMA off, then overwrites the device byte with register6, replacing the
     * computed 0xE0 value and any 28-bit LBA nibble.
     */
    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba, Integer sectorCount, boolean isLba48, byte register6) {
        byte[] cdb = CreateATACommandBlock(ataCommand, features, dataDirection, lba, sectorCount, isLba48, false);
        cdb[DEVICE_CDB_INDEX] = register6;
        return cdb;
    }

    /**
     * Protocol follows the SAT pass-through encoding: 4 or 5 for PIO data-in or data-out, 10 or 11
     * for UDMA, 3 for non-data. byte_block 1 with t_length 2 means the transfer length is the
     * sector count in blocks. A direction other than ddIn, ddOut or ddNone throws
     * UnsupportedOperationException.
     */
    public static byte[] CreateATACommandHeader(DataDirection dataDirection, boolean isLba48, boolean useDma) throws UnsupportedOperationException {
        int protocol;
        int t_dir;
        int byte_block;
        int t_length;
        if (dataDirection == DataDirection.ddIn) {
            protocol = useDma ? 10 : 4;
            t_dir = 1;
            byte_block = 1;
            t_length = 2;
        }
        else if (dataDirection == DataDirection.ddOut) {
            protocol = useDma ? 11 : 5;
            t_dir = 0;
            byte_block = 1;
            t_length = 2;
        }
        else if (dataDirection == DataDirection.ddNone) {
            protocol = 3;
            t_dir = 0;
            byte_block = 0;
            t_length = 0;
        }
        else {
            throw (new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection"));
        }
        int ck_cond = 1; //request ATA registers back via check condition
        int extend = (isLba48) ? 1 : 0;
        byte[] cdb = new byte[16];
        cdb[0] = (byte)0x85; //ATA PASS-THROUGH (16)
        // Protocol occupies bits 4..1 and extend bit 0; a PIO data-in 48-bit command gives 0x09.
        cdb[1] = (byte)((protocol << 1) | extend);
        // ck_cond is bit 5, t_dir bit 3 (1 means from device), byte_block bit 2 and t_length bits
        // 1..0. ddIn gives 0x2E and ddNone gives 0x20.
        cdb[2] = (byte)((ck_cond << 5) | (t_dir << 3) | (byte_block << 2) | t_length);
        return cdb;
    }
    
    public CopyBuffer CopyBuffer() {
        return __Buffer;
    }

    /**
     * Does nothing for null or empty letters. Otherwise it sends TEST UNIT READY to /dev/sd plus
     * the letters ("b" gives /dev/sdb) under CommandLock, so it cannot interleave with other
     * commands taken under that lock.
     */
    public void NativeTestUnitReady(String devLetters) {
        if ((devLetters == null) || devLetters.isEmpty()) {
            return;
        }
        synchronized (CommandLock()) {
            Native.TestUnitReady("/dev/sd" + devLetters);
        }
    }

    /**
     * Reports busy only for an ATADisk in slot 0; any other device type counts as idle.
     */
    @Override
    public boolean IsCommandRunning() {
        if (!(this.Device() instanceof ATADisk)) {
            return false;
        }
        return ((ATADisk)this.Device()).IsBusy();
    }
}
