package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import Hashing.ChecksumCollection;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Preconditions;

/**
 * A device at a location (master or slave) of a channel, with its IDENTIFY DEVICE data. Abort,
 * readiness and status go through the channel.
 */
public abstract class ATADevice {
    private static final int VERIFY_TIMEOUT = 20000;

    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected int __OSDeviceId;
    protected byte[] __IdentifyData;

    /**
     * @param channel ATA channel the device is connected to
     * @param location master or slave
     * @param osDeviceId OS-defined device identifier
     * @param identifyData IDENTIFY DEVICE data (512 bytes for an identified ATA disk)
     */
    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData) {
        __Channel = channel;
        __Location = Preconditions.checkNotNull(location);
        __OSDeviceId = osDeviceId;
        __IdentifyData = Preconditions.checkNotNull(identifyData);
    }

    /**
     * IDENTIFY word as an unsigned value (little-endian); 0 when the data is shorter.
     */
    private long IdentifyWord(int word) {
        int index = word * 2;
        if (__IdentifyData.length < index + 2) {
            return 0;
        }
        return (__IdentifyData[index] & 0xFF) | ((__IdentifyData[index + 1] & 0xFF) << 8);
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public ATADeviceLocation Location() {
        return __Location;
    }

    public Object ChannelCommandLock() {
        return __Channel.CommandLock();
    }

    public boolean IsAborted() {
        return __Channel.IsAborted();
    }

    public void AbortCurrentOperation() {
        __Channel.AbortCurrentOperation();
    }

    public void CancelAbortCurrentOperation() {
        __Channel.CancelAbortCurrentOperation();
    }

    public byte[] IdentifyData() {
        return __IdentifyData;
    }

    public int OSDeviceId() {
        return __OSDeviceId;
    }

    /**
     * IDENTIFY word 83 bit 10: the 48-bit address feature set.
     */
    public boolean LBA48Supported() {
        return (IdentifyWord(83) & (1 << 10)) != 0;
    }

    /**
     * IDENTIFY word 206 bit 0: the SCT command transport.
     */
    public boolean SCTSupported() {
        return (IdentifyWord(206) & 1) != 0;
    }

    /**
     * User-addressable sectors: words 100-103 with LBA48, otherwise words 60-61.
     */
    public long SectorCount() {
        if (LBA48Supported()) {
            return IdentifyWord(100) | (IdentifyWord(101) << 16) | (IdentifyWord(102) << 32) | (IdentifyWord(103) << 48);
        }
        return IdentifyWord(60) | (IdentifyWord(61) << 16);
    }

    public ATAResult WaitRDY(int millis) {
        return __Channel.WaitRDY(__Location, millis);
    }

    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    /**
     * READ VERIFY SECTORS in the LBA48 form when the disk supports it.
     */
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        return LBA48Supported() ? ReadVerifyLBA48(LBA, sectorCount, timeout) : ReadVerifyLBA28(LBA, sectorCount, timeout);
    }

    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, LBA, __Location);
        regs.Set(IDERegister.ir2, (byte)sectorCount);
        regs.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS);
        return __Channel.ProcessATACommand(regs, null, DataDirection.ddNone, timeout, 0);
    }

    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        ATARegisters low = new ATARegisters();
        ATARegisters high = new ATARegisters();
        low.Set(IDERegister.ir2, (byte)sectorCount);
        high.Set(IDERegister.ir2, (byte)(sectorCount >> 8));
        low.Set(IDERegister.ir3, (byte)LBA);
        low.Set(IDERegister.ir4, (byte)(LBA >> 8));
        low.Set(IDERegister.ir5, (byte)(LBA >> 16));
        high.Set(IDERegister.ir3, (byte)(LBA >> 24));
        high.Set(IDERegister.ir4, (byte)(LBA >> 32));
        high.Set(IDERegister.ir5, (byte)(LBA >> 40));
        low.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        low.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS_EXT);
        return __Channel.ProcessATACommand48(low, high, null, DataDirection.ddNone, timeout, 0);
    }

    /**
     * Verifies LBCount sectors from LBA on the device at location, which must be this device.
     */
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        if (location != __Location) {
            throw new ATADeviceException("The device is at " + __Location + ", not at " + location);
        }
        return ReadVerify(LBA, LBCount, VERIFY_TIMEOUT);
    }

    /**
     * A device without imaging has no hash to give.
     */
    public ChecksumCollection GetHashSetStandardMode() {
        return null;
    }

    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    public abstract ATAResultWithData ReadNativeMaxAddress();

    /**
     * A device that runs no threads has nothing to stop.
     */
    public void Stop() {
    }

    public void Uninstall() {
        Stop();
    }
}
