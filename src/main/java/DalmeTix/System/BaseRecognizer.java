package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeController;

import Common.Helper;

import dalmetix.Enums.PortCommutation;

/**
 * Recognizes the board's disk controllers from the listings of lspci and lsusb. The board's
 * recognizer builds the controllers; this class runs the listings and finds the USB IDE bridge.
 */
public abstract class BaseRecognizer {
    /**
     * The "Memory at" lines of the controllers' base addresses are in lspci's verbose listing.
     */
    private static final String LSPCI_COMMAND = "lspci -v";
    private static final String LSUSB_COMMAND = "lsusb";
    /**
     * USB vendor:product id of the IDE bridge (a PL2507 USB to IDE bridge), as lsusb prints it.
     */
    private static final String IDE_BRIDGE_USB_ID = "067b:2507";

    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation);

    protected abstract ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException;

    protected abstract Integer[] GetDeviceIdentifiers(String slotName);

    /**
     * Gives the controllers found in lspci's listing, each with its channels and devices in
     * unknown state.
     */
    public ATAController[] Recognize() throws ATADeviceException {
        return CreateControllers(Helper.RunShellCommand(LSPCI_COMMAND));
    }

    protected String RunLsUsbCommand() {
        return Helper.RunShellCommand(LSUSB_COMMAND);
    }

    protected boolean IsIdeBridgePresent(String lsUsbOutput) {
        return lsUsbOutput.contains("ID " + IDE_BRIDGE_USB_ID);
    }

    /**
     * The bridge's controller with its one IDE channel, whose master and slave are unknown
     * devices until identified. The channel has index 0: its disks are sources, powered by the
     * source's line.
     */
    protected HDDController CreateIDEBridgeController() {
        IDEBridgeController controller = new IDEBridgeController();
        controller.Channels().add(new IDEBridgeChannel(controller, (byte) 0));
        return controller;
    }
}
