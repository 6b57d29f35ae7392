package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;

/**
 * Channel for a USB mass-storage device reached through the Linux SCSI layer. ATA register I/O is
 * not available; status is emulated, and identification goes through USBDisk or USBFlash.
 */
public class USBChannel extends SCSIChannel {
    /*Length of buffer, where the device can put the info about the last error*/
    protected static final byte USB_SENSE_BUFFER_LENGTH = 18;

    private boolean __IsUSBHub = false;
    private byte __Lun = 0;

    /**
     * Stays -1 until a bus with a matching sysfs device is found.
     */
    private byte __Bus = -1; // A bus number on which a device is connected

    private final byte __OSChannelId;
    /**
     * Emulated ATA status of the channel. It is marked ready after a successful identification.
     */
    private final ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();
    /**
     * Set by WaitRDY; -1 means the host number could not be resolved.
     */
    private int __LinuxDeviceId = -1; // Linux host number. This number represents the adapter number assigned by Linux.
    private boolean __DeviceConnected = false;

    /**
     * The buffer that Linux can put some data in case of error condition. This data can provide an additional
     * information about the problem.
     */
    protected final ByteBuffer __BufferForSenseData;

    protected ATAStatusEmulation CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }

    public USBChannel(ATAController controller, byte osChannelId, byte channelIndex) {
        super(controller, channelIndex, PortCommutation.USB);
        __OSChannelId = osChannelId;
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
        //To fill devices array
        __Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0) };
    }

    /**
     * Indicates, whether the device can be identified as the USB hub.
    */
    public void SetIsUSBHub(boolean value) {
        __IsUSBHub = value;
    }

    public void SetBus(byte value) {
        __Bus = value;
    }

    public void SetLun(byte value) {
        __Lun = value;
    }

    /**
     * Returns USB Bus number
    */
    public byte GetBus() {
        return __Bus;
    }

    /**
     * Returns SCSI logical unit number
     */
    public byte GetLun() {
        return __Lun;
    }

    public byte OSChannelId(){
        return __OSChannelId;
    }

    /**
     * Returns current Controller object
    */
    @Override
    public USBController Controller() {
        return (USBController)__Controller;
    }

    /**
     * Returns the USB device object, associated with the channel
    */
    public USBDevice USBDevice() {
        return (USBDevice)Device();
    }



    public Object InitializeDisk() throws SCSIDeviceException {
        // Disk letters must be known
        if (__DiskLetters == null || __DiskLetters.isEmpty()) {
            throw new SCSIDeviceException("Initialization error: Disk letter is empty");
        }

        USBDevice device;
        Result identifyResult;

        if (__LinuxDeviceId == -1) {
            throw new SCSIDeviceException("Initialization error: device is not detected");
        }

        /*We don't know anything about the device if it is hidden behind the hub */
        if (__IsUSBHub) {
            throw new SCSIDeviceException("Initialization error: device is USB hub");
        }

        device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        identifyResult = device.Identify();

        if (!identifyResult.OK()) {
            /*Identification as a disk failed, try to identify the device as USBFlash*/
            device.Stop();
            device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            // The flash variant runs INQUIRY before Identify.
            device.ScsiInquiry();
            identifyResult = device.Identify();
        }

        if (!identifyResult.OK()) {
            device.Stop();
            throw new SCSIDeviceException("Initialization error: Identification error");
        }

        // A flash device yields a USBFlashInfo, while a disk yields identify bytes. IdentifyDevice
        // picks its result class by this type.
        Object identifyData = device instanceof USBFlash ? ((USBFlash)device).DeviceInformation() : device.IdentifyData();
        device.Stop();

        return identifyData;
    }

    public USBDevice CreateDisk(byte[] identifyData) {
        USBDevice device;

        if (__LinuxDeviceId == -1) {
            return null;
        }

        device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        Result identifyResult = device.Identify();
        device.ScsiInquiry();

        /*Removable drives and drives that fail identification as a disk are handled as flash */
        if (!identifyResult.OK() || device.IsRemovableDrive()) {
            device.Stop();
            device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            device.ScsiInquiry();
            device.Identify();
        }
        //Send identify signature data
        device.UpdateIdentifyData(identifyData);
        return device;
    }


    /* The identify request to the concrete device. Waits for the device, initializes it
       and returns its identification data */

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        if (timeout <= 0) {
            // A non-positive timeout falls back to 20000 ms.
            timeout = 20000;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;

        // WaitRDY also resolves the host number that InitializeDisk needs. Initialization is
        // attempted even if the wait fails, but the status then stays idsNotDetected.
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes != ATAResult.ataOk) {
            status = ATAIdentifyStatus.idsNotDetected;
        }

        // Defaults to an empty array, so the result carries data even when initialization fails.
        Object identifyData = new byte[0];

        try {
            identifyData = InitializeDisk();
        } catch (SCSIDeviceException ex) {
            status = ATAIdentifyStatus.idsNotDetected;
        }

        // Ready only when both the wait and the initialization succeeded.
        __CurrentATAStatus.SetReady(status == ATAIdentifyStatus.idsDiskDetected);

        ATAIdentifyStatusWithData result;

        if (identifyData instanceof USBFlashInfo) {
            result = new USBFlashIdentifyStatusWithData(status, (USBFlashInfo)identifyData);
        } else {
            result = new ATAIdentifyStatusWithData(status, (byte[])identifyData);
        }

        return result;
    }

    private void PatchMaxSectors(int maxSectors) {
        // Limits the number of sectors per SCSI transfer for the device
        String devicePath = DQ77KBRecognizer.ScsiUSBDevicePath(this);
        Helper.RunShellCommand(String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors"));
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // The error byte accumulates by OR, while status and the last real error are replaced on
        // each read.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return new ATAStatus(__LastStatus, __LastError);
    }

    /*Checks the general device readiness and, if the device is ready, updates its Linux host number */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        ATAResult res = super.WaitRDY(location, millis);

        if (res == ATAResult.ataOk) {
            // The host number must be resolved first, because the max_sectors path and the SCSI
            // data update both depend on the sysfs layout found here.
            __LinuxDeviceId = DQ77KBRecognizer.GetUsbDeviceId(this);
            if (__LinuxDeviceId == -1) {
                res = ATAResult.ataERR;
            } else {
                // Set number of sectors that the SCSI layer can put at one time
                PatchMaxSectors(USBDevice.MAX_SECTORS_COUNT);
                __DeviceConnected = true;
                if (Device() instanceof USBDevice) {
                    USBDevice().UpdateScsiData(__LinuxDeviceId, __DiskLetters);
                }
            }
        }
        return res;
    }

    /*Indicates, whether device is attached to HDD controller
    */
    @Override
    public boolean IsDeviceAttached() {
        // Calls the base WaitRDY with a zero timeout, which skips the host-number update and the
        // max_sectors patch done by the override.
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    /*Indicates, whether device is attached to HDD controller
    */
    public boolean IsDeviceAttached(boolean doLightCheck){
        // The light check only looks for disk letters in sysfs and sends no TEST UNIT READY.
        if(doLightCheck)
            return !DQ77KBRecognizer.GetDiskLetters(this, doLightCheck).isEmpty();
        else
            return IsDeviceAttached();
    }

    public boolean DeviceConnected() {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value) {
        __DeviceConnected = value;
    }

    /* Resets the device connected to the channel with the sg_reset command
       and then checks it with TEST UNIT READY */
    @Override
    public void Reset()  {
        // After sg_reset, waits 500 ms before TEST UNIT READY and another 100 ms after it.
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        Helper.RunShellCommand(command);
        Helper.ThreadSleep(500);
        NativeTestUnitReady(__DiskLetters);
        Helper.ThreadSleep(100);
    }

    /**
     * Resets the device connected to the channel
     */
    @Override
    public void Reset(ATADeviceLocation location) {
        Reset();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout) {
        throw new UnsupportedOperationException();
    }

    /**
     * Register writes are silently ignored, while register reads throw.
     */
    @Override
    public void WriteB(IDERegister reg, byte value) {
    }

    @Override
    public void WriteW(IDERegister reg, short value) {
    }

    /**
     * Not supported for USB channels
     */
    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte ReadB(IDERegister reg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for USB channels
     */
    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void RegisterInLinux() {
        // Writing "0 0 0" to the scan file asks the SCSI host to rescan channel 0, target 0, LUN 0
        // for the resolved host number.
        String rescan = String.format(REGISTER_COMMAND_TEMPLATE, __LinuxDeviceId);
        Helper.RunShellCommand(rescan);
    }
}
