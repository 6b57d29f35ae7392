/*
 * Ties one SAS phy of a controller to the Linux block device behind it by walking sysfs. The walk
 * goes from phy to end-device id, then to the port folder, then down through target and LUN
 * folders to the sd name. WaitRDY repeats that walk until a disk letter appears and stores it in
 * the inherited __DiskLetters, which InitializeDisk requires. InitializeDisk maps the end-device
 * id to the Linux SCSI id and inquires the disk. It then keeps either a SasDisk or, when the
 * vendor string contains ATA, an ATAPassThroughDisk in slot 0.
 */
package DalmeTix.Sas;

import DalmeTix.ATAController;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.SasDeviceRecognizer;

import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.TimerTask;

public class SasChannel extends SCSIChannel {

    private static final String ATA_VENDOR_ID = "ATA";
    /**
     * Formatted with controller system id and end-device id; 6 and 3 give
     * /sys/class/sas_port/port-6:3.
     */
    private static final String SAS_PORT = "/sys/class/sas_port/port-%d:%d";
    private static final String SAS_DEVICE_SUBFOLDER = "/device/end_device-%d:%d/";
    private static final String SAS_DETECT_DEVICE_SUBFOLDER = "/device/port/";
    /**
     * Prefix of end-device entry names for one host; the text after it is the end-device id.
     */
    private static final String SAS_DEVICE_PATTERN = "end_device-%d:";
    /**
     * Index used in /sys/class/sas_phy/phy-<host>:<index>, fixed at construction.
     */
    private int __PortNumber = 0; //port number in sas_phy

    /**
     * Channel index 0 and no commutation are passed up; Index() computes the real position from
     * the controller's list.
     */
    public SasChannel(ATAController controller, int portNumber, String name) {
        super(controller, (byte)0, PortCommutation.None);
        __PortNumber = portNumber;
    }

    /**
     * Follows sasDiskFolder to the first entry matched with "target", then the first with ":",
     * then that folder's block directory and its first "sd" entry. It returns the name without
     * "sd", so .../target6:0:3/6:0:3:0/block/sdc gives "c". Any missing step returns an empty
     * string, as does an empty sasDiskFolder, which names no existing file.
     */
    public String GetDiskLetter(String sasDiskFolder) {
        File file = new File(sasDiskFolder);
        if (!file.exists()) {
            return "";
        }
        String targetDir = Helper.GetFirstFile(file, "target");
        if (targetDir == null) {
            return "";
        }
        File targetFolder = new File(sasDiskFolder + "/" + targetDir);
        String diskDir = Helper.GetFirstFile(targetFolder, ":");
        if (diskDir == null) {
            return "";
        }
        File diskFolder = new File(targetFolder.getAbsolutePath() + "/" + diskDir + "/block");
        if (!diskFolder.exists()) {
            return "";
        }
        String sdName = Helper.GetFirstFile(diskFolder, "sd");
        if ((sdName == null) || !sdName.startsWith("sd")) {
            return "";
        }
        return sdName.substring(2);
    }

    /**
     * Reads the SCSI vendor string for host controller.SystemId(), device disk.OSDeviceId(),
     * channel and LUN 0, and returns true when it contains "ATA". A missing file gives false, and
     * a read error is logged as a warning and also gives false.
     */
    private boolean IsAtaPassThroughDisk(SasDisk disk) {
        SasController controller = ((SasController)__Controller);
        String vendorFilePath = String.format("/sys/class/scsi_device/%d:0:%d:0/device/vendor", controller.SystemId(), disk.OSDeviceId());
        File file = new File(vendorFilePath);
        if (!file.exists()) {
            return false;
        }
        String text = "";
        try {
            text = Helper.ReadTextFile(file);
        }
        catch (IOException ex) {
            AtolaLogger.WriteWarning(ex);
            return false;
        }
        return text.contains(ATA_VENDOR_ID);
    }

    /**
     * True when the path is missing, is not a directory, or has no entries.
     */
    private boolean IsBadDirectory(File phyDir) {
        String errorMessage = "";
        if (!phyDir.exists()) {
            errorMessage = "Path doesn't exist: " + phyDir.getAbsolutePath();
        }
        else if (!phyDir.isDirectory()) {
            errorMessage = "Path is not a directory: " + phyDir.getAbsolutePath();
        }
        else if (phyDir.list().length == 0) {
            errorMessage = "Folder is empty: " + phyDir.getAbsolutePath();
        }
        if (!errorMessage.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the phy folder is bad. With no usable port subfolder it uses the last
     * character of the phy path as the id (phy index 3 gives 3), or -1 if that is not a digit.
     * Otherwise it parses the suffix of the first listed entry starting with end_device-<host>:,
     * so end_device-6:3 gives 3. A non-numeric suffix throws NumberFormatException, and no
     * matching entry leaves -1.
     */
    private int GetSasDeviceId(SasController controller, int sasPhyIndex) {
        String phyPath = "/sys/class/sas_phy/" + String.format("phy-%d:", controller.SystemId()) + sasPhyIndex;
        File phyDir = new File(phyPath);
        if (IsBadDirectory(phyDir)) {
            return -1;
        }
        String sasDevicePath = phyPath + SAS_DETECT_DEVICE_SUBFOLDER;
        File sasDeviceDir = new File(sasDevicePath);
        int channelId = -1;
        if (IsBadDirectory(sasDeviceDir)) {
            String channelStrId = phyPath.substring(phyPath.length() - 1);
            try {
                channelId = Integer.parseInt(channelStrId);
            }
            catch (NumberFormatException e) {
                channelId = -1;
            }
            return channelId;
        }
        final String endDevicePattern = String.format(SAS_DEVICE_PATTERN, controller.SystemId());
        String[] endDeviceFiles = sasDeviceDir.list(new FilenameFilter() {
            @Override public boolean accept(File dir, String name) {
                return name.startsWith(endDevicePattern);
            }
        });
        for (String endDeviceFile : endDeviceFiles) {
            String diskId = endDeviceFile.replace(endDevicePattern, "");
            channelId = Integer.parseInt(diskId);
            break;
        }
        return channelId;
    }

    /**
     * Checks nothing before the timer starts, and every 50 ms poll re-derives the sysfs folder, so
     * an end device that appears during the wait is picked up. Abort and timeout behave as in
     * SCSIChannel.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        synchronized (__Timer) {
            __Counter = 0;
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    __Counter++;
                }
            };
            __Timer.schedule(timerTask, 0, 1);
            String sasDiskFolder = FindSasDiskFolder();
            __DiskLetters = GetDiskLetter(sasDiskFolder);
            try {
                while (((__DiskLetters == null) || __DiskLetters.isEmpty()) && (__Counter <= millis)) {
                    if (IsAborted()) {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                    Helper.ThreadSleep(50);
                    sasDiskFolder = FindSasDiskFolder();
                    __DiskLetters = GetDiskLetter(sasDiskFolder);
                }
                if ((__Counter > millis) && ((__DiskLetters == null) || __DiskLetters.isEmpty())) {
                    return ATAResult.ataRDYTimeout;
                }
            }
            finally {
                timerTask.cancel();
                __Timer.purge();
            }
            return ATAResult.ataOk;
        }
    }

    /**
     * Needs a successful WaitRDY first: empty __DiskLetters throws SCSIDeviceException. The phy's
     * end-device id is looked up again and translated to the Linux SCSI device id that names the
     * disk's sysfs entries.
     */
    public void InitializeDisk() throws SCSIDeviceException {
        if ((__DiskLetters == null) || __DiskLetters.isEmpty()) {
            throw (new SCSIDeviceException("Initialization error: Disk letter is empty"));
        }

        SasController controller = ((SasController)__Controller);
        int sasDiskId = GetSasDeviceId(controller,__PortNumber);        
        int linuxDeviceId = SasDeviceRecognizer.GetScsiDeviceId(controller, sasDiskId);
        SasDisk disk = new SasDisk(this, __DiskLetters, linuxDeviceId);
        // The SasDisk is in slot 0 before the inquiry and stays there unless the ATA branch
        // replaces it.
        this.__Devices[0] = disk;
        disk.ScsiInquiry();
        // An ATA-vendor disk is replaced by an ATAPassThroughDisk after Identify. Spin-up is
        // skipped when the identify data shows the disk locked, and it is still issued through the
        // SasDisk object, which is stopped then.
        if (IsAtaPassThroughDisk(disk)) {
            ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, linuxDeviceId);
            Result identifyResult = atpDisk.Identify();
            this.__Devices[0] = atpDisk;
            if (!Helper.IsDiskLocked(identifyResult.Bytes())) {
                disk.SpinUp();
            }
            disk.Stop();
        }
        else {
            // Disks whose vendor does not contain ATA are spun up and kept as SasDisk.
            disk.SpinUp();
        }
    }

    @Override
    public SCSIDisk Disk() {
        return (SCSIDisk)Device();
    }

    /**
     * Finds this object's position in the controller's channel list by identity, or returns -1 if
     * it is absent. Every entry is cast to SasChannel, so another channel type earlier in the list
     * throws ClassCastException.
     */
    @Override
    public byte Index() {
        for (int i = 0; i < __Controller.Channels().size(); i++) {
            SasChannel channel = (SasChannel)__Controller.Channels().get(i);
            if (this == channel) {
                return (byte)i;
            }
        }
        return (byte)-1;
    }

    /**
     * Host 6 and end-device 3 give /sys/class/sas_port/port-6:3/device/end_device-6:3/. A negative
     * id from the lookup yields an empty string, which GetDiskLetter turns into no letter.
     */
    public String FindSasDiskFolder() {
        SasController controller = ((SasController)__Controller);
        int diskSystemId = GetSasDeviceId(controller,__PortNumber);
        String sasDiskFolder = "";
        if (diskSystemId >= 0) {
            String portPath = String.format(SAS_PORT, controller.SystemId(), diskSystemId);
            sasDiskFolder = portPath + String.format(SAS_DEVICE_SUBFOLDER, controller.SystemId(), diskSystemId);
        }
        return sasDiskFolder;
    }
}
