package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Preconditions;

/**
 * A channel of a controller: the port kind, its index, the devices at its master and slave
 * locations, the abort flag and the lock that keeps one command at a time on it. Register access
 * and ATA commands are the concrete channel's; the bodies here serve channels that have none.
 */
public abstract class ATAChannel {
    /**
     * Status register bit ERR.
     */
    private static final byte STATUS_ERR = 0x01;
    private static final int IDENTIFY_DATA_SIZE = 512;

    protected final ATAController __Controller;
    protected final PortCommutation __Port;
    protected final byte __Index;
    /**
     * Indexed by ATADeviceLocation: master, then slave.
     */
    protected ATADevice[] __Devices;
    protected volatile boolean __IsAborted;
    private final Object __CommandLock = new Object();

    /**
     * Status and error as last read from the device.
     */
    protected byte __LastRealStatus;
    protected byte __LastRealError;
    /**
     * Status and error bits gathered for the status monitor since its last refresh.
     */
    protected byte __LastStatus;
    protected byte __LastError;
    protected long __LastMonitorStatusUpdateTime;

    public ATAChannel(ATAController controller, PortCommutation port, byte index) {
        __Controller = controller;
        __Port = Preconditions.checkNotNull(port);
        __Index = index;
        __Devices = new ATADevice[] {
            new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
            new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0)
        };
    }

    /**
     * Device register value that selects the device at location with LBA addressing: 0xE0 for
     * master, 0xF0 for slave.
     */
    public static byte GetDeviceSelectionCode(ATADeviceLocation location) {
        Preconditions.checkNotNull(location);
        return location == ATADeviceLocation.dlSlave ? (byte)0xF0 : (byte)0xE0;
    }

    public PortCommutation Port() {
        return __Port;
    }

    public byte Index() {
        return __Index;
    }

    public ATADevice[] Devices() {
        return __Devices;
    }

    public ATAController Controller() {
        return __Controller;
    }

    /**
     * Channel 0 holds the source disk; every other channel holds a target.
     */
    public boolean IsTarget() {
        return Index() > 0;
    }

    /**
     * Commands on this channel run one at a time under this lock.
     */
    public Object CommandLock() {
        return __CommandLock;
    }

    public boolean IsAborted() {
        return __IsAborted;
    }

    public void AbortCurrentOperation() {
        __IsAborted = true;
    }

    public void CancelAbortCurrentOperation() {
        __IsAborted = false;
    }

    public void SetMasterDevice(ATADevice device) {
        __Devices[ATADeviceLocation.dlMaster.ordinal()] = Preconditions.checkNotNull(device);
    }

    /**
     * Clears nIEN in the device control register of an IDE channel; other ports have no such
     * register.
     */
    public void TurnOnIRQ() {
        if (__Port == PortCommutation.IDE) {
            WriteB(IDERegister.irAlt, (byte)0);
        }
    }

    /**
     * Shows a failed command in the monitored status: ERR set, error bits added.
     */
    public void EmulateError(byte error) {
        __LastStatus |= STATUS_ERR;
        __LastError |= error;
    }

    /**
     * Waits until the device at location is ready, or millis pass.
     */
    public abstract ATAResult WaitRDY(ATADeviceLocation location, int millis);

    public abstract boolean IsCommandRunning();

    /**
     * Waits for the device, then sends IDENTIFY DEVICE; a disk is detected when the 512 bytes
     * arrive.
     */
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        Preconditions.checkNotNull(location);
        ATAIdentifyStatusWithData notDetected = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        if (WaitRDY(location, timeout) != ATAResult.ataOk) {
            return notDetected;
        }

        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, ATACommands.IDENTIFY_DEVICE);
        ATAResultWithData result = ProcessATACommand(regs, null, DataDirection.ddIn, timeout, IDENTIFY_DATA_SIZE);
        if (!result.IsOK() || result.Data() == null || result.Data().length < IDENTIFY_DATA_SIZE) {
            return notDetected;
        }
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, result.Data());
    }

    /**
     * The status last read from the device; a channel without status registers keeps zeros.
     */
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        return ATAStatus.Create(__LastRealStatus, __LastRealError);
    }

    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        ReadStatusImmediate(location);
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    /**
     * Attached when the master answers ready at once.
     */
    public boolean IsDeviceAttached() {
        return WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    public void InitChannel(ATADeviceLocation location) {
    }

    public void Reset() {
        Reset(ATADeviceLocation.dlMaster);
    }

    public void Reset(ATADeviceLocation location) {
        HardReset();
    }

    public void HardReset() {
        throw new UnsupportedOperationException("HardReset");
    }

    public byte ReadB(IDERegister reg) {
        throw new UnsupportedOperationException("ReadB");
    }

    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        throw new UnsupportedOperationException("ReadW");
    }

    public void WriteB(IDERegister reg, byte value) {
        throw new UnsupportedOperationException("WriteB");
    }

    public void WriteW(IDERegister reg, short value) {
        throw new UnsupportedOperationException("WriteW");
    }

    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException("WriteSectorDirect");
    }

    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException("ReadSectorDirect");
    }

    /**
     * Sends the command in regs; data is read into the result (or into data, if given) or
     * written from data.
     */
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout, int transferSize) {
        throw new UnsupportedOperationException("ProcessATACommand");
    }

    /**
     * An LBA48 command: regsHi holds the high bytes of feature, count and LBA.
     */
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int transferSize) {
        throw new UnsupportedOperationException("ProcessATACommand48");
    }

    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int timeout) {
        throw new UnsupportedOperationException("ProcessATACommandWithUnknownTransferSize");
    }
}
