package DalmeTix.IDEBridge;

import DalmeTix.ATADevice;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * The IDE channel behind the board's USB IDE bridge, with a master and a slave disk. Every command
 * goes over the USB mass storage bulk-only transport to the LUN of the disk's location (0 master,
 * 1 slave): a 31-byte CBW carries the command block, the data follows, a 13-byte CSW ends it.
 * ATA commands travel in ATA PASS-THROUGH(16) blocks. After a failed command the bridge's sense
 * data gives the disk's ATA status and error, which ReadStatusImmediate then returns.
 */
public class IDEBridgeChannel extends HDDChannel {
    /**
     * CBW flags: bit 7 set for data from the bridge to the host.
     */
    private static final byte DIRECTION_IN = (byte) 0x80;
    private static final byte DIRECTION_OUT = 0;
    /**
     * "USBC" and "USBS" read as little-endian ints.
     */
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int CBW_SIZE = 31;
    private static final int CSW_SIZE = 13;
    /**
     * CSW bytes 4-7 echo the CBW's tag; byte 12 is the status, 0 when the command passed.
     */
    private static final int CSW_TAG_OFFSET = 4;
    private static final int CSW_STATUS_OFFSET = 12;

    private static final byte REQUEST_SENSE = 0x03;
    private static final byte ATA_PASS_THROUGH_16 = (byte) 0x85;
    private static final byte READ_SECTORS = 0x20;
    private static final byte READ_SECTORS_EXT = 0x24;
    /**
     * ATA PASS-THROUGH protocols (byte 1, bits 1-4).
     */
    private static final int NON_DATA = 3;
    private static final int PIO_DATA_IN = 4;
    private static final int PIO_DATA_OUT = 5;
    /**
     * ATA PASS-THROUGH byte 2 of a data command: the length counts blocks (BYTE_BLOCK) and is in
     * the sector count field (T_LENGTH 2); T_DIR is set for data in.
     */
    private static final int LENGTH_IN_SECTOR_COUNT = 0x06;
    private static final int T_DIR_IN = 0x08;
    /**
     * Device register bit 4 selects the slave.
     */
    private static final int DEV = 0x10;

    /**
     * REQUEST SENSE asks for descriptor format (DESC, byte 1 bit 0). The first descriptor starts
     * at byte 8; the ATA Status Return descriptor (code 9) has the error at its byte 3 and the
     * status at its byte 13.
     */
    private static final int SENSE_SIZE = 32;
    private static final int SENSE_DESCRIPTOR = 8;
    private static final byte ATA_STATUS_RETURN = 0x09;
    private static final int ATA_RETURN_ERROR = SENSE_DESCRIPTOR + 3;
    private static final int ATA_RETURN_STATUS = SENSE_DESCRIPTOR + 13;

    /**
     * Milliseconds for TEST UNIT READY and REQUEST SENSE, and between the tries of WaitRDY.
     */
    private static final int STATUS_TIMEOUT = 1000;
    private static final int WAIT_STEP = 10;

    private final ByteBuffer __Cbw = ByteBuffer.allocateDirect(CBW_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer __Csw = ByteBuffer.allocateDirect(CSW_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer __Sense = ByteBuffer.allocateDirect(SENSE_SIZE);
    private int __Tag;
    private volatile boolean __IsCommandRunning;

    public IDEBridgeChannel(HDDController controller, byte index) {
        super(controller, PortCommutation.IDE, index);
    }

    private static byte Lun(ATADeviceLocation location) {
        return (byte) location.ordinal();
    }

    public void SetSlaveDevice(ATADevice device) {
        __Devices[ATADeviceLocation.dlSlave.ordinal()] = Preconditions.checkNotNull(device);
    }

    /**
     * Runs one command block on the disk at lun: the CBW, then dataLength bytes into buffer
     * (direction 0x80) or out of it when useDataPhase, then the CSW. The data phase may take
     * transferTimeout ms, the CSW commandTimeout ms (the bridge sends it when the disk is done).
     * lun addresses the disk at location. One command at a time uses the bridge.
     */
    public synchronized BotCommandResultWithData RunBotCommand(boolean useDataPhase, byte[] cdb, byte direction, byte lun, int dataLength,
            int transferTimeout, int commandTimeout, ByteBuffer buffer, ATADeviceLocation location) {
        final int length = useDataPhase ? dataLength : 0;
        __IsCommandRunning = true;
        try {
            __Cbw.clear();
            __Cbw.putInt(CBW_SIGNATURE).putInt(++__Tag).putInt(length).put(direction).put(lun).put((byte) cdb.length).put(cdb);
            while (__Cbw.hasRemaining()) {
                __Cbw.put((byte) 0);
            }
            int transferred = Native.BulkOut(__Cbw, CBW_SIZE, transferTimeout);
            int dataTransferred = 0;
            if (transferred >= 0 && length > 0) {
                transferred = (direction == DIRECTION_IN)
                        ? Native.BulkIn(buffer, length, transferTimeout)
                        : Native.BulkOut(buffer, length, transferTimeout);
                dataTransferred = Math.max(transferred, 0);
            }
            if (transferred >= 0) {
                transferred = Native.BulkIn(__Csw, CSW_SIZE, commandTimeout);
            }
            return new BotCommandResultWithData(CswResult(transferred, cdb[0], lun), dataTransferred);
        } finally {
            __IsCommandRunning = false;
        }
    }

    /**
     * The command's result from the CSW transfer. A passed command leaves the disk ready; after a
     * failed one the disk's status and error are those that REQUEST SENSE tells, and after a
     * stall or a CSW not of this command, the error status.
     */
    private BotCommandResult CswResult(int transferred, byte opcode, byte lun) {
        if (transferred == Native.TRANSFER_TIMED_OUT) {
            return BotCommandResult.bcTimeout;
        }
        if (transferred == Native.TRANSFER_ABORTED) {
            return BotCommandResult.bcAborted;
        }
        final boolean answered = transferred == CSW_SIZE && __Csw.getInt(0) == CSW_SIGNATURE
                && __Csw.getInt(CSW_TAG_OFFSET) == __Tag;
        final boolean passed = answered && __Csw.get(CSW_STATUS_OFFSET) == 0;
        final ATAStatus status = passed ? ATAStatus.ReadyStatus()
                : (!answered || opcode == REQUEST_SENSE) ? ATAStatus.ErrorStatus() : RequestSense(lun);
        __LastRealStatus = status.StatusByte();
        __LastRealError = status.ErrorByte();
        return passed ? BotCommandResult.bcOk : BotCommandResult.bcError;
    }

    /**
     * The disk's status and error from the ATA Status Return descriptor of the bridge's sense
     * data; without one, the error status (ABRT).
     */
    private ATAStatus RequestSense(byte lun) {
        final byte[] cdb = {REQUEST_SENSE, 1, 0, 0, SENSE_SIZE, 0};
        final BotCommandResultWithData res = RunBotCommand(true, cdb, DIRECTION_IN, lun, SENSE_SIZE,
                STATUS_TIMEOUT, STATUS_TIMEOUT, __Sense, null);
        if (res.Result() == BotCommandResult.bcOk && res.TransferredBytes() > ATA_RETURN_STATUS
                && __Sense.get(SENSE_DESCRIPTOR) == ATA_STATUS_RETURN) {
            return ATAStatus.Create(__Sense.get(ATA_RETURN_STATUS), __Sense.get(ATA_RETURN_ERROR));
        }
        return ATAStatus.ErrorStatus();
    }

    /**
     * PIO read of count sectors from lba into data: READ SECTORS, or READ SECTORS EXT when the
     * disk has the 48-bit address feature set.
     */
    public ATAResultWithData ReadSectors(IDEBridgeDisk disk, long lba, int count, byte[] data, int timeout) {
        final ATARegisters low = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(low, lba, disk.Location());
        low.Set(IDERegister.ir2, (byte) count);
        if (!disk.LBA48Supported()) {
            low.Set(IDERegister.ir7, READ_SECTORS);
            return ProcessATACommand(low, data, DataDirection.ddIn, timeout, count * 512);
        }
        final ATARegisters high = new ATARegisters();
        high.Set(IDERegister.ir2, (byte) (count >> 8));
        high.Set(IDERegister.ir3, (byte) (lba >> 24));
        high.Set(IDERegister.ir4, (byte) (lba >> 32));
        high.Set(IDERegister.ir5, (byte) (lba >> 40));
        low.Set(IDERegister.ir6, GetDeviceSelectionCode(disk.Location()));
        low.Set(IDERegister.ir7, READ_SECTORS_EXT);
        return ProcessATACommand48(low, high, data, DataDirection.ddIn, timeout, count * 512);
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout, int transferSize) {
        return ProcessATACommand48(regs, null, data, direction, timeout, transferSize);
    }

    /**
     * Sends the registers in an ATA PASS-THROUGH(16) block, in its extended form when regsHi is
     * given, to the disk that the device register selects. The data moves by PIO: transferSize
     * bytes read into data (or into a new array when data is null) or written from data.
     */
    @Override
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int transferSize) {
        final boolean in = direction == DataDirection.ddIn;
        final byte[] cdb = new byte[16];
        cdb[0] = ATA_PASS_THROUGH_16;
        cdb[1] = (byte) ((in ? PIO_DATA_IN : (direction == DataDirection.ddOut) ? PIO_DATA_OUT : NON_DATA) << 1
                | (regsHi == null ? 0 : 1));
        cdb[2] = (byte) (transferSize == 0 ? 0 : LENGTH_IN_SECTOR_COUNT | (in ? T_DIR_IN : 0));
        // Feature, sector count, LBA low, mid and high (ir1 to ir5) from byte 3 on, each with its
        // high byte first.
        for (int i = 0; i < 5; i++) {
            final IDERegister reg = IDERegister.values()[i];
            cdb[4 + 2 * i] = regsLo.Get(reg);
            if (regsHi != null) {
                cdb[3 + 2 * i] = regsHi.Get(reg);
            }
        }
        cdb[13] = regsLo.Get(IDERegister.ir6);
        cdb[14] = regsLo.Get(IDERegister.ir7);
        final ATADeviceLocation location = ((cdb[13] & DEV) != 0) ? ATADeviceLocation.dlSlave : ATADeviceLocation.dlMaster;

        final ByteBuffer buffer = ByteBuffer.allocateDirect(transferSize);
        if (direction == DataDirection.ddOut) {
            buffer.put(data, 0, transferSize);
        }
        final Stopwatch watch = Stopwatch.createStarted();
        final BotCommandResultWithData res = RunBotCommand(transferSize > 0, cdb, in ? DIRECTION_IN : DIRECTION_OUT,
                Lun(location), transferSize, timeout, timeout, buffer, location);
        final long time = watch.elapsed(TimeUnit.NANOSECONDS);
        if (in) {
            data = (data == null) ? new byte[res.TransferredBytes()] : data;
            buffer.position(0);
            buffer.get(data, 0, res.TransferredBytes());
        }
        return new ATAResultWithData(ToATAResult(res.Result()), time, res.TransferredBytes(), data);
    }

    private static ATAResult ToATAResult(BotCommandResult result) {
        switch (result) {
            case bcOk:
                return ATAResult.ataOk;
            case bcTimeout:
                return ATAResult.ataRDYTimeout;
            case bcAborted:
                return ATAResult.ataUserAborted;
            default:
                return ATAResult.ataERR;
        }
    }

    /**
     * Sends TEST UNIT READY (six zero bytes) to the disk's LUN until the bridge finds the disk
     * ready or millis pass.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        final Stopwatch watch = Stopwatch.createStarted();
        while (RunBotCommand(false, new byte[6], DIRECTION_OUT, Lun(location), 0, STATUS_TIMEOUT, STATUS_TIMEOUT, null, location)
                .Result() != BotCommandResult.bcOk) {
            if (watch.elapsed(TimeUnit.MILLISECONDS) >= millis) {
                return ATAResult.ataRDYTimeout;
            }
            Helper.ThreadSleep(WAIT_STEP);
        }
        return ATAResult.ataOk;
    }

    @Override
    public boolean IsCommandRunning() {
        return __IsCommandRunning;
    }

    /**
     * The bridge owns the IDE registers and drives the disks' interrupts itself: the device
     * control write of TurnOnIRQ has nothing to send.
     */
    @Override
    public void WriteB(IDERegister reg, byte value) {
    }

    /**
     * Also ends the bridge transfer under way, and makes later ones end aborted until the abort is
     * cancelled.
     */
    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
        Native.AbortCurrentOperation();
    }

    @Override
    public void CancelAbortCurrentOperation() {
        super.CancelAbortCurrentOperation();
        Native.CancelAbortCurrentOperation();
    }
}
