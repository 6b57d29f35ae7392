/*
 * Builds the controller, channel and device model from lspci text: it cuts the text at the AHCI
 * controller phrase, reads that controller's memory base address and creates four AHCI channels,
 * adds a four-channel USB controller, and adds an IDE bridge controller when lsusb output reports
 * one. The static helpers walk /sys/bus/usb/devices to tie a USB channel to its bus, SCSI host and
 * target directories, LUN and sd disk letters. GetDiskLetters stores the bus and LUN on the
 * channel, and the path helpers read them back, so it has to run before those paths can resolve.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Common.AtolaLogger;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class DQ77KBRecognizer extends BaseRecognizer {

    //Amount of AHCI channels of the controller
    protected static final int AHCI_PORT_COUNT = 4;
    //Amount of USB channels of the controller
    protected static final int USB_PORT_COUNT = 4;
    //Phrase, which indicates the beginning of the description of AHCI controller in lspci output
    protected static final String AHCI_CONTROLLER_PHRAZE = "00:1f.2";
    //Phrase, which indicates the beginning of the description of USB controller in lspci output
    protected static final String USB_CONTROLLER_PHRAZE = "00:14.0";

    /**
     * Formatted with a bus and an OS channel id; bus 2 and id 3 give /sys/bus/usb/devices/2-3.
     */
    private static final String USB_DEVICE_PATH = "/sys/bus/usb/devices/%d-%d";
    /**
     * Appends ":1.0", so bus 2 and id 3 give 2-3:1.0; the host and target directories are searched
     * beneath this directory.
     */
    private static final String USB_DEVICE_ID_PATH = USB_DEVICE_PATH + ":1.0";
    /**
     * Reads the bus stored on the channel, so the result depends on SetBus having been called; the
     * bus starts at -1.
     */
    private static String USBDeviceIDPath(USBChannel channel) {
        return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
    }

    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) {
        HDDController result = null;
        switch (portCommutation) {
            case SATA:
                // Skips "Memory at" plus one more character and takes the next 8 characters as
                // hex; "Memory at f7d36000 (" yields "f7d36000".
                int memStartIndex = deviceInfo.indexOf("Memory at") + "Memory at".length()+1;
                String resultString = deviceInfo.substring(memStartIndex, memStartIndex+8);
                // Parsed as long because 8 hex digits can exceed the int range; a malformed value
                // throws here, and CreateControllers catches it.
                long baseAddress = Long.parseLong(resultString, 16);
                AHCIController ahciController = new AHCIController(baseAddress);
                CreateSataChannels(ahciController);
                result = ahciController;
                break;
            case USB:
                result = new USBController();
                CreateUSBChannels((USBController) result);
                break;
            case IDE:
                result = CreateIDEBridgeController();
                break;
            default:
                // Reached only for PortCommutation values other than SATA, USB and IDE.
                throw new IllegalArgumentException("portCommutation");
        }
        return result;
    }

    /**
     * Creates controllers for Linux-based version of the application. The method analyses the lspci output
     * and creates controllers, associated with their channels and devices. Devices are created
     * in ATAUnknownDevice state
     * @param deviceInfo - information from lspci
     * @return array of controllers, found in current system
     * @throws ATADeviceException
     */
    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
        ArrayList<ATAController> result = new ArrayList<ATAController>();
        HDDController usb = null;
        try {
            HDDController ahci = null;
            HDDController ide = null;
            int controllerPhrazeIndex = deviceInfo.indexOf(AHCI_CONTROLLER_PHRAZE);
            if (controllerPhrazeIndex >= 0) {
                // The USB and IDE branches of CreateController do not read deviceInfo, so this cut
                // only affects the SATA parse.
                deviceInfo = deviceInfo.substring(controllerPhrazeIndex);
                ahci = CreateController(AHCI_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            }
            if (ahci != null) {
                result.add(ahci);
            }

            // The USB controller is created whatever lspci reported, and the empty phrase argument
            // is not read by CreateController.
            usb = CreateController("", deviceInfo, PortCommutation.USB);
            if (usb != null) {
                result.add(usb);
            }

            // The lsusb output alone decides whether an IDE bridge controller is added.
            String lsUsbOutput = RunLsUsbCommand();
            if (IsIdeBridgePresent(lsUsbOutput)) {
                ide = CreateController("", deviceInfo, PortCommutation.IDE);
            }
            if (ide != null) {
                result.add(ide);
            }
        }
        catch(Exception e)
        {
            // An exception stops the remaining steps, but any controllers added before it are
            // still returned; a failed SATA parse therefore also skips USB and IDE.
            AtolaLogger.WriteCritical(e);
        }
        // An empty array, not null, is returned when nothing was found.
        ATAController[] resultArray = new ATAController[result.size()];
        result.toArray(resultArray);
        return resultArray;
    }

    /**
     * ourIndex is the application's channel number and realIndex the controller port; each channel
     * gets one unknown master device.
     */
    protected AHCIChannel CreateSataChannel(AHCIController controller, byte ourIndex, byte realIndex){
        AHCIChannel result = new AHCIChannel(controller, ourIndex, realIndex);
        ATAUnknownDevice master = new ATAUnknownDevice(result, ATADeviceLocation.dlMaster, 0);
        result.SetMasterDevice(master);
        return result;
    }

    protected void CreateUSBChannels(USBController controller) {
        // Creates channels with indices 0 to 3.
        for (byte channelIndex = 0; channelIndex < USB_PORT_COUNT; channelIndex++) {
            USBChannel channel = (USBChannel) CreateUSBChannel(controller, channelIndex);
            controller.Channels().add(channel);
        }
    }


    protected HDDChannel CreateUSBChannel(USBController controller, byte channelIndex) {
        // The OS channel id is the index plus one, so index 0 maps to
        // /sys/bus/usb/devices/<bus>-1.
        USBChannel result = new USBChannel(controller, (byte)(channelIndex + 1), channelIndex);

        ATAUnknownDevice master = new ATAUnknownDevice(result, ATADeviceLocation.dlMaster, 0);
        result.SetMasterDevice(master);
        return result;
    }

    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName) {
        // Always returns null.
        return null;
    }

    protected void CreateSataChannels(AHCIController controller) {
        controller.Channels().add(CreateSataChannel(controller, (byte)0, (byte)0));
        controller.Channels().add(CreateSataChannel(controller, (byte)1, (byte)1));
        // Channels 2 and 3 map to real ports 3 and 2 (swapped), while channels 0 and 1 map to the
        // same port number.
        controller.Channels().add(CreateSataChannel(controller, (byte)2, (byte)3));
        controller.Channels().add(CreateSataChannel(controller, (byte)3, (byte)2));
    }

    /**
     * Returns Linux disk letters for USB disk drive
     * @param channel - USB channel object
     * @param doLightCheck - use lightweight or heavyweight check algorithm
     * @return disk letters for USB disk drive (a, b, etc. for sda, sdb)
     */
    public static String GetDiskLetters(SCSIChannel channel, boolean doLightCheck) {
        // Only USB channels are handled; any other SCSIChannel type throws
        // NotImplementedException.
        if (channel instanceof USBChannel) {
            USBChannel usbChannel = (USBChannel) channel;
            return GetUSBDeviceLetters(usbChannel, doLightCheck);
        }
        throw new NotImplementedException();
    }

    private static String GetUSBDeviceLetters(USBChannel channel, boolean doLightCheck) {
        // In this method we determine disk's name and unit identifier that is necessary
        // for proper access to the device by USB. These data are retrieved from /sys/bus/usb/ directory.
        // Device LUNs are stored as the last number after ":" in the names of the directories inside the target directory.
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }

        // The loop does not break, so the last bus whose device directory holds a product file is
        // the one stored.
        ArrayList<Byte> buses = channel.Controller().Buses();
        for (Byte bus : buses) {
            File productFile = new File(String.format(USB_DEVICE_PATH, bus, channel.OSChannelId()) + "/product");
            if (productFile.exists()) {
                channel.SetBus(bus);
            }
        }

        // The bus stays below 1, for example the initial -1, when no bus had a product file.
        if (channel.GetBus() < 1) {
            return "";
        }

        String curPath = USBDeviceIDPath(channel);

        File file = new File(curPath);
        if (!file.exists()) {
            return "";
        }

        String host = Helper.GetFirstFile(file, "host");
        if (host == null) {
            return "";
        }

        curPath += "/" + host;
        String target = Helper.GetFirstFile(new File(curPath), "target");
        if (target == null) {
            return "";
        }
        curPath += "/" + target;
        File targetDir = new File(curPath);
        // Each entry containing ":" is a LUN directory, such as "0:0:0:1".
        String[] diskDirs = Helper.GetFiles(targetDir, ":");
        if (diskDirs == null) {
            return "";
        }
        for (String dir : diskDirs) {
            String blockPath = curPath + "/" + dir + "/block";
            File blockDir = new File(blockPath);
            if (!blockDir.exists()) {
                continue;
            }

            String sdName = Helper.GetFirstFile(blockDir, "sd");
            if (sdName != null) {
                // Only names beginning with "sd" are accepted.
                if (!sdName.startsWith("sd")) {
                    continue;
                }
                File sizeFile = new File(blockPath + "/" + sdName + "/size");
                if (sizeFile.exists()) {
                    // The letters follow "sd": "sdb" gives "b" and "sdab" gives "ab".
                    String letters = sdName.substring(2);
                    // The heavyweight check sends TEST UNIT READY before the size is read.
                    if (!doLightCheck) {
                        channel.NativeTestUnitReady(letters);
                    }
                    long size = 0;
                    try {
                        // If the size text cannot be parsed, a warning is logged and the next LUN
                        // directory is tried.
                        size = Long.valueOf(Helper.ReadTextFile(sizeFile).trim());
                    } catch (Exception ex) {
                        AtolaLogger.WriteWarning(ex);
                        continue;
                    }
                    // The first LUN with a nonzero size wins, and its LUN is the text after the
                    // last colon: "0:0:0:1" gives 1.
                    if (size > 0) {
                        channel.SetLun(Byte.valueOf(dir.substring(dir.lastIndexOf(":") + 1)));
                        return letters;
                    }
                }
            }
        }

        // Returned when no LUN directory held a readable, nonzero sd block device.
        return "";
    }

    /**
     * Returns Linux host number of the device associated with the channel
     * @param channel - USB channel object
     * @return number associated with the channel, or -1 if it cannot be determined
     */
    public static int GetUsbDeviceId(USBChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }

        // Uses the stored bus without looking it up, so GetDiskLetters must have set it for this
        // path to exist.
        File maxChild = new File(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/maxchild");
        if (!maxChild.exists()) {
            return -1;
        }
        try {
            String num = Helper.ReadTextFile(maxChild).trim();
            // A maxchild value above zero marks the channel as a hub; a parse failure is only
            // logged, and the lookup continues.
            channel.SetIsUSBHub(Integer.valueOf(num) > 0);
        } catch (Exception ex) {
            AtolaLogger.WriteWarning(ex);
        }

        String devicePath = USBDeviceIDPath(channel);
        File file = new File(devicePath);
        if (!file.exists()) {
            return -1;
        }

        String hostDir = Helper.GetFirstFile(file, "host");
        if (null==hostDir) {
            return -1;
        }
        String target = Helper.GetFirstFile(new File(devicePath + "/" + hostDir), "target");
        if (null==target) {
            return -1;
        }

        // A name such as "target5:0:0" needs a colon after at least one character.
        int index = target.indexOf(':');
        if (index <= 0) {
            return -1;
        }
        // Keeps the digits between "target" and the first colon: "target5:0:0" gives 5.
        target = target.substring("target".length(), index);
        return Integer.parseInt(target);
    }

    public static String ScsiUSBDevicePath(USBChannel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }
        String devicePath = USBDeviceIDPath(channel);
        File file = new File(devicePath);
        if (!file.exists()) {
            return "";
        }
        String host = Helper.GetFirstFile(file, "host");
        if (null == host) {
            return "";
        }
        devicePath += "/" + host;
        String target = Helper.GetFirstFile(new File(devicePath), "target");
        if (null == target) {
            return "";
        }
        devicePath += "/" + target;
        File targetDir = new File(devicePath);
        // Looks up the entry for ":" plus the stored LUN; LUN 1 looks for ":1", as in "5:0:0:1".
        String diskDir = Helper.GetFirstFile(targetDir, ":" + channel.GetLun());
        if (null == diskDir) {
            return "";
        }
        devicePath += "/" + diskDir;
        // The full LUN directory path; USBChannel appends "/max_sectors" to it.
        return devicePath;
    }

    public static String USBDevicePath(USBChannel channel) {
        // Unlike USBDeviceIDPath, this has no ":1.0" suffix and names the device directory itself.
        return String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId());
    }
}
